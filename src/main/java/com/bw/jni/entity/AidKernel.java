/*
 * Holds one application (AID) entry's terminal parameters and converts it to and from a BER-TLV
 * byte string. build() writes each field under a two-byte tag in the 9F01–9F18 range. parser()
 * reads a hex string of that same encoding back into the fields. The two methods must stay in
 * step: a tag that build() writes only on a condition must be read by parser() as optional.
 * Amounts and percentages are stored as packed decimal digits, and the boolean fields are encoded
 * only by whether their tag is present.
 */
package com.bw.jni.entity;

import com.tormerix.utils.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;

import java.io.Serializable;

public class AidKernel implements Serializable, IKernel {

    private static final long serialVersionUID = 1L;

    /**
     * build() and parser() share these tag constants, so changing one changes the stored encoding,
     * and data built with the old tag will no longer parse.
     */
    private static final String TAG_AID_AID = "9F01";
    private static final String TAG_AID_APP_VER = "9F02";
    private static final String TAG_AID_PART_MACH = "9F03";
    private static final String TAG_AID_DEFAULT_DDOL = "9F04";
    private static final String TAG_AID_TAC_DENIAL = "9F05";
    private static final String TAG_AID_TAC_ONLINE = "9F06";
    private static final String TAG_AID_TAC_DEFAULT = "9F07";
    private static final String TAG_AID_TERMINALFLOORLIMIT = "9F08";
    private static final String TAG_AID_TRESHOLDVALUE = "9F09";
    private static final String TAG_AID_TARGETPERCENTAGE = "9F10";
    private static final String TAG_AID_MAXTARGETPERCENTAGE = "9F11";
    private static final String TAG_AID_EC_TRANS_LIMIT = "9F12";
    private static final String TAG_AID_CONTACTLESSMAXTRANSAMOUNT = "9F13";
    private static final String TAG_AID_CONTACTLESSFLOORLIMIT = "9F14";
    private static final String TAG_AID_CONTACTLESSCVMAMOUNT = "9F15";
    private static final String TAG_AID_DEFAULT_TDOL = "9F16";
    private static final String TAG_AID_USE_TC = "9F17";
    private static final String TAG_AID_TERMINAL_CAPABILITIES = "9F18";

    private byte[] m_pAID;
    private byte[] m_pAppVer;
    /**
     * Encoded only by presence: build() adds tag 9F03 with value 01 when this is true, and
     * parser() sets it true whenever the tag exists, whatever its value.
     */
    private boolean m_PartMach;
    private byte[] m_Default_DDOL;
    private byte[] m_Default_TDOL;
    private byte[] m_TAC_Denial;
    private byte[] m_TAC_Online;
    private byte[] m_TAC_Default;
    /**
     * Amounts are converted through their decimal text. For example, 5000 becomes the string
     * "5000", which is packed to two bytes whose hex reads "5000"; parser() then turns that back
     * into 5000 with a base-10 parseInt.
     */
    private int m_TerminalFloorLimit;
    private int m_TresholdValue;
    /**
     * Zero means absent for both percentages: build() omits the tag, and parser() restores 0 when
     * the tag is missing.
     */
    private int m_TargetPercentage;
    private int m_MaxTargetPercentage;
    private int m_EC_Trans_Limit;
    private int m_ContactlessMaxTransAmount;
    private int m_ContactlessFloorLimit;
    private int m_ContactlessCVMAmount;
    /**
     * Starts false. Like m_PartMach, it is written as tag 9F17 only when true.
     */
    private boolean m_useTC = false;
    /**
     * Optional: a null value leaves tag 9F18 out of build(), and parser() resets it to null when
     * the tag is absent.
     */
    private byte[] m_TerminalCapabilities;

    public AidKernel() {
    }

