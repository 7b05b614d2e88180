/*
 * Drives a POS card reader for WebView script through PosCardManager, with RF register writes
 * through PosAccessoryManager. Most open methods close the previous session with removeCard, open
 * the reader for a type code, start detectCard and store a label in nowCardString that later
 * exchange methods print in their logs. Callback variants route reader events through the one
 * shared cardEventListener. It rewrites the default RF registers, unregisters itself and forwards
 * to whatever OnDetectListener callbacklistener holds at that moment. APDU, ID card, M1 block and
 * memory-card exchanges then run on the caller's thread as single calls into the manager.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.ApduResult;
import com.tormerix.define.GlobalDef;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.util.List;

/**
 * Card service exposed to WebView script, wrapping PosCardManager and PosAccessoryManager. Most
 * open methods come in pairs. The callback variant registers cardEventListener and passes the caller's
 * timeout to detectCard. The return-code variant passes timeout 0, returns detectCard's result
 * directly and then writes the default RF values back itself.
 */
public class CardBinder2 extends BaseService {
    /**
     * Label of the last opened or selected card path, such as "psam1" or "M1mag". It is read only
     * by the "apdu with" log lines of the transmit methods, so a wrong label changes logging but
     * no command.
     */
    private String nowCardString = "";
    /**
     * Both managers come from getDefault once per instance. Every reader call in this class goes
     * through cardManager, and every RF register read or write goes through security.
     */
    private PosCardManager cardManager = PosCardManager.getDefault();
    private PosAccessoryManager security = PosAccessoryManager.getDefault();
    /**
     * Target of cardEventListener's forwarding. Each callback open overwrites it before starting
     * detection, so when two callback opens overlap, the earlier caller's listener no longer
     * receives events. It starts null and is set by a callback open before that open calls
     * detectCard.
     */
    private OnDetectListener callbacklistener = null;

    /**
     * Cached result of the last isCardInster() call; nothing else in the class reads or writes it.
     */
    private boolean isCardInster = false;
    /**
     * Defaults for the two 0x27 register values that setRFRegister writes back. The constructor
     * may replace them with values read from the device, and 0xF8 (248) stays when the read fails
     * or carries no matching entry.
     */
    private int DefaultRfRegisterA = 0xF8;
    private int DefaultRfRegisterB = 0xF8;


