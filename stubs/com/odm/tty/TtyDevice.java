/*
 * Stand-in for the device's serial tty (the ODM firmware class, not the real device). It keeps
 * whether it is open and how it was set up, records what was written, and hands out the bytes a
 * run queues as arriving on the line.
 */
package com.odm.tty;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

public class TtyDevice {
    /** The device made last, so that a run can reach the one the code opened. */
    public static TtyDevice last;

    public final String path;
    public int openFlags;
    public boolean usbInit;
    public int baud;
    public byte dataBits;
    public byte stopBits;
    public byte parity;
    /** Everything written since the device was made. */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** Bytes arriving on the line, one chunk per read. */
    public final ArrayDeque<byte[]> incoming = new ArrayDeque<>();

    private boolean opened;

    public TtyDevice(String path) {
        this.path = path;
        last = this;
    }

    public int ttyOpen(int flags) {
        openFlags = flags;
        opened = true;
        return 0;
    }

    public boolean isOpened() {
        return opened;
    }

    public int ttyClose() {
        opened = false;
        return 0;
    }

    public int ttyUsbInit(boolean usb) {
        if (!opened) {
            return -1;
        }
        usbInit = usb;
        return 0;
    }

    public int ttyInit(int baud, byte dataBits, byte stopBits, byte parity) {
        if (!opened) {
            return -1;
        }
        this.baud = baud;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        return 0;
    }

    public int ttyWrite(byte[] data) {
        if (!opened) {
            return -1;
        }
        written.write(data, 0, data.length);
        return data.length;
    }

    /** Copies the next queued chunk (at most buf.length bytes) into buf; 0 when nothing waits. */
    public int ttyRead(byte[] buf) {
        if (!opened) {
            return -1;
        }
        byte[] chunk = incoming.poll();
        if (chunk == null) {
            return 0;
        }
        int n = Math.min(chunk.length, buf.length);
        System.arraycopy(chunk, 0, buf, 0, n);
        if (n < chunk.length) {
            byte[] rest = new byte[chunk.length - n];
            System.arraycopy(chunk, n, rest, 0, rest.length);
            incoming.addFirst(rest);
        }
        return n;
    }
}
