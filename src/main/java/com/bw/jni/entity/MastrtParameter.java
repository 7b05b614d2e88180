package com.bw.jni.entity;

/**
 * Mastercard contactless kernel parameters, as TLV.
 */
public class MastrtParameter extends TlvBlock {
}
