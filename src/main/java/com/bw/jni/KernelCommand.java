package com.bw.jni;

import com.bw.jni.entity.KernelType;

/**
 * The flags the dispatcher thread, the kernel call backs and the payment screen share.
 */
public class KernelCommand {
    /** The transaction must start again (kernel answered 0x6c, or the card stopped answering). */
    private volatile boolean restartTransact;
    /** The card stopped answering an APDU; KernelStart turns it into restartTransact. */
    private volatile boolean kernelRestart;
    private volatile boolean detectRun;
    private volatile boolean secondTAP;
    /** The user left the payment; ends the wait for a second tap. */
    private volatile boolean onClickExit;
    private volatile KernelType kernelType;

    public boolean isRestartTransact() {
        return restartTransact;
    }

    public void setRestartTransact(boolean restartTransact) {
        this.restartTransact = restartTransact;
    }

    public boolean isKernelRestart() {
        return kernelRestart;
    }

    public void setKernelRestart(boolean kernelRestart) {
        this.kernelRestart = kernelRestart;
    }

    public boolean isDetectRun() {
        return detectRun;
    }

    public void setDetectRun(boolean detectRun) {
        this.detectRun = detectRun;
    }

    public void setSecondTAP(boolean secondTAP) {
        this.secondTAP = secondTAP;
    }

    public boolean isOnClickExit() {
        return onClickExit;
    }

    public KernelType getKernelType() {
        return kernelType;
    }

    public void setKernelType(KernelType kernelType) {
        this.kernelType = kernelType;
    }
}
