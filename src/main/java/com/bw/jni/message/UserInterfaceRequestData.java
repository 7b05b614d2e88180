package com.bw.jni.message;

import com.tormerix.utils.BCDHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The User Interface Request Data (9F73), laid out as EMV Book A: message identifier, status,
 * hold time, language preference, value qualifier, value and currency code (22 bytes).
 */
public class UserInterfaceRequestData {
    /** e.g. 0x03 approved, 0x1A approved - please sign, 0x1B authorising, 0x1C try another card, 0x21 present card again. */
    public int MessageIdentifier;
    /** 0x00 not ready, 0x01 idle, 0x02 ready to read, 0x03 processing, 0x04 card read, 0x05 processing error. */
    public int Status;
    /** n6, units of 100 ms. */
    public String HoldTime;
    /** Up to four two-letter languages. */
    public String LanguagePreference;
    /** 0x00 none, 0x10 amount, 0x20 balance. */
    public int ValueQualifier;
    /** n12. */
    public String Value;
    /** n3, as 4 digits. */
    public String CurrencyCode;

    public UserInterfaceRequestData() {
    }

    /** Reads the value bytes; missing bytes read as 0. */
    public UserInterfaceRequestData(byte[] value) {
        byte[] v = Arrays.copyOf(value, 22);
        MessageIdentifier = v[0] & 0xFF;
        Status = v[1] & 0xFF;
        HoldTime = BCDHelper.bcdToString(v, 2, 3);
        LanguagePreference = new String(v, 5, 8, StandardCharsets.US_ASCII).replace("\0", "");
        ValueQualifier = v[13] & 0xFF;
        Value = BCDHelper.bcdToString(v, 14, 6);
        CurrencyCode = BCDHelper.bcdToString(v, 20, 2);
    }
}
