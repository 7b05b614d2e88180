package com.bw.jni.entity;

/**
 * The exception file (blocked PANs), one TLV block each.
 */
public class ExceptionFileListKernel extends KernelList<TlvBlock> {
}
