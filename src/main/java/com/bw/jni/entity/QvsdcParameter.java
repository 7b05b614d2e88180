package com.bw.jni.entity;

/**
 * qVSDC kernel parameters, as TLV.
 */
public class QvsdcParameter extends TlvBlock {
}
