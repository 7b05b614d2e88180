package com.bw.jni.entity;

/**
 * qPBOC (UnionPay contactless) kernel parameters, as TLV.
 */
public class QuicsParameter extends TlvBlock {
}
