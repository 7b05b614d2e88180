package com.bw.jni.entity;

/**
 * A kernel parameter block that turns into TLV bytes and back.
 */
public interface IKernel {

    /** The block as TLV bytes for BwKernel. */
    byte[] build();

    /** Fills the block from the hex text of its TLV bytes. */
    void parser(String hexData);
}
