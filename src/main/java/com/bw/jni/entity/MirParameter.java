package com.bw.jni.entity;

/**
 * Mir contactless kernel parameters, as TLV.
 */
public class MirParameter extends TlvBlock {
}
