package com.bw.jni.entity;

/**
 * The contactless AIDs.
 */
public class AidListKernel extends KernelList<AidKernel> {
}
