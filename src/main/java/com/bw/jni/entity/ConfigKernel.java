package com.bw.jni.entity;

/**
 * Kernel configuration, as TLV.
 */
public class ConfigKernel extends TlvBlock {
}
