/*
 * Stand-in for the terminal's device SDK (not the real SDK): the EMV core of the contact chip
 * reader. It does not talk to a card; it keeps the TLVs, candidate applications, AIDs, CAPKs,
 * terminal info and parameters, EC balance and script result it is given or set, so that a run
 * can put in what a card would give and see what reached the core.
 */
package com.pos.sdk.emvcore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PosEmvCoreManager {
    private static PosEmvCoreManager instance;

    /** Transaction data by tag (what the card gave and the terminal set). */
    public final Map<Integer, byte[]> tlvs = new ConcurrentHashMap<>();
    /** Labels of the card's candidate applications. */
    public final List<String> appList = new CopyOnWriteArrayList<>();
    /** Terminal-supported application (AID) parameter blocks, in the order they were added. */
    public final List<byte[]> aids = new CopyOnWriteArrayList<>();
    /** CA public key blocks, in the order they were added. */
    public final List<byte[]> capks = new CopyOnWriteArrayList<>();
    public volatile PosTermInfo termInfo = new PosTermInfo();
    public volatile PosEmvParam termPara = new PosEmvParam();
    public volatile int ecBalance;
    public volatile byte[] scriptResult = new byte[0];
    /** The last choices the calls made: selected application, online PIN and certificate results. */
    public volatile int selectedApp = -1;
    public volatile int onlinePinResult = -1;
    public volatile int certVerifyResult = -1;
    /** The issuer data of the last online answer. */
    public volatile byte[] issuerData;

    public static synchronized PosEmvCoreManager getDefault() {
        if (instance == null) {
            instance = new PosEmvCoreManager();
        }
        return instance;
    }

    /** The value of tag, or null when the core has none. */
    public byte[] EmvGetTlvData(int tag) {
        byte[] v = tlvs.get(tag);
        return v == null ? null : v.clone();
    }

    public int EmvSetTlvData(int tag, byte[] value) {
        tlvs.put(tag, value.clone());
        return 0;
    }

    public List<String> EmvGetAppList() {
        return new ArrayList<>(appList);
    }

    /** Selects candidate application index (0-based); -1 when there is none at that index. */
    public int EmvSelectApp(int index) {
        if (index < 0 || index >= appList.size()) {
            return -1;
        }
        selectedApp = index;
        return 0;
    }

    public int EmvAddTermSptApp(byte[] aid, int len) {
        aids.add(Arrays.copyOf(aid, len));
        return 0;
    }

    public void EmvDelAllTermSptApp() {
        aids.clear();
    }

    public int EmvAddCapk(byte[] capk, int len) {
        capks.add(Arrays.copyOf(capk, len));
        return 0;
    }

    public void EmvDelAllCapk() {
        capks.clear();
    }

    public PosTermInfo EmvGetTermInfo() {
        return termInfo;
    }

    public void EmvSetTermInfo(PosTermInfo info) {
        termInfo = info;
    }

    public PosEmvParam EmvGetTermPara() {
        return termPara;
    }

    public void EmvSetTermPara(PosEmvParam para) {
        termPara = para;
    }

    public int EmvReadEcBalance() {
        return ecBalance;
    }

    public byte[] EmvGetScriptResult() {
        return scriptResult;
    }

    public void EmvSetOnlinePinResult(int result) {
        onlinePinResult = result;
    }

    public void EmvSetCertVerifyResult(int result) {
        certVerifyResult = result;
    }

    /** The online answer: authorisation response code (tag 8A) and the issuer data (may be null). */
    public int EmvSetOnlineResult(byte[] authRespCode, byte[] issuerData) {
        tlvs.put(0x8A, authRespCode.clone());
        this.issuerData = issuerData;
        return 0;
    }
}
