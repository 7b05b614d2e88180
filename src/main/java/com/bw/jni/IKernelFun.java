package com.bw.jni;

import com.bw.jni.entity.StartKernel;

/**
 * What KernelDispatcher asks of the code around the kernel.
 */
public interface IKernelFun {

    void setKernelView(IKernelView mView);

    void setKernelTrans(StartKernel mTransaction);

    /** Runs one transaction through BwKernel; returns when the kernel does. */
    void KernelStart(byte[] inData, byte[] outData);

    void KernelClear();

    /** The kernel's call back: type, its data as hex text bytes and their length; the reply is hex text or null. */
    String CallbackProcessKernel(int type, byte[] outData, int dataLen);
}