    @Override
    public byte[] build() {
        // The order of the addBerTlv calls fixes the byte order of the output. parser() looks up
        // each tag by value, so reordering the calls does not affect reading the data back.
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();

        // The AID, version, DDOL, TDOL and the three TAC arrays are always written, with no
        // presence check.
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_AID), m_pAID));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_APP_VER), m_pAppVer));
        if (m_PartMach) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_PART_MACH), new byte[]{0x01}));
        }
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_DEFAULT_DDOL), m_Default_DDOL));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_DEFAULT_TDOL), m_Default_TDOL));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TAC_DENIAL), m_TAC_Denial));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TAC_ONLINE), m_TAC_Online));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TAC_DEFAULT), m_TAC_Default));

        // The floor limit and threshold are always written, even when zero, unlike the two
        // percentages below.
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TERMINALFLOORLIMIT), BCDHelper.StrToBCD(m_TerminalFloorLimit + "")));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TRESHOLDVALUE), BCDHelper.StrToBCD(m_TresholdValue + "")));
        if (m_TargetPercentage != 0) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TARGETPERCENTAGE), BCDHelper.StrToBCD(m_TargetPercentage + "")));
        }
        if (m_MaxTargetPercentage != 0) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_MAXTARGETPERCENTAGE), BCDHelper.StrToBCD(m_MaxTargetPercentage + "")));
        }
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_EC_TRANS_LIMIT), BCDHelper.StrToBCD(m_EC_Trans_Limit + "")));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_CONTACTLESSMAXTRANSAMOUNT), BCDHelper.StrToBCD(m_ContactlessMaxTransAmount + "")));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_CONTACTLESSFLOORLIMIT), BCDHelper.StrToBCD(m_ContactlessFloorLimit + "")));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_CONTACTLESSCVMAMOUNT), BCDHelper.StrToBCD(m_ContactlessCVMAmount + "")));

        if (m_useTC) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_USE_TC), new byte[]{0x01}));
        }

        if (m_TerminalCapabilities != null) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID_TERMINAL_CAPABILITIES), m_TerminalCapabilities));
        }

        return mBerTlvBuilder.buildArray();
    }

    @Override
    public void parser(String hexData) {
        BerTlvParser mParser = new BerTlvParser();
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(hexData));

        // Tags read without a null check must be present: the AID, version, DDOL, TDOL, TACs,
        // floor limit, threshold, EC limit and the three contactless amounts. The result of find()
        // is dereferenced directly for each of them.
        setM_pAID(mBerTlvs.find(new BerTag(TAG_AID_AID)).getBytesValue());
        setM_pAppVer(mBerTlvs.find(new BerTag(TAG_AID_APP_VER)).getBytesValue());
        if (mBerTlvs.find(new BerTag(TAG_AID_PART_MACH)) != null) {
            setM_PartMach(true);
        } else {
            setM_PartMach(false);
        }
        setM_Default_DDOL(mBerTlvs.find(new BerTag(TAG_AID_DEFAULT_DDOL)).getBytesValue());
        setM_Default_TDOL(mBerTlvs.find(new BerTag(TAG_AID_DEFAULT_TDOL)).getBytesValue());
        setM_TAC_Denial(mBerTlvs.find(new BerTag(TAG_AID_TAC_DENIAL)).getBytesValue());
        setM_TAC_Online(mBerTlvs.find(new BerTag(TAG_AID_TAC_ONLINE)).getBytesValue());
        setM_TAC_Default(mBerTlvs.find(new BerTag(TAG_AID_TAC_DEFAULT)).getBytesValue());
        // Each amount is read back by parsing the value's hex text as a decimal number, which
        // works because build() stored decimal digits. A value containing the hex letters A–F
        // would make parseInt throw NumberFormatException.
        setM_TerminalFloorLimit(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_TERMINALFLOORLIMIT)).getHexValue()));
        setM_TresholdValue(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_TRESHOLDVALUE)).getHexValue()));
        if (mBerTlvs.find(new BerTag(TAG_AID_TARGETPERCENTAGE)) != null) {
            setM_TargetPercentage(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_TARGETPERCENTAGE)).getHexValue()));
        } else {
            setM_TargetPercentage(0);
        }
        if (mBerTlvs.find(new BerTag(TAG_AID_MAXTARGETPERCENTAGE)) != null) {
            setM_MaxTargetPercentage(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_MAXTARGETPERCENTAGE)).getHexValue()));
        } else {
            setM_MaxTargetPercentage(0);
        }
        setM_EC_Trans_Limit(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_EC_TRANS_LIMIT)).getHexValue()));
        setM_ContactlessMaxTransAmount(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_CONTACTLESSMAXTRANSAMOUNT)).getHexValue()));
        setM_ContactlessFloorLimit(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_CONTACTLESSFLOORLIMIT)).getHexValue()));
        setM_ContactlessCVMAmount(Integer.parseInt(mBerTlvs.find(new BerTag(TAG_AID_CONTACTLESSCVMAMOUNT)).getHexValue()));

        // Same presence rule as tag 9F03: the value stored under 9F17 is never inspected.
        if (mBerTlvs.find(new BerTag(TAG_AID_USE_TC)) != null) {
            setM_useTC(true);
        } else {
            setM_useTC(false);
        }
        // Resetting to null when the tag is absent means that parsing into a reused object clears
        // any earlier value, just as the flags are explicitly set false.
        if (mBerTlvs.find(new BerTag(TAG_AID_TERMINAL_CAPABILITIES)) != null) {
            m_TerminalCapabilities = mBerTlvs.find(new BerTag(TAG_AID_TERMINAL_CAPABILITIES)).getBytesValue();
        } else {
            m_TerminalCapabilities = null;
        }

    }

    /**
     * The accessors store and return the arrays themselves, so a caller that changes a returned
     * array changes what build() writes.
     */
    public byte[] getM_pAID() {
        return m_pAID;
    }

    public void setM_pAID(byte[] m_pAID) {
        this.m_pAID = m_pAID;
    }

    public byte[] getM_pAppVer() {
        return m_pAppVer;
    }

    public void setM_pAppVer(byte[] m_pAppVer) {
        this.m_pAppVer = m_pAppVer;
    }

    public boolean isM_PartMach() {
        return m_PartMach;
    }

    public void setM_PartMach(boolean m_PartMach) {
        this.m_PartMach = m_PartMach;
    }

    public byte[] getM_Default_DDOL() {
        return m_Default_DDOL;
    }

    public void setM_Default_DDOL(byte[] m_Default_DDOL) {
        this.m_Default_DDOL = m_Default_DDOL;
    }

    public byte[] getM_Default_TDOL() {
        return m_Default_TDOL;
    }

    public void setM_Default_TDOL(byte[] m_Default_TDOL) {
        this.m_Default_TDOL = m_Default_TDOL;
    }

    public byte[] getM_TAC_Denial() {
        return m_TAC_Denial;
    }

    public void setM_TAC_Denial(byte[] m_TAC_Denial) {
        this.m_TAC_Denial = m_TAC_Denial;
    }

    public byte[] getM_TAC_Online() {
        return m_TAC_Online;
    }

    public void setM_TAC_Online(byte[] m_TAC_Online) {
        this.m_TAC_Online = m_TAC_Online;
    }

    public byte[] getM_TAC_Default() {
        return m_TAC_Default;
    }

    public void setM_TAC_Default(byte[] m_TAC_Default) {
        this.m_TAC_Default = m_TAC_Default;
    }

    public int getM_TerminalFloorLimit() {
        return m_TerminalFloorLimit;
    }

    public void setM_TerminalFloorLimit(int m_TerminalFloorLimit) {
        this.m_TerminalFloorLimit = m_TerminalFloorLimit;
    }

    public int getM_TresholdValue() {
        return m_TresholdValue;
    }

    public void setM_TresholdValue(int m_TresholdValue) {
        this.m_TresholdValue = m_TresholdValue;
    }

    public int getM_TargetPercentage() {
        return m_TargetPercentage;
    }

    public void setM_TargetPercentage(int m_TargetPercentage) {
        this.m_TargetPercentage = m_TargetPercentage;
    }

    public int getM_MaxTargetPercentage() {
        return m_MaxTargetPercentage;
    }

    public void setM_MaxTargetPercentage(int m_MaxTargetPercentage) {
        this.m_MaxTargetPercentage = m_MaxTargetPercentage;
    }

    public int getM_EC_Trans_Limit() {
        return m_EC_Trans_Limit;
    }

    public void setM_EC_Trans_Limit(int m_EC_Trans_Limit) {
        this.m_EC_Trans_Limit = m_EC_Trans_Limit;
    }

    public int getM_ContactlessMaxTransAmount() {
        return m_ContactlessMaxTransAmount;
    }

    public void setM_ContactlessMaxTransAmount(int m_ContactlessMaxTransAmount) {
        this.m_ContactlessMaxTransAmount = m_ContactlessMaxTransAmount;
    }

    public int getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }

    public int getM_ContactlessCVMAmount() {
        return m_ContactlessCVMAmount;
    }

    public void setM_ContactlessCVMAmount(int m_ContactlessCVMAmount) {
        this.m_ContactlessCVMAmount = m_ContactlessCVMAmount;
    }

    public boolean isM_useTC() {
        return m_useTC;
    }

    public void setM_useTC(boolean m_useTC) {
        this.m_useTC = m_useTC;
    }

    public byte[] getM_TerminalCapabilities() {
        return m_TerminalCapabilities;
    }

    public void setM_TerminalCapabilities(byte[] m_TerminalCapabilities) {
        this.m_TerminalCapabilities = m_TerminalCapabilities;
    }

    @Override
    public String toString() {
        // Shows only the AID, converted to text by BCDHelper, or empty brackets when no AID is
        // set. All other fields are left out.
        return "[AID=" + (m_pAID == null ? "" : BCDHelper.bcdToString(m_pAID, 0, m_pAID.length)) + "]";
    }
}
