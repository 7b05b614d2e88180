package com.bw.jni;

/**
 * The screen side of a kernel run (handed to IKernelFun.setKernelView).
 */
public interface IKernelView {
}
