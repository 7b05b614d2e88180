package com.bw.jni.entity;

/**
 * Amex contactless kernel parameters, as TLV.
 */
public class AmexParameter extends TlvBlock {
}