    /**
     * Reads the device's current RF register table once to learn the defaults, then turns off
     * detect optimization. Nothing here opens the reader, so a reader session only starts with one
     * of the open methods.
     */
    public CardBinder2(Context context) {
        androidContext = context;
        int ret = -1;
        try {
            PosByteArray genRsp = new PosByteArray();
            // genRsp receives the register data, which the loop below reads as nested TLV: an
            // outer list whose values are themselves TLV lists.
            ret = security.getRFRegister(null, genRsp);
            LogUtil.se(getClass(), "ret = " + ret);
            if (genRsp != null)
                LogUtil.se(getClass(), "genRsp = " + BCDHelper.hex2DebugHexString(genRsp.buffer, genRsp.len));
            // Parsing runs only when the read returned 0 and filled a buffer; otherwise both
            // defaults stay 0xF8.
            if (ret == 0 && genRsp.buffer != null) {
                PosTlv posTlv = new PosTlv(genRsp.buffer);
                while (posTlv.isValidObject()) {
                    // Each outer object's value is parsed again as its own TLV list, so the
                    // register entries sit one level down.
                    PosTlv addrTlv = new PosTlv(posTlv.getData());
                    while (addrTlv.isValidObject()) {
                        int type = addrTlv.getTag();
                        // Only inner tags 61 and 62 (decimal) are used, 61 for register A and 62
                        // for register B; other tags are passed over by the nextObject call below.
                        if (type == 61 || type == 62) {
                            byte[] data = addrTlv.getData();
                            switch (type) {
                                case 61:
                                    // The value is read as address/value byte pairs, and a pair
                                    // whose address is 0x27 sets the default. Example: data {0x26,
                                    // 0x80, 0x27, 0x9A} skips the first pair and sets
                                    // DefaultRfRegisterA to 0x9A (154). If 0x27 appears twice, the
                                    // later pair wins.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xFF) == 0x27) {
                                            DefaultRfRegisterA = data[i + 1] & 0xFF;
                                            LogUtil.se(getClass(), "DefaultRfRegisterA " + DefaultRfRegisterA);
                                        }
                                    }
                                    break;
                                case 62:
                                    // Same pair scan for tag 62, feeding DefaultRfRegisterB.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xFF) == 0x27) {
                                            DefaultRfRegisterB = data[i + 1] & 0xFF;
                                            LogUtil.se(getClass(), "DefaultRfRegisterB " + DefaultRfRegisterB);
                                        }
                                    }
                                    break;
                            }
                        }
                        addrTlv.nextObject();
                    }
                    posTlv.nextObject();
                }
            }
        } catch (Exception e) {
            // Any exception in the read or parse lands here. Values assigned before it stay, and
            // the rest keep 0xF8. An odd-length value ending in 0x27 is one such case, since
            // data[i + 1] then reads past the end.
            LogUtil.se(getClass(), "RF寄存器获取异常，使用默认值");
        }
        // Read-modify-write of the manager's parameters, so only the detect optimization flag
        // changes and the other settings are written back as read.
        PosCardManager.Parameters parameters = cardManager.getParameters();
        parameters.PiccCardSetDetectOptimization(false);
        cardManager.setParameters(parameters);
    }

    /**
     * Callback form for slot 1: nothing is returned, and the outcome reaches listener through
     * cardEventListener. It comes either from a manager event or from the direct onError call
     * below.
     */
    @android.webkit.JavascriptInterface
    public void openPsamAndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsamAndDetect");
        // removeCard unregisters cardEventListener, so it has to run before the registerListener call
        // below or it would cancel that registration.
        removeCard();
        int ret = -1;
        // callbacklistener is set right after this and still before detectCard, so any event from
        // this detection finds the caller's listener in place.
        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 1);
        // The open result is only logged; detectCard runs regardless, and its own code decides
        // between success and error.
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        // A 0 return means the result comes later through cardEventListener.onCardDetected or
        // onError.
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        // The label is set even when detection failed.
        nowCardString = "psam1";
        // On a nonzero return no detection is pending, so cardEventListener ends the search at once and
        // callbacklistener gets the error.
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form: removeCard leaves cardEventListener unregistered, and it is not registered
     * again here, so the caller has only the returned code.
     */
    @android.webkit.JavascriptInterface
    public int openPsamAndDetect() {
        LogUtil.si(getClass(), "openPsamAndDetect");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 1);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam1";
        // No event reaches cardEventListener for this call, so this is the only place the default
        // registers come back.
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Same as the slot 1 callback form, but on slot 2 and with the label "psam2".
     */
    @android.webkit.JavascriptInterface
    public void openPsam2AndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsam2AndDetect");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);

    }

    /**
     * Synchronous slot 2 form; its steps match openPsamAndDetect() apart from the slot and the
     * label.
     */
    @android.webkit.JavascriptInterface
    public int openPsam2AndDetect() {
        LogUtil.si(getClass(), "openPsam2AndDetect");
        removeCard();

        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Slot 1 is opened with the extra "icccard-baudrate" value 0x13 in the open bundle; detection
     * and reporting match openPsamAndDetect.
     */
    @android.webkit.JavascriptInterface
    public void openPsamAndDetectBy38400(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 1);
        // The same 0x13 value goes to switchCard in selectPsamBy38400 and selectPsam2By38400. The
        // detect bundle below carries no baud value.
        bundle.putInt("icccard-baudrate", 0x13);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous slot 1 form with baud value 0x13; it returns detectCard's code after restoring
     * the RF registers.
     */
    @android.webkit.JavascriptInterface
    public int openPsamAndDetectBy38400() {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 1);
        bundle.putInt("icccard-baudrate", 0x13);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Slot 2 with baud value 0x13 and the label "psam238400"; otherwise the same as
     * openPsam2AndDetect.
     */
    @android.webkit.JavascriptInterface
    public void openPsam2AndDetectBy38400(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);
        bundle.putInt("icccard-baudrate", 0x13);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);

    }

    /**
     * Synchronous slot 2 form with baud value 0x13.
     */
    @android.webkit.JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400");
        removeCard();

        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);
        bundle.putInt("icccard-baudrate", 0x13);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Opens type code 11 and detects with picccard-mode 0x6D under the label "M1".
     */
    @android.webkit.JavascriptInterface
    public void openM1AndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openM1AndDetect");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;
        Bundle bundle = new Bundle();
        ret = cardManager.open(11, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        // One Bundle serves both calls. open receives it empty, and the picccard-mode key is added
        // after open has returned, just before detectCard.
        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form: open receives null instead of an empty bundle, and detectCard gets a fresh
     * bundle with picccard-mode 0x6D.
     */
    @android.webkit.JavascriptInterface
    public int openM1AndDetect() {
        LogUtil.si(getClass(), "openM1AndDetect");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        ret = cardManager.open(11, null);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Opens type code 3 with no slot key and writes one extra RF register. It then detects with
     * picccard-mode given as the string "m" rather than an int, under the label "M1".
     */
    @android.webkit.JavascriptInterface
    public void openM1DesfireAndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openM1AndDetect");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        ret = cardManager.open(3, bundle);
        // This write is made between open and detectCard. Its first argument 0x3F differs from the
        // 0x3D and 0x3E that setRFRegister writes, so neither cardEventListener nor setRFRegister
        // undoes it.
        security.setRFRegister(0x3F, 0x00, 0x08);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        // The key is the same "picccard-mode" used elsewhere, but here it holds a String value,
        // while openM1AndDetect stores an int under it.
        bundle.putString("picccard-mode", "m");  //M卡模式
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);

        nowCardString = "M1";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form with open(3, null). The 0x3F write stays, and only the two default entries
     * are restored before returning.
     */
    @android.webkit.JavascriptInterface
    public int openM1DesfireAndDetect() {
        LogUtil.si(getClass(), "openM1AndDetect");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        ret = cardManager.open(3, null);
        security.setRFRegister(0x3F, 0x00, 0x08);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        bundle.putString("picccard-mode", "m");  //M卡模式
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Opens slot 0 under type code 3 and detects with mode string "a,b,m" and no reset after
     * detection; the label is "cpu".
     */
    @android.webkit.JavascriptInterface
    public void openCPUAndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openCPUAndDetect");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 0);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putString("picccard-mode", "a,b,m");

        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Opens type code 7 with an empty bundle and detects with mode "a,b,m", without the reset key.
     * It logs and labels itself the same as openCPUAndDetect.
     */
    @android.webkit.JavascriptInterface
    public void openAllAndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openCPUAndDetect");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        ret = cardManager.open(7, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous slot 0 form. Unlike the other synchronous opens, it neither logs detectCard's
     * code nor updates nowCardString, which keeps the previous label.
     */
    @android.webkit.JavascriptInterface
    public int openCPUAndDetect() {
        LogUtil.si(getClass(), "openCPUAndDetect2");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 0);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(bundle2, 0);
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Runs on the caller's thread and reports straight to listener, without cardEventListener. Sequence:
     * open(2), three register writes, one setup command, then the second command repeated until it
     * succeeds or the timeout passes. On success a third command is sent.
     */
    @android.webkit.JavascriptInterface
    public void openIDCardAndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openIDCardAndDetect");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        Bundle bundleDetect = new Bundle();
        bundleDetect.putInt("picccard-mode", 0x01);
        // A nonzero open result stops here with code -1 and the open code appended to the message.
        // No register write or command has happened yet.
        ret = cardManager.open(2, bundle);
        if (ret != 0) {
            listener.onError(-1, "读卡模块打开失败！" + ret);
            return;
        }

        // This method does not undo these three writes. The 0x3E/0x27 entry returns to its default
        // only at a later setRFRegister call, such as the next synchronous open or
        // cardEventListener event.
        security.setRFRegister(0x3E, 0x26, 0x80);
        security.setRFRegister(0x3E, 0x27, 0x00);
        security.setRFRegister(0x3F, 0x00, 0x100); //设置寄存器

        PosByteArray rep = new PosByteArray();
        // stringToBcd gets the hex text and its character count, two characters per output byte.
        // The synchronous openIDCardAndDetect sends the same fixed command.
        byte[] cmd = BCDHelper.stringToBcd("610400019E10620400019E106301026601096704000002006801356901206A0101", "610400019E10620400019E106301026601096704000002006801356901206A0101".length());
        LogUtil.si(getClass(), "第一条指令为  " + BCDHelper.hex2DebugHexString(cmd, cmd.length));
        ret = cardManager.PiccCardTransmitCmd(cmd, rep);
        LogUtil.si(getClass(), "第一条指令值" + ret);
        LogUtil.si(getClass(), "第一条指令返回长度 " + rep.len);
        LogUtil.si(getClass(), "第一条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
        // A failed setup command ends with -1 before any polling starts.
        if (ret != 0) {
            listener.onError(-1, "身份证寻卡失败！" + ret);
            return;
        }

        // beginTime anchors the timeout for the whole poll, not for each attempt.
        long beginTime = System.currentTimeMillis();
        // The loop has no pause, so the second command is resent back to back. It exits only
        // through one of the returns inside it.
        for (; ; ) {
            ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("6403050000", "6403050000".length()), rep);
            LogUtil.si(getClass(), "第二条指令值" + ret);
            LogUtil.si(getClass(), "第二条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));

            if (ret == 0) {
                ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("64091D0000000000080108", "64091D0000000000080108".length()), rep);
                LogUtil.si(getClass(), "第三条指令值" + ret);
                LogUtil.si(getClass(), "第三条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
                if (ret == 0)
                    listener.onSuccess(2);
                else
                    listener.onError(-1, "身份证寻卡失败！" + ret);
                // Polling stops here whatever the third command returned. onSuccess(2) is sent
                // only when it returned 0, onError otherwise.
                return;
            }

            // The timeout is checked only after a failed attempt, so at least one attempt runs
            // whatever timeout is. It ends with -4, which lets the page tell a timeout apart from
            // the -1 failures.
            if (AppTools.isTimeout(beginTime, timeout)) {
                LogUtil.si(getClass(), "searchCard brgin timeout:");
                listener.onError(-4, "身份证寻卡超时！");
                return;
            }
        }
    }

    /**
     * Synchronous form that only opens, writes the registers and sends the setup command. It
     * returns -1 when open fails, else the setup command's code, and leaves polling to the caller
     * through DetectIdCard.
     */
    @android.webkit.JavascriptInterface
    public int openIDCardAndDetect() {
        LogUtil.si(getClass(), "openIDCardAndDetect");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        Bundle bundleDetect = new Bundle();
        bundleDetect.putInt("picccard-mode", 0x01);
        ret = cardManager.open(2, bundle);
        if (ret != 0)
            return -1;
        security.setRFRegister(0x3E, 0x26, 0x80);
        security.setRFRegister(0x3E, 0x27, 0x00);
        security.setRFRegister(0x3F, 0x00, 0x100); //设置寄存器

        PosByteArray rep = new PosByteArray();
        byte[] cmd = BCDHelper.stringToBcd("610400019E10620400019E106301026601096704000002006801356901206A0101", "610400019E10620400019E106301026601096704000002006801356901206A0101".length());
        LogUtil.si(getClass(), "第一条指令为  " + BCDHelper.hex2DebugHexString(cmd, cmd.length));
        ret = cardManager.PiccCardTransmitCmd(cmd, rep);
        LogUtil.si(getClass(), "第一条指令值" + ret);
        LogUtil.si(getClass(), "第一条指令返回长度 " + rep.len);
        LogUtil.si(getClass(), "第一条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));

        return ret;
    }

    /**
     * One pass of the poll from openIDCardAndDetect. It returns 2 only when both the second and
     * third commands return 0, the same value onSuccess receives there, and -1 otherwise. The
     * manager's codes are only logged, and the caller repeats the call to poll.
     */
    @android.webkit.JavascriptInterface
    public int DetectIdCard() {
        LogUtil.si(getClass(), "DetectIdCard");

        int ret = -1;
        PosByteArray rep = new PosByteArray();
        ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("6403050000", "6403050000".length()), rep);
        LogUtil.si(getClass(), "第二条指令值" + ret);
        LogUtil.si(getClass(), "第二条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));

        if (ret == 0) {
            ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("64091D0000000000080108", "64091D0000000000080108".length()), rep);
            LogUtil.si(getClass(), "第三条指令值" + ret);
            LogUtil.si(getClass(), "第三条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
            if (ret == 0)
                return 2;
        }

        return -1;
    }

    /**
     * Returns rep.buffer as filled, not cut to rep.len, or null when the command fails.
     */
    public byte[] getIdCardUid() {
        // No open or register write happens here; the command is sent on whatever session an
        // earlier open left in place.
        int ret = -1;
        PosByteArray rep = new PosByteArray();
        ret = cardManager.PiccCardTransmitCmd(BCDHelper.stringToBcd("64050036000008", "64050036000008".length()), rep);
        if (ret == 0) {
            return rep.buffer;
        }
        return null;
    }

    /**
     * Opens type code 6 with magcard-fetch-data-type 0x01, then detects with picccard-mode 0x6D
     * from a separate bundle; the label is "M1mag".
     */
    @android.webkit.JavascriptInterface
    public void openM1_MagAndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openM1_MagAndDetect");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt("magcard-fetch-data-type", 0x01);
        ret = cardManager.open(6, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);


        Bundle bundle1 = new Bundle();
        bundle1.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle1, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form of the same open and detect, ending with the register restore.
     */
    @android.webkit.JavascriptInterface
    public int openM1_MagAndDetect() {
        LogUtil.si(getClass(), "openM1_MagAndDetect");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("magcard-fetch-data-type", 0x01);
        ret = cardManager.open(6, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);


        Bundle bundle1 = new Bundle();
        bundle1.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle1, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Unlike the open methods above, this neither calls removeCard nor open, so detection runs on
     * whatever session an earlier open left.
     */
    @android.webkit.JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsamAndDetectNotCloseOtherCard");
        int ret = -1;

        // cardEventListener may still be registered from an earlier callback open at this point,
        // because removeCard is not called first.
        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam1";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form: it detects on the current session without closing it and restores the RF
     * registers afterwards.
     */
    @android.webkit.JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsamAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * The detect bundle carries no slot and matches openPsamAndDetectNotCloseOtherCard's exactly,
     * so only the label "psam2" differs.
     */
    @android.webkit.JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsam2AndDetectNotCloseOtherCard");
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);

        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form; it differs from openPsamAndDetectNotCloseOtherCard() only in the label.
     */
    @android.webkit.JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsam2AndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * No baud key is sent here. The detect bundle matches the slot 1 variant, and only the label
     * "psam138400" differs.
     */
    @android.webkit.JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form with the same detect bundle, labelled "psam138400".
     */
    @android.webkit.JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Same detect bundle again, with the label "psam238400".
     */
    @android.webkit.JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form, labelled "psam238400".
     */
    @android.webkit.JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * This variant skips removeCard but still calls open with type code 3 and an empty bundle
     * before detecting with mode 0x6D. detectCard's code replaces open's without open's being
     * logged.
     */
    @android.webkit.JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openM1AndDetectNotCloseOtherCard");
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;
        Bundle bundle2 = new Bundle();
        ret = cardManager.open(3, bundle2);

        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";

        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form without open. Besides mode 0x6D, it adds the no-reset key that the callback
     * form leaves out.
     */
    @android.webkit.JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openM1AndDetectNotCloseOtherCard");
        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0x6D);
        bundle.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detects on the current session with only the no-reset key and no picccard-mode; the label is
     * "cpu".
     */
    @android.webkit.JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openIccAndDetectNotCloseOtherCard");
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片

        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form with the same single no-reset key.
     */
    @android.webkit.JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openIccAndDetectNotCloseOtherCard");
        int ret = -1;

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detects with picccard-mode 0 and no reset key, using the same "cpu" label as the ICC
     * variant.
     */
    @android.webkit.JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openPiccAndDetectNotCloseOtherCard");
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;
        Bundle bundle2 = new Bundle();
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form with picccard-mode 0.
     */
    @android.webkit.JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPiccAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle bundle2 = new Bundle();
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Mode 0x6D on the current session with the label "M1mag". Unlike openM1_MagAndDetect's open
     * bundle, no magnetic-card key is passed here.
     */
    @android.webkit.JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle1 = new Bundle();
        bundle1.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle1, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Synchronous form with mode 0x6D.
     */
    @android.webkit.JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        int ret = -1;

        Bundle bundle1 = new Bundle();
        bundle1.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle1, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * The select methods switch the active card of an open session through switchCard with a type
     * code, 4 here. nowCardString changes only when switchCard returns 0; otherwise the old label
     * stays and false is returned.
     */
    @android.webkit.JavascriptInterface
    public boolean selectMag() {
        LogUtil.si(getClass(), "selectMag");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(4, bundle);
        if (ret != 0)
            return false;
        nowCardString = "mag";
        return true;
    }

    /**
     * Type code 3, label "cpupicc".
     */
    @android.webkit.JavascriptInterface
    public boolean selectPicc() {
        LogUtil.si(getClass(), "selectPicc");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(3, bundle);
        if (ret != 0)
            return false;
        nowCardString = "cpupicc";
        return true;
    }

    /**
     * Type code 0, label "cpu".
     */
    @android.webkit.JavascriptInterface
    public boolean selectCpu() {
        LogUtil.si(getClass(), "selectCpu");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(0, bundle);
        if (ret != 0)
            return false;
        nowCardString = "cpu";
        return true;
    }

    /**
     * Type code 1, label "psam1".
     */
    @android.webkit.JavascriptInterface
    public boolean selectPsam() {
        LogUtil.si(getClass(), "selectPsam");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(1, bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam1";
        return true;
    }

    /**
     * Type code 1 plus baud value 0x13, the same pair that openPsamAndDetectBy38400 passes to
     * open.
     */
    @android.webkit.JavascriptInterface
    public boolean selectPsamBy38400() {
        LogUtil.si(getClass(), "selectPsamBy38400");
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-baudrate", 0x13);
        ret = cardManager.switchCard(1, bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam138400";
        return true;
    }

    /**
     * Type code 2, label "psam2".
     */
    @android.webkit.JavascriptInterface
    public boolean selectPsam2() {
        LogUtil.si(getClass(), "selectPsam2");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(2, bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam2";
        return true;
    }

    /**
     * Type code 2 with baud value 0x13, label "psam238400".
     */
    @android.webkit.JavascriptInterface
    public boolean selectPsam2By38400() {
        LogUtil.si(getClass(), "selectPsam2By38400");
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-baudrate", 0x13);
        ret = cardManager.switchCard(2, bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam238400";
        return true;
    }

    /**
     * Sends one APDU to the currently selected card, and the manager fills rep and sw. On success
     * the listener gets the whole rep object but only sw.buffer, so sw.len is not passed on.
     */
    @android.webkit.JavascriptInterface
    public void transmitApduToCard(byte[] apdu, OnApduCmdListener apduCmdListener) {
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();

        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.transmitApduToCard(apdu, apdu.length, rep, sw);
        LogUtil.si(getClass(), "transmitApduToCard = " + ret);

        if (ret == 0)
            apduCmdListener.onSuccess(rep, sw.buffer);
        else
            apduCmdListener.onError();
    }

    /**
     * Return form: wraps rep and sw in an ApduResult on code 0 and otherwise gives null, which
     * EmvGetData checks before reading the reply.
     */
    @android.webkit.JavascriptInterface
    public ApduResult transmitApduToCard(byte[] apdu) {
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();

        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.transmitApduToCard(apdu, apdu.length, rep, sw);
        LogUtil.si(getClass(), "transmitApduToCard = " + ret);
        if (ret == 0)
            return new ApduResult(rep, sw);
        return null;
    }

    /**
     * Builds a four-byte command starting 0x80 0xCA, with the tag split across the last two bytes.
     * Example: tag 0x9F36 gives 80 CA 9F 36; bits above the low 16 of tag are dropped.
     */
    public byte[] EmvGetData(int tag) {
        byte[] cmdbuf = new byte[4];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        cmdbuf[2] = (byte) (tag >> 8);
        cmdbuf[3] = (byte) tag;
        LogUtil.se(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
        ApduResult apduResult = transmitApduToCard(cmdbuf);
        // The reply is read as two tag bytes, the length at index 2, then the value; a length byte
        // 0x81 or 0x82 says that one or two length bytes follow it.
        // Example: reply 9F 36 02 00 1A returns {00, 1A}, and anything after the value is ignored.
        // Returns null when transmitApduToCard fails or the reply holds no length.
        if (apduResult != null && apduResult.getRep().len > 2) {
            LogUtil.se(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            int off = 3;
            int len = apduResult.getRep().buffer[2] & 0xFF;
            // Only a length byte above 0x80 takes the long form, whose low seven bits count the
            // following length bytes. Example: 9F 36 81 05 gives count 1, len 5 and off 4. A byte
            // of exactly 0x80 is read as a plain length of 128.
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                while (count-- > 0)
                    len = (len << 8) | (apduResult.getRep().buffer[off++] & 0xFF);
            }
            // A length of 0 yields an empty array rather than null.
            byte[] tagbytes = new byte[len];
            System.arraycopy(apduResult.getRep().buffer, off, tagbytes, 0, len);
            return tagbytes;
        }
        return null;
    }

    /**
     * These pass-throughs return the manager's code; the list or object given by the caller is
     * what the manager fills.
     */
    @android.webkit.JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> cardinfo) {
        return cardManager.getCardInfoList(cardinfo);
    }

    @android.webkit.JavascriptInterface
    public int getCardInfo(int cardtype, PosCardInfo cardInfo) {
        return cardManager.getCardInfo(cardtype, cardInfo);
    }

    /**
     * The ID card data goes into the caller's PosByteArray, and the code comes back unchanged.
     */
    @android.webkit.JavascriptInterface
    public int getIdCardInfo(PosByteArray cardinfo) {
        return cardManager.SidCardGetSidInfo(cardinfo);
    }

    /**
     * SidCardTransmitCmd gives no separate status word, so onSuccess receives null in its place.
     */
    @android.webkit.JavascriptInterface
    public void transmitApduToIdCard(byte[] apdu, OnApduCmdListener apduCmdListener) {
        PosByteArray rep = new PosByteArray();

        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.SidCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToIdCard = " + ret);
        if (ret == 0)
            apduCmdListener.onSuccess(rep, null);
        else
            apduCmdListener.onError();
    }

    /**
     * Returns rep only on code 0, and null otherwise.
     */
    @android.webkit.JavascriptInterface
    public PosByteArray transmitApduToIdCard(byte[] apdu) {
        PosByteArray rep = new PosByteArray();

        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.SidCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToIdCard = " + ret);
        if (ret == 0)
            return rep;
        return null;
    }

    /**
     * The M1 methods pass their arguments straight to the manager and return its code unchanged.
     * None of them opens or detects a card.
     */
    @android.webkit.JavascriptInterface
    public int M1CardKeyAuth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) {
        return cardManager.M1CardKeyAuth(keyType, blkNo, keyBuf, serialNum);
    }

    @android.webkit.JavascriptInterface
    public int M1CardReadBlock(int blkNo, PosByteArray out) {
        return cardManager.M1CardReadBlock(blkNo, out);
    }

    @android.webkit.JavascriptInterface
    public int M1CardWriteBlock(int blkNo, byte[] buffer) {
        return cardManager.M1CardWriteBlock(blkNo, buffer);
    }

    /**
     * type, money and updateBlkno reach M1CardOperateBlock as given, with no range check here.
     */
    @android.webkit.JavascriptInterface
    public int M1CardOperateBlock(int type, int blkNo, int money, int updateBlkno) {
        return cardManager.M1CardOperateBlock(type, blkNo, money, updateBlkno);
    }

    /**
     * Registers cardEventListener and opens type 2 but starts no detection. cardEventListener stays registered
     * until removeCard or an event from the manager. Exchanges go through
     * DetectISO15963CardAndTransmit.
     */
    @android.webkit.JavascriptInterface
    public void openVicc(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openVicc");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        // open's code is only logged, and this method never calls listener itself. listener waits
        // in callbacklistener for any event the manager raises later.
        ret = cardManager.open(2, bundle);
        LogUtil.si(getClass(), "open VICC " + ret);
        nowCardString = "Iso15693";
    }

    /**
     * Each call makes one exchange: mode and reqest go to the manager unchanged, and the listener
     * gets the filled rspBuf or onError on the caller's thread.
     */
    @android.webkit.JavascriptInterface
    public void DetectISO15963CardAndTransmit(int mode, byte[] reqest, OnViccTransmitListener ViccListener) {
        PosByteArray rspBuf = new PosByteArray();

        int ret = cardManager.ViccCardTransmitCmd(mode, reqest, rspBuf);

        LogUtil.si(getClass(), "DetectISO15963CardAndTransmit = " + ret);
        if (ret == 0)
            ViccListener.onSuccess(rspBuf);
        else
            ViccListener.onError();
    }

    /**
     * Opens type code 8 and detects with an empty bundle under the label "Memory". Later exchanges
     * go through transmitApduToMemoryCard or the 4442 helpers.
     */
    @android.webkit.JavascriptInterface
    public void openMemoryAndDetect(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "openMemoryAndDetect");
        removeCard();
        int ret = -1;

        cardManager.registerListener(cardEventListener);
        callbacklistener = listener;

        Bundle bundle = new Bundle();
        ret = cardManager.open(8, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        ret = cardManager.detectCard(bundle2, timeout);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "Memory";
        if (ret != 0)
            cardEventListener.onError(cardManager, ret, 0);
    }

    /**
     * Memory card exchanges give no status word, so onSuccess receives null for it.
     */
    @android.webkit.JavascriptInterface
    public void transmitApduToMemoryCard(byte[] apdu, OnApduCmdListener apduCmdListener) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.MemoryCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToMemoryCard = " + ret);
        if (ret == 0)
            apduCmdListener.onSuccess(rep, null);
        else
            apduCmdListener.onError();
    }

    /**
     * Returns rep on code 0, and null otherwise.
     */
    @android.webkit.JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(byte[] apdu) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.MemoryCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToMemoryCard = " + ret);
        if (ret == 0)
            return rep;
        return null;
    }

    /**
     * Builds a TLV request of card type, CMD_VERIFY and the code bytes, sends it, and reports only
     * whether the manager returned 0; the reply in rep is not read.
     */
    @android.webkit.JavascriptInterface
    public boolean VerifyMemory4442(byte[] code) throws Exception {
        LogUtil.si(getClass(), "VerifyMemory4442 :" + BCDHelper.hex2DebugHexString(code, code.length));
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;

        // TLVAppend writes each item into the 1024-byte scratch buffer at offset and returns the
        // offset after it, so the calls keep the items in this order.
        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_VERIFY};
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        byte[] data = new byte[code.length];
        System.arraycopy(code, 0, data, 0, code.length);
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERDATATAG, data, 0, collection, offset, data.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));
        // The request is cut to offset, so unused scratch bytes are not sent.
        request = new byte[offset];
        System.arraycopy(collection, 0, request, 0, offset);

        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);

        if (ret == 0)
            return true;

        return false;
    }

    /**
     * Same request layout as VerifyMemory4442, with CMD_UPDATE as the command.
     */
    @android.webkit.JavascriptInterface
    public boolean updateMemory4442(byte[] code) {
        LogUtil.si(getClass(), "updateMemory4442 :" + BCDHelper.hex2DebugHexString(code, code.length));
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;

        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_UPDATE};
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        byte[] data = new byte[code.length];
        System.arraycopy(code, 0, data, 0, code.length);
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERDATATAG, data, 0, collection, offset, data.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));
        request = new byte[offset];
        System.arraycopy(collection, 0, request, 0, offset);

        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);

        if (ret == 0)
            return true;

        return false;
    }

    /**
     * The request items are card type, CMD_READ, area, start address and length, each one byte.
     */
    @android.webkit.JavascriptInterface
    public byte[] readMemory4442(int readoffset, int len, int area) {
        LogUtil.si(getClass(), "readMemory4442  readoffset:" + readoffset + " len:" + len + " area:" + area);
        // Lengths up to 255 pass, since len goes into a single byte below; 256 and above return
        // null before anything is sent.
        if (len >= 256) {
            LogUtil.si(getClass(), "readMemory4442出错，读取数据长度不能超过256字节");
            return null;
        }
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;

        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_READ};
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        // The casts keep only the low eight bits, so area 258 and readoffset 300 are sent as 2 and
        // 44.
        byte[] areatype = {(byte) area};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDAREATAG, areatype, 0, collection, offset, 1);
        byte[] address = {(byte) readoffset};
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERADDRESSTAG, address, 0, collection, offset, 1);
        byte[] operlen = {(byte) len};
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERADDRESSLENTAG, operlen, 0, collection, offset, 1);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));
        request = new byte[offset];
        System.arraycopy(collection, 0, request, 0, offset);

        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);

        // The whole rep.buffer is returned rather than cut to rep.len, so any bytes past rep.len
        // are included.
        if (ret == 0)
            return rep.buffer;
        return null;
    }

    /**
     * The request items are card type, CMD_WRITE, area, start address and the data bytes. The area
     * and offset casts keep only the low eight bits, as in readMemory4442.
     */
    @android.webkit.JavascriptInterface
    public boolean writeMemory4442(int writeoffset, byte[] writedata, int area) {
        LogUtil.si(getClass(), "writeMemory4442  writeoffset:" + writeoffset + " area:" + area + " writedata:" + BCDHelper.hex2DebugHexString(writedata, writedata.length));

        // Data of 256 bytes or more returns false before anything is sent.
        if (writedata.length >= 256) {
            LogUtil.si(getClass(), "readMemory4442出错，写数据长度不能超过256字节");
            return false;
        }

        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;

        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_WRITE};
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        byte[] areatype = {(byte) area};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDAREATAG, areatype, 0, collection, offset, 1);
        byte[] address = {(byte) writeoffset};
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERADDRESSTAG, address, 0, collection, offset, 1);
        byte[] data = new byte[writedata.length];
        System.arraycopy(writedata, 0, data, 0, writedata.length);
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERDATATAG, data, 0, collection, offset, data.length);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));

        request = new byte[offset];
        System.arraycopy(collection, 0, request, 0, offset);

        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);

        if (ret == 0)
            return true;
        return false;
    }

    /**
     * Sends only card type and CMD_PAC and returns the reply's first byte.
     */
    @android.webkit.JavascriptInterface
    public int pacMemory4442() {
        LogUtil.si(getClass(), "pacMemory4442:");
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;

        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_PAC};
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));
        request = new byte[offset];
        System.arraycopy(collection, 0, request, 0, offset);

        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);

        // The byte is sign-extended, so 0x03 returns 3 while 0x83 returns -125.
        if (ret == 0)
            return (int) rep.buffer[0];
        return -1;
    }

    /**
     * Sends a fixed five-byte command through SidCardTransmitCmd and returns the reply, or null on
     * a nonzero code.
     */
    @android.webkit.JavascriptInterface
    private PosByteArray setApduTime() {
        LogUtil.si(getClass(), "setApduTime:");
        PosByteArray rep = new PosByteArray();
        byte[] request = {0x67, 0x03, 0x1F, (byte) 0xFE, 0x00};

        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(request, request.length));
        int ret = cardManager.SidCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "SidCardTransmitCmd = " + ret);
        if (ret == 0)
            return rep;
        return null;
    }

    /**
     * Pass-through that returns the manager's code.
     */
    @android.webkit.JavascriptInterface
    public int resetCard() {
        return cardManager.resetCard();
    }

    /**
     * cardEventListener is dropped before close(), so a detection still pending then has no listener to
     * report to. Returns close()'s result.
     */
    @android.webkit.JavascriptInterface
    public int removeCard() {
        cardManager.unregisterListener(cardEventListener);
        return cardManager.close();
    }

    /**
     * Runs the same close, slot 0 open and detect as openCPUAndDetect(), but with picccard-mode 0
     * and timeout 0. It then maps detectCard's code to a boolean.
     */
    @android.webkit.JavascriptInterface
    public boolean isCardInster() {
        LogUtil.si(getClass(), "isCardInster");
        removeCard();
        int ret = -1;

        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 0);
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("icccard-reset-after-detect", 0);  //检卡后不复位卡片
        bundle2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle2, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        // Only codes of 1 or more count as inserted; 0 and negative codes give false. Unlike the
        // other synchronous opens, this method does not restore the RF registers.
        if (ret >= 1)
            isCardInster = true;
        else
            isCardInster = false;
        return isCardInster;
    }


    /**
     * Writes A with first argument 0x3D and B with 0x3E, both at 0x27, the entry whose values the
     * constructor reads as defaults. A call with other values holds until the next restore.
     */
    @android.webkit.JavascriptInterface
    public void setRFRegister(int rfregA, int rfregB) {
        security.setRFRegister(0x3D, 0x27, rfregA);
        security.setRFRegister(0x3E, 0x27, rfregB);
    }

    /**
     * The object from getParams can be changed and passed back here, as the constructor does for
     * detect optimization.
     */
    @android.webkit.JavascriptInterface
    public void setParams(PosCardManager.Parameters params) {
        cardManager.setParameters(params);
    }

    @android.webkit.JavascriptInterface
    public PosCardManager.Parameters getParams() {
        return cardManager.getParameters();
    }

    /**
     * Field initializers run before the constructor body, so this listener exists before any
     * method can register it. It unregisters itself on its first result or error, so each callback
     * open gets one report.
     */
    private PosCardManager.EventListener cardEventListener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager manager, final int result) {
            // The registers return to their defaults before the page hears the result, so any
            // exchange the page starts on that result runs with them.
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onCardDetected =  " + result);
            cardManager.unregisterListener(cardEventListener);

            LogUtil.si(getClass(), "返回寻卡结果");
            // result is forwarded as received from the manager.
            callbacklistener.onSuccess(result);
        }

        @Override
        public void onError(PosCardManager manager, int errorCode, int subCode) {
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onError =  " + errorCode + " " + subCode);
            cardManager.unregisterListener(cardEventListener);
            // Code 1 gets the timeout text and any other code the generic error text. The open
            // methods also call this directly with detectCard's code, so a code of 1 from
            // detectCard shows the timeout text as well.
            if (errorCode == 1) {
                callbacklistener.onError(errorCode,
                        LanguageUtils.getInstanse().getLanguageString("寻卡超时", "Find card timeout"));
            } else {
                callbacklistener.onError(errorCode,
                        LanguageUtils.getInstanse().getLanguageString("寻卡出错", "Find card error"));
            }

        }

        @Override
        public void onInfo(PosCardManager manager, int infoCode, int subCode) {
            // Info events are only logged: the listener stays registered and callbacklistener is
            // not called.
            LogUtil.si(getClass(), "onInfo =  " + infoCode + " " + subCode);
        }
    };
}
