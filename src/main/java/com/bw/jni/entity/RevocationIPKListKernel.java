package com.bw.jni.entity;

/**
 * The revoked issuer public key certificates, one TLV block each.
 */
public class RevocationIPKListKernel extends KernelList<TlvBlock> {
}
