package com.tormerix.printService;

/**
 * Frames printer commands for PosAccessoryManager.transmitRawCmd:
 * STX 0x02, length (2 bytes, high first: command byte + packet number + data), command byte,
 * packet number, data, ETX 0x03, LRC (XOR of the bytes from the length to ETX).
 * The printer answers with the same first 5 bytes, then the 2 status bytes.
 */
public class PrintCmd {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    /** A print command, e.g. 0x32 with rows of dots. */
    public static byte[] getCmd(byte cmd, byte[] data, byte pkgNum) {
        return frame(cmd, data, pkgNum);
    }

    /** A setting command, e.g. 0x31 with the gray level {0x41, 0x02, high, low}. */
    public static byte[] getCmdGray(byte cmd, byte[] data, byte pkgNum) {
        return frame(cmd, data, pkgNum);
    }

    private static byte[] frame(byte cmd, byte[] data, byte pkgNum) {
        int len = data.length + 2;
        byte[] out = new byte[data.length + 7];
        out[0] = STX;
        out[1] = (byte) (len >> 8);
        out[2] = (byte) len;
        out[3] = cmd;
        out[4] = pkgNum;
        System.arraycopy(data, 0, out, 5, data.length);
        out[out.length - 2] = ETX;
        byte lrc = 0;
        for (int i = 1; i < out.length - 1; i++) {
            lrc ^= out[i];
        }
        out[out.length - 1] = lrc;
        return out;
    }
}
