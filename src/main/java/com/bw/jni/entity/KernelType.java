package com.bw.jni.entity;

/**
 * The kernel the entry point chose (DF0F 1..5).
 */
public enum KernelType {
    QuicsKernel, QvsdcKernel, MastrtKernel, DiscoveKernel, AmexKernel
}
