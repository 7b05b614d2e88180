package com.tormerix.utils;

import java.lang.reflect.Method;

/**
 * System properties, the transaction flag and TLV packing for the services.
 */
public class AppUtil {
    private static final String TRANSACTION_PROP = "sys.pos.transaction";

    /** Reads a system property through android.os.SystemProperties; def when unset (empty) or unreadable. */
    public static String getProp(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value.isEmpty() ? def : value;
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    /** Sets a system property through android.os.SystemProperties (needs system rights on a device). */
    public static void setProp(String key, String value) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            set.invoke(null, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Tells the system that a transaction runs. */
    public static void TransStart() {
        setProp(TRANSACTION_PROP, "1");
    }

    /** Tells the system that the transaction has ended. */
    public static void TransEnd() {
        setProp(TRANSACTION_PROP, "0");
    }

    /** Strips the trailing F padding of a hex track; null stays null. */
    public static String removeTailF(String hex) {
        if (hex == null) {
            return null;
        }
        int end = hex.length();
        while (end > 0 && (hex.charAt(end - 1) == 'F' || hex.charAt(end - 1) == 'f')) {
            end--;
        }
        return hex.substring(0, end);
    }

    /**
     * Appends one TLV to dst at dstOff: the tag (one byte, or two when it does not fit in one),
     * the length (one byte below 0x80, else 0x81 or 0x82 and the length) and len bytes of src
     * from srcOff. Returns the offset after it.
     */
    public static int TLVAppend(short tag, byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int off = dstOff;
        if ((tag & 0xFF00) != 0) {
            dst[off++] = (byte) (tag >> 8);
        }
        dst[off++] = (byte) tag;
        if (len < 0x80) {
            dst[off++] = (byte) len;
        } else if (len <= 0xFF) {
            dst[off++] = (byte) 0x81;
            dst[off++] = (byte) len;
        } else {
            dst[off++] = (byte) 0x82;
            dst[off++] = (byte) (len >> 8);
            dst[off++] = (byte) len;
        }
        System.arraycopy(src, srcOff, dst, off, len);
        return off + len;
    }
}
