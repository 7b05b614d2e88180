package com.bw.jni.entity;

/**
 * RuPay contactless kernel parameters, as TLV.
 */
public class RuPayParameter extends TlvBlock {
}
