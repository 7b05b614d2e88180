package com.bw.jni.message;

import java.util.Arrays;

/**
 * The Outcome Parameter Set (9F72), laid out as EMV Book A: status, start, online response data,
 * CVM, the presence flags, alternate interface preference, field-off request and removal timeout.
 */
public class OutcomeParameterSet {
    /** 0x10 approved, 0x20 declined, 0x30 online request, 0x40 end application, 0x50 select next,
     *  0x60 try another interface, 0x70 try again, 0xF0 n/a. */
    public int Status;
    /** 0x00 A, 0x10 B, 0x20 C, 0x30 D, 0xF0 n/a. */
    public int Start;
    public int OnlineResponseData;
    /** 0x00 no CVM, 0x10 signature, 0x20 online PIN, 0x30 confirmation code verified, 0xF0 n/a. */
    public int CVM;
    public boolean UIRequestOnOutcomePresent;
    public boolean UIRequestOnRestartPresent;
    public boolean DataRecordPresent;
    public boolean DiscretionaryDataPresent;
    public boolean Receipt;
    public int AlternateInterfacePreference;
    /** 0xFF n/a, else the hold time in units of 100 ms. */
    public int FieldOffRequest;
    /** In units of 100 ms. */
    public int RemovalTimeout;

    /** Reads the 8 value bytes (each field unsigned); missing bytes leave their fields at 0. */
    public OutcomeParameterSet(byte[] value) {
        byte[] v = Arrays.copyOf(value, 8);
        Status = v[0] & 0xFF;
        Start = v[1] & 0xFF;
        OnlineResponseData = v[2] & 0xFF;
        CVM = v[3] & 0xFF;
        UIRequestOnOutcomePresent = (v[4] & 0x80) != 0;
        UIRequestOnRestartPresent = (v[4] & 0x40) != 0;
        DataRecordPresent = (v[4] & 0x20) != 0;
        DiscretionaryDataPresent = (v[4] & 0x10) != 0;
        Receipt = (v[4] & 0x08) != 0;
        AlternateInterfacePreference = v[5] & 0xFF;
        FieldOffRequest = v[6] & 0xFF;
        RemovalTimeout = v[7] & 0xFF;
    }
}
