package com.tormerix.define;

/**
 * One ISO 8583 field slot of a message (GlobalTransData.mSendField / mRecvField).
 */
public class FieldInfo {

    public FieldInfo() {
    }
}
