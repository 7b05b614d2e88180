package com.tormerix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for the records.
 */
public class Timestamp {

    /** The current local time as yyyyMMddHHmmss. */
    public static String GetTimesTamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
