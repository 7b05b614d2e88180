package com.tormerix.printService;

/**
 * One item polled from PrintStack: status 0 = nothing waiting, 1 = a frame, 2 = the last frame
 * (data null when the job has nothing to print).
 */
public class PrintStatusBean {
    private final int status;
    private final byte[] data;

    public PrintStatusBean(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }
}
