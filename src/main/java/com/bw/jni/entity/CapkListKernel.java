package com.bw.jni.entity;

/**
 * The CA public keys, one TLV block each.
 */
public class CapkListKernel extends KernelList<TlvBlock> {
}
