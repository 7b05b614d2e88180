package com.tormerix.utils;

/**
 * Hex text (ASCII bytes) and packed BCD bytes.
 */
public class BCDASCII {

    /**
     * Packs len hex digits of ascii from off, two to a byte, into out from outOff. An odd count
     * is padded with a 0 nibble: in front when rightAlign, else at the end.
     */
    public static void fromASCIIToBCD(byte[] ascii, int off, int len, byte[] out, int outOff,
            boolean rightAlign) {
        int pad = (len % 2 != 0 && rightAlign) ? 1 : 0;
        for (int i = 0; i < (len + 1) / 2; i++) {
            out[outOff + i] = 0;
        }
        for (int i = 0; i < len; i++) {
            int nibble = Character.digit(ascii[off + i], 16);
            int pos = i + pad;
            if (pos % 2 == 0) {
                out[outOff + pos / 2] |= (byte) (nibble << 4);
            } else {
                out[outOff + pos / 2] |= (byte) nibble;
            }
        }
    }

    /** Upper-case hex text of the first len bytes of b. */
    public static String bytesToHexString(byte[] b, int len) {
        return BCDHelper.bcdToString(b, 0, len);
    }
}
