/*
 * Wraps the POS card SDK so that WebView JavaScript and Java callers can find cards and exchange
 * commands with PSAM, contact, contactless, M1, ID card, ISO15693 and 4442 memory cards. The
 * constructor reads the type A/B RF register values, and these are written back after each search.
 * A typical asynchronous open method closes the current session through removeCard, registers the
 * one shared SDK event listener, stores the caller's callback, opens a module and calls
 * detectCard. The SDK then reports through that listener, which restores the registers,
 * unregisters itself and forwards the result to the stored callback. Most synchronous twins
 * instead use timeout 0, restore the registers themselves and return the SDK code. The select,
 * transmit, M1 block and 4442 methods then work on whatever session the open calls left behind.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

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
 * One instance holds one card session at a time: every method shares cardManager, and the close
 * inside removeCard ends whatever an earlier call opened, so two callers using the same instance
 * act on the same session.
 */
public class CardBinder extends BaseService {

    /**
     * Set after every open or select call, even when detection fails. The shown code only writes
     * it and logs it.
     */
    private String nowCardString = "";// 标签当前已经打开的卡片类型（用于判断调用获取卡片交易指令时到底使用何种通道发送指令）

    /**
     * Set once in the constructor from getDefault; every open, detect, switch, transmit and block
     * operation in the class goes through this one object.
     */
    private PosCardManager cardManager = null;// 板卡寻卡管理main class；
    /**
     * Used only for RF register access: reading the values in the constructor, and writing
     * registers in setRFRegister and in the M1 Desfire and ID card open methods.
     */
    private PosAccessoryManager security = null;// 安全模块main class
    /**
     * Only one caller callback is held at a time. Each open call that takes a listener replaces
     * it, and the shared SDK listener always reports to the latest one.
     */
    private OnDetectListener callbacklistener = null;// JS接口函数中的回调函数对象，后续方法需要使用，故在此定义成员变量
    /**
     * Written only by isCardInster(), which stores its latest answer here just before returning
     * it; no other method reads it.
     */
    private boolean isCardInster = false;// 判断是否插入卡片
    /**
     * This value is used whenever the constructor cannot read the register. It is what
     * setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB) restores after every detection.
     */
    private int DefaultRfRegisterA = 0xF8;// TypeA射频寄存器默认值,SDK提供的开卡动作，重新调整RF寄存器恢复A卡默认值F8
    /**
     * Restored into register group 62 by setRFRegister, while the type A value goes to group 61.
     */
    private int DefaultRfRegisterB = 0xF8;// TypeB射频寄存器默认值,SDK提供的开卡动作，重新调整RF寄存器恢复B卡默认值F8

    /**
     * Reads the current type A/B RF register values once, so later detections can put them back.
     * Any failure while reading or parsing leaves the 0xF8 defaults. Detection optimisation is
     * switched on afterwards in every case.
     */
    public CardBinder(Context context) {
        super();
        this.androidContext = context;
        // Both SDK handles are fetched before anything else, because the register read below and
        // the parameter change at the end of the constructor already use them.
        cardManager = PosCardManager.getDefault();
        security = PosAccessoryManager.getDefault();
        try {
            int ret = -1;
            PosByteArray genRsp = new PosByteArray();// 用于接收RF寄存器数据返回的对象
            // The call gets null as its first argument and fills genRsp. Only a return of 0 leads
            // to parsing; any other value leaves both values at 0xF8.
            ret = security.getRFRegister(null, genRsp);// 获取RF寄存器中的值
            LogUtil.se(getClass(), "ret = " + ret);
            if (genRsp != null) {
                LogUtil.se(getClass(), "genRsp = " + BCDHelper.hex2DebugHexString(genRsp.buffer, genRsp.len));
            }

            // Both conditions must hold; otherwise the constructor goes straight to the parameter
            // change and both values stay 0xF8.
            if ((ret == 0) && genRsp.buffer != null) {
                // 返回值采取TLV格式，A/B和M1寄存器通过tag=3d，3e，3f进行区分。每个寄存器内再拆分寄存器类型和寄存器值，寄存器类型是0x27，进行识别
                PosTlv posTlv = new PosTlv(genRsp.buffer);
                while (posTlv.isValidObject()) {
                    // The value of each outer object is itself parsed as a TLV list, so the
                    // register groups are found one level down. Tags other than 0x3D and 0x3E are
                    // ignored but still stepped over.
                    PosTlv addrTlv = new PosTlv(posTlv.getData());
                    while (addrTlv.isValidObject()) {
                        int type = addrTlv.getTag();
                        if (type == 0x3D || type == 0x3E)// 3f对应M1,不存在
                        {
                            byte[] data = addrTlv.getData();
                            switch (type) {
                                case 0x3D:// a
                                    // The payload is read as two-byte pairs of register type and
                                    // value. For example, {0x26, 0x80, 0x27, 0x5A} gives
                                    // DefaultRfRegisterA = 0x5A. If 0x27 appears twice, the later
                                    // pair wins. With an odd-length payload, data[i + 1] runs past
                                    // the end; the exception is caught below and the values
                                    // already read are kept.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xFF) == 0x27) {// 若寄存器类型为0x27
                                            // The & 0xFF makes the byte unsigned, so (byte) 0xF8
                                            // becomes 248 rather than -8 before it is stored and
                                            // later written back.
                                            ret = data[i + 1] & 0xFF;
                                            // If the response holds more than one 0x3D group, each
                                            // later group overwrites the value taken from an
                                            // earlier one.
                                            DefaultRfRegisterA = ret;
                                            LogUtil.se(getClass(), "DefaultRfRegisterA " + DefaultRfRegisterA);
                                        }
                                    }
                                    break;
                                case 0x3E:// b
                                    // Type B uses the same pair layout as type A: for example
                                    // {0x27, 0x40} gives DefaultRfRegisterB = 0x40, and an
                                    // odd-length payload ends parsing the same way.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xFF) == 0x27) {// 若寄存器类型为0x27
                                            ret = data[i + 1] & 0xFF;
                                            DefaultRfRegisterB = ret;
                                            LogUtil.se(getClass(), "DefaultRfRegisterB " + DefaultRfRegisterB);
                                        }
                                    }
                                    break;
                            }
                        }
                        // This is the only step that advances the inner loop, so it runs for every
                        // object, ignored tags included; without it the loop would not move on.
                        addrTlv.nextObject();
                    }
                    // Likewise the only step that advances the outer loop.
                    posTlv.nextObject();
                }
            }
        } catch (Exception e) {
            // Reaching this point does not undo values already parsed. Only registers not yet seen
            // keep 0xF8.
            LogUtil.se(getClass(), "RF寄存器获取异常，使用默认值");
        }
        // 使能非接卡检测优化
        PosCardManager.Parameters parameters = cardManager.getParameters();
        // Applied once, before any open call, so every later detection runs with this setting.
        parameters.PiccCardSetDetectOptimization(true);
        cardManager.setParameters(parameters);
    }

    /**********************
     * 以下是板卡提供的接口专区
     ***************************/

    // 以下是PSAM接口专区
    @JavascriptInterface
    public void openPsamAndDetect(int timeOut, final OnDetectListener openCardListener) {
        // removeCard() closes any open module and unregisters the listener first, so only one
        // detection is pending at a time. The listener is registered before detectCard so that an
        // early event is not missed. If detectCard returns nonzero, the search ends at once through
        // the listener's onError, so openCardListener hears of it.
        LogUtil.si(getClass(), "openPsamAndDetect");
        removeCard();
        int ret = -1;
        // Every asynchronous open registers this same listener object, so which caller hears the
        // result depends only on callbacklistener, which is set on the next line.
        cardManager.registerListener(listener);
        callbacklistener = openCardListener;
        Bundle bundle = new Bundle();
        // Slot 1 here; the psam2 methods use slot 2, and openCPUAndDetect and isCardInster use
        // slot 0.
        bundle.putInt("icccard-slot", 1);// 卡槽设置
        // The open result is only logged, because ret is overwritten by detectCard below, so a
        // failed open shows up only through the detect result.
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        // A fresh bundle is built for detectCard, so the slot key given to open is not passed on
        // to the search.
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        // The label is written before the result is checked, so it changes even when the search
        // fails to start.
        nowCardString = "psam1";
        if (ret != 0) {
            // Calling the listener directly gives a failed start the same handling as an SDK error
            // event: the RF registers are restored, the listener is unregistered, and code 1 is
            // reported as a timeout.
            listener.onError(cardManager, ret, 0);
        }
    }

    /**
     * This is the synchronous form: it uses timeout 0 and no event listener, and returns the
     * detectCard result directly. The RF registers are restored here because no listener event
     * will do it.
     */
    @JavascriptInterface
    public int openPsamAndDetect() {
        LogUtil.si(getClass(), "openPsamAndDetect");// 标签打开SDK被调用的测试语句
        // removeCard also unregisters the event listener, so a search started earlier by an
        // asynchronous call no longer reaches its callback.
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 1);// 卡槽设置
        // As in the asynchronous form, this result is only logged and then replaced by the
        // detectCard result.
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        // Callers get only the detectCard code, so the open code is lost.
        return ret;
    }

    /**
     * Same sequence as openPsamAndDetect(int, OnDetectListener), with slot 2 and the label psam2.
     */
    @JavascriptInterface
    public void openPsam2AndDetect(int timeOut, final OnDetectListener detectCardListener) {
        LogUtil.si(getClass(), "openPsam2AndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = detectCardListener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);// 卡槽设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    /**
     * Synchronous slot 2 form; it differs from openPsamAndDetect() only in the slot number and the
     * label.
     */
    @JavascriptInterface
    public int openPsam2AndDetect() {
        LogUtil.si(getClass(), "openPsam2AndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);// 卡槽设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Slot 1 again, with icccard-baudrate 19 added to the open bundle only; the detect bundle
     * matches the plain slot 1 method.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 1);// 卡槽设置
        bundle.putInt("icccard-baudrate", 19);// 波特率设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    /**
     * Synchronous slot 1 form carrying the extra icccard-baudrate key in its open bundle; it
     * restores the RF registers before returning.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400");
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 1);// 卡槽设置
        bundle.putInt("icccard-baudrate", 19);// 波特率设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    /**
     * Slot 2 with the icccard-baudrate key; psam238400 is the label that later transmit log lines
     * will show.
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int timeOut, final OnDetectListener detectCardListener) {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = detectCardListener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);// 卡槽设置
        bundle.putInt("icccard-baudrate", 19);// 波特率设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    /**
     * Synchronous slot 2 form with the icccard-baudrate key, returning the detectCard code.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 2);// 卡槽设置
        bundle.putInt("icccard-baudrate", 19);// 波特率设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    // 以下是M1卡接口专区
    @JavascriptInterface
    public void openM1AndDetect(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openM1AndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // Module 11 is opened with an empty bundle. That same bundle object then gets
        // picccard-mode 0x6D and is passed to detectCard, so the search sees only that key.
        ret = cardManager.open(11, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openM1AndDetect() {
        LogUtil.si(getClass(), "openM1AndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        // This synchronous form passes null to open instead of an empty bundle, and its detect
        // bundle is never given to open.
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
     * Writes group 63 before the search. Restoring the registers afterwards covers only groups 61
     * and 62, so this write stays in effect.
     */
    @JavascriptInterface
    public void openM1DesfireAndDetect(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openM1AndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // Module 3 is opened here, while openM1AndDetect opens module 11, yet both set the label
        // M1. The group 63 write that follows comes after open and before detectCard, so it is in
        // place for the search.
        ret = cardManager.open(3, bundle);
        security.setRFRegister(63, 0, 8);// 设置RF寄存器MF卡读写设置
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        // The mode is given as the string "m", whereas openM1AndDetect passes the integer 0x6D
        // under the same key.
        bundle.putString("picccard-mode", "m"); // 只寻M卡
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openM1DesfireAndDetect() {
        LogUtil.si(getClass(), "openM1AndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        // Null open bundle here, as in openM1AndDetect().
        ret = cardManager.open(3, null);
        // This group 63 value is still set after the restore call below.
        security.setRFRegister(63, 0, 8);// 设置RF寄存器M1卡读写设置
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle.putString("picccard-mode", "m"); // 只寻M卡
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    // 以下是CPU卡接口专区
    @JavascriptInterface
    public void openCPUAndDetect(int timeOut, final OnDetectListener openCardListener) {
        LogUtil.si(getClass(), "openCPUAndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = openCardListener;
        Bundle bundle = new Bundle();
        // Slot 0 goes to open. The detect bundle gives the contactless mode as the string "a,b,m",
        // not the integer 0 that the PSAM methods use.
        bundle.putInt("icccard-slot", 0);// 卡槽设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putString("picccard-mode", "a,b,m"); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    // 以下是IC卡接口专区
    @JavascriptInterface
    public void openAllAndDetect(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openCPUAndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // Module 7 is opened without a slot key, and the detect bundle has no
        // icccard-reset-after-detect entry; otherwise this follows openCPUAndDetect and sets the
        // same cpu label.
        ret = cardManager.open(7, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putString("picccard-mode", "a,b,m"); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    /**
     * Unlike the other open methods, this one leaves nowCardString with its previous value.
     */
    @JavascriptInterface
    public int openCPUAndDetect() {
        LogUtil.si(getClass(), "openCPUAndDetect2");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 0);// 卡槽设置
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putString("picccard-mode", "a,b,m"); // 射频卡模式 ANY
        // The detect result is not logged here before the registers are restored and the result
        // returned.
        ret = cardManager.detectCard(bundle, 0);
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    // 以下是身份证接口专区
    @JavascriptInterface
    public void openIDCardAndDetect(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openIDCardAndDetect");// 标签打开SDK被调用的测试语句
        // Unlike the other asynchronous open methods, this one neither registers the SDK listener
        // nor stores the callback. The whole search runs inside this call, and cardDetectListener
        // is called directly, so the listener's RF register restore does not run.
        removeCard();
        int ret = -1;
        Bundle open = new Bundle();
        Bundle detect = new Bundle();
        detect.putInt("picccard-mode", 0x01);
        // Module 2 is opened with an empty bundle. On failure the caller gets -1, with the SDK
        // code appended to the message, and no register is written.
        ret = cardManager.open(2, open);
        if (ret != 0) {
            cardDetectListener.onError(-1, "读卡模块打开失败！" + ret);
            return;
        }
        // These type B and group 63 register writes are not restored by this method. setRFRegister
        // puts back only sub-register 0x27 of groups 0x3D and 0x3E.
        security.setRFRegister(62, 0x26, 0x80);// 设置TypeB RF寄存器
        security.setRFRegister(62, 0x27, 0x00);// 设置TypeB RF寄存器
        security.setRFRegister(63, 0x00, 0x0100);

        // One response buffer is reused for all three commands, so each log line shows only the
        // latest response.
        PosByteArray rep = new PosByteArray();
        String sn = "610400019E10620400019E106301026601096704000002006801356901206A0101";
        byte[] first = BCDHelper.stringToBcd(sn, sn.length());
        LogUtil.si(getClass(), "第一条指令为  " + BCDHelper.hex2DebugHexString(first, first.length));
        // Only a 0 from this first command starts the polling loop; any other code goes to the
        // final else branch and is reported as -1.
        ret = cardManager.PiccCardTransmitCmd(first, rep);
        LogUtil.si(getClass(), "第一条指令值" + ret);
        LogUtil.si(getClass(), "第一条指令返回长度 " + rep.len);
        LogUtil.si(getClass(), "第一条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
        if (ret == 0) {
            // The timeout is measured from after the first command succeeds. The second command is
            // re-sent with no delay until it returns 0 or timeOut passes.
            long BeginTime = System.currentTimeMillis();
            while (true) {
                sn = "6403050000";
                first = BCDHelper.stringToBcd(sn, sn.length());
                // A nonzero result from this second command is not reported; it only leads to the
                // timeout check and another attempt.
                ret = cardManager.PiccCardTransmitCmd(first, rep);
                LogUtil.si(getClass(), "第二条指令值" + ret);
                LogUtil.si(getClass(), "第二条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
                if (ret == 0) {
                    sn = "64091D0000000000080108";
                    first = BCDHelper.stringToBcd(sn, sn.length());
                    ret = cardManager.PiccCardTransmitCmd(first, rep);
                    LogUtil.si(getClass(), "第三条指令值" + ret);
                    LogUtil.si(getClass(), "第三条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
                    // If the third command fails, the search is reported as failed.
                    if (ret == 0) {
                        // Reports 2, the same value DetectIdCard returns on success.
                        cardDetectListener.onSuccess(2);
                    } else {
                        cardDetectListener.onError(-1, "身份证寻卡失败！" + ret);
                    }
                    return;
                } else {
                    // Checked only after a failed second command, so a search that succeeds on its
                    // first pass never reaches this test.
                    if (AppTools.isTimeout(BeginTime, timeOut)) {
                        LogUtil.si(getClass(), "searchCard brgin timeout:");
                        // -4 marks a timeout; every failed command in this method is reported with
                        // -1 instead.
                        cardDetectListener.onError(-4, "身份证寻卡超时！");
                        return;
                    }
                }
            }
        } else {
            cardDetectListener.onError(-1, "身份证寻卡失败！" + ret);
        }
    }

    /**
     * Sets up the module and sends only the first command. The caller must then call DetectIdCard,
     * repeating it as needed, to perform the search.
     */
    @JavascriptInterface
    public int openIDCardAndDetect() {
        LogUtil.si(getClass(), "openIDCardAndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle open = new Bundle();
        Bundle detect = new Bundle();
        detect.putInt("picccard-mode", 0x01);
        ret = cardManager.open(2, open);
        // A failed open returns -1 without the SDK code, and the register writes and the first
        // command are skipped.
        if (ret != 0) {
            return -1;
        }
        security.setRFRegister(62, 0x26, 0x80);// 设置TypeB RF寄存器
        security.setRFRegister(62, 0x27, 0x00);// 设置TypeB RF寄存器
        security.setRFRegister(63, 0x00, 0x0100);

        PosByteArray rep = new PosByteArray();
        String sn = "610400019E10620400019E106301026601096704000002006801356901206A0101";
        byte[] first = BCDHelper.stringToBcd(sn, sn.length());
        LogUtil.si(getClass(), "第一条指令为  " + BCDHelper.hex2DebugHexString(first, first.length));
        ret = cardManager.PiccCardTransmitCmd(first, rep);
        LogUtil.si(getClass(), "第一条指令值" + ret);
        LogUtil.si(getClass(), "第一条指令返回长度 " + rep.len);
        LogUtil.si(getClass(), "第一条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
        // The first command's raw SDK code is returned, whereas DetectIdCard maps its outcome to 2
        // or -1.
        return ret;
    }

    /**
     * Sends only the second and third commands of the sequence, so the module must already have
     * been set up by openIDCardAndDetect(). Returns 2 when both commands succeed and -1 otherwise;
     * the SDK's error code is not passed on.
     */
    @JavascriptInterface
    public int DetectIdCard() {
        LogUtil.si(getClass(), "DetectIdCard");// 标签打开SDK被调用的测试语句
        PosByteArray rep = new PosByteArray();
        String sn = "6403050000";
        byte[] first = BCDHelper.stringToBcd(sn, sn.length());
        // One attempt per call, with no retry or timeout; the second and third commands are the
        // same ones the asynchronous form sends inside its loop.
        int ret = cardManager.PiccCardTransmitCmd(first, rep);
        LogUtil.si(getClass(), "第二条指令值" + ret);
        LogUtil.si(getClass(), "第二条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
        if (ret == 0) {
            sn = "64091D0000000000080108";
            first = BCDHelper.stringToBcd(sn, sn.length());
            ret = cardManager.PiccCardTransmitCmd(first, rep);
            LogUtil.si(getClass(), "第三条指令值" + ret);
            LogUtil.si(getClass(), "第三条指令返回 " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
            if (ret == 0) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Returns the whole response buffer without trimming it to rep.len. Returns null when the
     * command fails.
     */
    public byte[] getIdCardUid() {
        // Not annotated as a JavaScript interface, so only Java code can call it. It sets nothing
        // up itself and sends a single command over the same PiccCardTransmitCmd channel as the ID
        // card search.
        int ret = -1;
        PosByteArray rep = new PosByteArray();
        String sn = "64050036000008";
        byte[] first = BCDHelper.stringToBcd(sn, sn.length());
        ret = cardManager.PiccCardTransmitCmd(first, rep);
        if (ret == 0) {
            return rep.buffer;
        }
        return null;
    }

    // 以下是MAG(复合卡)读卡接口专区
    @JavascriptInterface
    public void openM1_MagAndDetect(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openM1_MagAndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        bundle.putInt("magcard-fetch-data-type", 1); // 获取磁道 2,3
        // Module 6 is opened with magcard-fetch-data-type 1, and the search then uses
        // picccard-mode 0x6D, the same value the M1 methods pass.
        ret = cardManager.open(6, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    // 以下是MAG(复合卡)读卡接口专区
    @JavascriptInterface
    public int openM1_MagAndDetect() {
        LogUtil.si(getClass(), "openM1_MagAndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("magcard-fetch-data-type", 1); // 获取磁道 2,3
        ret = cardManager.open(6, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("picccard-mode", 0x6D);
        // Same bundles as the asynchronous form, but with timeout 0, no event listener and a
        // register restore before returning.
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    // 以下是不关闭其他卡片的寻卡接口专区
    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openPsamAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        // removeCard is skipped, so the module left by an earlier open stays open, and only the
        // listener and callback are set before detectCard. The four PSAM methods of this family
        // send identical detect bundles and differ only in their log text and nowCardString label.
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam1";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        // No module is opened and removeCard is not called, so a listener registered by an earlier
        // asynchronous call stays registered during this search.
        LogUtil.si(getClass(), "openPsamAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int timeOut, final OnDetectListener detectCardListener) {
        // Identical to openPsamAndDetectNotCloseOtherCard apart from the psam2 label.
        LogUtil.si(getClass(), "openPsam2AndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = detectCardListener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsam2AndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int timeOut, final OnDetectListener cardDetectListener) {
        // The bundle here has no icccard-baudrate key; it matches the other PSAM methods of this
        // family, and only the psam138400 label differs.
        LogUtil.si(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int timeOut, final OnDetectListener detectCardListener) {
        // Same bundle again; only the psam238400 label sets it apart.
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = detectCardListener;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        LogUtil.si(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openM1AndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // This is the only method in the "not close" family that opens a module, without closing
        // what was open before.
        ret = cardManager.open(3, bundle);
        // The result of this open is neither checked nor logged; ret is replaced by the detectCard
        // result.
        bundle = new Bundle();
        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openM1AndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0x6D);
        // This synchronous form adds icccard-reset-after-detect 0, which its asynchronous sibling
        // does not send, and it opens no module.
        bundle.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openIccAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // Only the reset key is sent, with no picccard-mode, while
        // openPiccAndDetectNotCloseOtherCard sends only picccard-mode 0; both set the cpu label.
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openIccAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openPiccAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openPiccAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openM1_MagAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // Same mode 0x6D as openM1_MagAndDetect, but module 6 is not opened first, so the search
        // uses whatever is already open.
        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }

    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        LogUtil.si(getClass(), "openM1_MagAndDetectNotCloseOtherCard");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("picccard-mode", 0x6D);
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
        return ret;
    }

    // 以下是寻卡类型选择专区
    @JavascriptInterface
    public boolean selectMag() {
        LogUtil.si(getClass(), "selectMag");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        // No open or detect happens in the select methods. switchCard gets code 4 here, 3 in
        // selectPicc, 0 in selectCpu, 1 in the PSAM selects and 2 in the PSAM2 selects. The label
        // changes only when the switch returns 0, so a failed switch keeps the earlier label.
        ret = cardManager.switchCard(4, bundle);
        if (ret != 0) {
            return false;
        }
        nowCardString = "mag";
        return true;
    }

    @JavascriptInterface
    public boolean selectPicc() {
        LogUtil.si(getClass(), "selectPicc");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(3, bundle);
        if (ret != 0) {
            return false;
        }
        // cpupicc is set only here; none of the open methods uses this label.
        nowCardString = "cpupicc";
        return true;
    }

    @JavascriptInterface
    public boolean selectCpu() {
        LogUtil.si(getClass(), "selectCpu");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(0, bundle);
        if (ret != 0) {
            return false;
        }
        nowCardString = "cpu";
        return true;
    }

    @JavascriptInterface
    public boolean selectPsam() {
        LogUtil.si(getClass(), "selectPsam");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(1, bundle);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam1";
        return true;
    }

    @JavascriptInterface
    public boolean selectPsamBy38400() {
        LogUtil.si(getClass(), "selectPsamBy38400");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        // The icccard-baudrate key goes to switchCard here, so the same switch code 1 as in
        // selectPsam leads to a different label, psam138400.
        bundle.putInt("icccard-baudrate", 19);// 波特率设置
        ret = cardManager.switchCard(1, bundle);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam138400";
        return true;
    }

    @JavascriptInterface
    public boolean selectPsam2() {
        LogUtil.si(getClass(), "selectPsam2");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        ret = cardManager.switchCard(2, bundle);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam2";
        return true;
    }

    @JavascriptInterface
    public boolean selectPsam2By38400() {
        LogUtil.si(getClass(), "selectPsam2By38400");// 标签打开SDK被调用的测试语句
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-baudrate", 19);// 波特率设置
        ret = cardManager.switchCard(2, bundle);
        if (ret != 0) {
            return false;
        }
        nowCardString = "psam238400";
        return true;
    }

    // 以下是Apdu指令下发专区
    @JavascriptInterface
    public void transmitApduToCard(byte[] apdu, final OnApduCmdListener apduCmdListener) {
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        // The whole array is sent, since apdu.length is passed as the length. A null apdu throws
        // NullPointerException before the SDK is called.
        int ret = cardManager.transmitApduToCard(apdu, apdu.length, rep, sw);
        LogUtil.si(getClass(), "transmitApduToCard = " + ret);
        if (ret==0){
            // The listener runs before this method returns. rep is passed as the SDK filled it,
            // while only the raw buffer of sw is given.
            apduCmdListener.onSuccess(rep, sw.buffer);
        }else {
            apduCmdListener.onError();
        }
    }

    /**
     * Returns null when the transmit fails, so callers must check for null before reading the
     * result.
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(byte[] apdu) {
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        ApduResult result = null;
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.transmitApduToCard(apdu, apdu.length, rep, sw);
        LogUtil.si(getClass(), "transmitApduToCard = " + ret);

        if (ret == 0) {
            // Wraps both the response and the status objects; on any nonzero code the result stays
            // null.
            result = new ApduResult(rep, sw);
        }

        return result;
    }

    /**
     * Builds the four-byte command 80 CA P1 P2, where P1 and P2 are the high and low bytes of tag.
     * For example, tag 0x9F36 gives 80 CA 9F 36, and a one-byte tag 0x50 gives 80 CA 00 50.
     * Returns null when the transmit fails.
     */
    public byte[] EmvGetData(int tag) {
        byte[] cmdbuf = new byte[4];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        // Only bits 8 to 15 survive the byte cast, so a tag above 0xFFFF loses its upper bits:
        // 0x1DF01 gives 80 CA DF 01.
        cmdbuf[2] = (byte) (tag >> 8);
        cmdbuf[3] = (byte) (tag);
        LogUtil.se(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
        ApduResult apduResult = transmitApduToCard(cmdbuf);
        // A reply of two bytes or fewer returns null, the same as a failed transmit, so callers
        // cannot tell those two cases apart.
        if (apduResult != null && apduResult.getRep().len > 2) {
            LogUtil.se(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            // The response is taken to start with two tag bytes, followed by the length and then
            // the value. For example, 9F 36 02 00 05 yields {0x00, 0x05}. A length byte 0x81 or
            // 0x82 says that one or two length bytes follow it. A reply with no length gives null.
            int off = 3;
            int len = apduResult.getRep().buffer[2] & 0xFF;
            // A first length byte of exactly 0x80 is not above 0x80, so it is read as a length of
            // 128. For 0x81 0x90, count is 1 and len becomes 0x90, so 144 bytes are copied from
            // offset 4.
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                while (count-- > 0)
                    len = (len << 8) | (apduResult.getRep().buffer[off++] & 0xFF);
            }
            byte[] tagbytes = new byte[len];
            // len comes from the reply and is not compared with rep.len or the buffer size; a
            // buffer shorter than off + len makes System.arraycopy throw
            // IndexOutOfBoundsException, which this method does not catch.
            System.arraycopy(apduResult.getRep().buffer, off, tagbytes, 0, len);
            return tagbytes;
        }
        return null;
    }



    // 以下是卡片信息专区

    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> cardinfo) {
        // The SDK fills the caller's list, and its code is returned unchanged.
        return cardManager.getCardInfoList(cardinfo);
    }

    @JavascriptInterface
    public int getCardInfo(int cardtype, PosCardInfo cardInfo) {
        // The SDK fills cardInfo for the given card type and its code is returned as is.
        return cardManager.getCardInfo(cardtype, cardInfo);
    }

    // 以下是二代证接口专区
    @JavascriptInterface
    public int getIdCardInfo(PosByteArray cardinfo) {
        // ID card information is written into the caller's cardinfo buffer; the SDK code is
        // returned unchanged.
        return cardManager.SidCardGetSidInfo(cardinfo);
    }

    /**
     * The listener receives null for the status argument, because this channel returns only a
     * response.
     */
    @JavascriptInterface
    public void transmitApduToIdCard(byte[] apdu, final OnApduCmdListener apduCmdListener) {
        PosByteArray rep = new PosByteArray();

        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        // SidCardTransmitCmd is a separate channel from transmitApduToCard and from the
        // PiccCardTransmitCmd calls made by the ID card search methods.
        int ret = cardManager.SidCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToIdCard = " + ret);
        if (ret==0){
            apduCmdListener.onSuccess(rep, null);
        }else {
            apduCmdListener.onError();
        }
    }

    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(byte[] apdu) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.SidCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToIdCard = " + ret);

        if (ret == 0) {
            // The response is returned only on 0; any other code gives null, and the code itself
            // is not passed back.
            return rep;
        }

        return null;
    }

    /**
     * The four M1 block methods forward their arguments to the SDK unchanged and return its code;
     * none of them checks that an M1 search has run.
     */
    @JavascriptInterface
    public int M1CardKeyAuth(int keyType, int blkNo, byte[] keyBuf, byte[] serialNum) {
        // M卡密钥验证
        return cardManager.M1CardKeyAuth(keyType, blkNo, keyBuf, serialNum);
    }

    @JavascriptInterface
    public int M1CardReadBlock(int blockNo, PosByteArray result) {
        // The block content is written by the SDK into the caller's result object.
        return cardManager.M1CardReadBlock(blockNo, result);
    }

    @JavascriptInterface
    public int M1CardWriteBlock(int blockNo, byte[] buff) {
        return cardManager.M1CardWriteBlock(blockNo, buff);
    }

    @JavascriptInterface
    public int M1CardOperateBlock(int type, int blkNo, int money, int updateBlkno) {
        // All four integers go to the SDK unchanged, and the caller interprets the returned code.
        return cardManager.M1CardOperateBlock(type, blkNo, money, updateBlkno);
    }

    // ISO15693判卡接口专区
    @JavascriptInterface
    public void openVicc(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openVicc");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // Unlike the other asynchronous open methods, no detectCard follows this open: the result
        // is only logged, and the stored callback is never called by this method.
        ret = cardManager.open(2, bundle);
        LogUtil.si(getClass(), "open VICC " + ret);
        nowCardString = "Iso15693";
    }

    /**
     * Runs synchronously. The listener is called before this method returns.
     */
    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int mode, byte[] reqest, final OnViccTransmitListener ViccListener) {
        PosByteArray rspBuf = new PosByteArray();
        // mode and request go to the SDK unchanged; rspBuf reaches the listener only when the code
        // is 0.
        int ret = cardManager.ViccCardTransmitCmd(mode, reqest, rspBuf);
        LogUtil.si(getClass(), "DetectISO15963CardAndTransmit = " + ret);
        if (ret == 0) {
            ViccListener.onSuccess(rspBuf);
        } else {
            ViccListener.onError();
        }
    }

    // 以下是存储卡接口专区
    @JavascriptInterface
    public void openMemoryAndDetect(int timeOut, final OnDetectListener cardDetectListener) {
        LogUtil.si(getClass(), "openMemoryAndDetect");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardDetectListener;
        Bundle bundle = new Bundle();
        // Module 8 is opened and then searched with an empty detect bundle; the Memory label is
        // set whatever the result.
        ret = cardManager.open(8, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        Bundle detect = new Bundle();
        ret = cardManager.detectCard(detect, timeOut);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "Memory";
        if (ret != 0) {
            listener.onError(cardManager, ret, 0);
        }
    }


    /**
     * The listener receives null for the status argument, as it does for the ID card channel.
     */
    @JavascriptInterface
    public void transmitApduToMemoryCard(byte[] apdu, final OnApduCmdListener apduCmdListener) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        // Same listener contract as transmitApduToIdCard, but through MemoryCardTransmitCmd.
        int ret = cardManager.MemoryCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToMemoryCard = " + ret);
        if (ret==0){
            apduCmdListener.onSuccess(rep, null);
        }else {
            apduCmdListener.onError();
        }
    }

    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(byte[] apdu) {
        PosByteArray rep = new PosByteArray();
        LogUtil.si(getClass(), ">>>>  apdu with " + nowCardString);
        int ret = cardManager.MemoryCardTransmitCmd(apdu, rep);
        LogUtil.si(getClass(), "transmitApduToMemoryCard = " + ret);

        if (ret == 0) {
            // The response is returned only on 0; otherwise null, with the SDK code only logged.
            return rep;
        }

        return null;
    }


    // 4442卡指令以TLV格式组包
    @JavascriptInterface
    public boolean VerifyMemory4442(byte[] code) throws Exception {
        LogUtil.si(getClass(), "VerifyMemory4442 :" + BCDHelper.hex2DebugHexString(code, code.length));
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;
        // The request is built in a 1024-byte scratch buffer. Each TLVAppend writes at the given
        // offset and returns the next one, so entries appear in call order: card type, command,
        // then the code.
        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};// 4442
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_VERIFY};// 验证密码
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        byte[] data = new byte[code.length];
        System.arraycopy(code, 0, data, 0, code.length);
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERDATATAG, data, 0, collection, offset, data.length);
        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));
        // Only the first offset bytes are copied into the request, so the unused part of the
        // scratch buffer is not sent.
        request = new byte[offset];
        System.arraycopy(collection, 0, request, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);
        // Only the SDK code decides the result; the response in rep is not examined.
        if (ret == 0) {
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public boolean updateMemory4442(byte[] code) {
        LogUtil.si(getClass(), "updateMemory4442 :" + BCDHelper.hex2DebugHexString(code, code.length));
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;
        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};// 4442
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        // The request matches VerifyMemory4442 except for the command byte, which is CMD_UPDATE
        // here.
        byte[] cmdtype = {GlobalDef.CMD_UPDATE};// 修改密码
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        byte[] data = new byte[code.length];
        System.arraycopy(code, 0, data, 0, code.length);
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERDATATAG, data, 0, collection, offset, data.length);
        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));

        request = new byte[offset];// offset为指令的总长度
        System.arraycopy(collection, 0, request, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            return true;
        }

        return false;
    }

    @JavascriptInterface
    public byte[] readMemory4442(int readoffset, int len, int area) {
        LogUtil.si(getClass(), "readMemory4442  readoffset:" + readoffset + " len:" + len + " area:" + area);
        // Length, offset and area are each packed into a single byte. Lengths of 256 or more are
        // rejected because (byte) 256 would become 0. Offsets are not checked, so 300 would be
        // sent as 44. Negative lengths are not rejected.
        if(len>=256){
            LogUtil.si(getClass(), "readMemory4442出错，读取数据长度不能超过256字节");
            return null;
        }
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;
        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};// 4442
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_READ};// 读数据
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);

        // Read requests carry card type, command, area, address and length, in that order.
        byte[] areatype = {(byte) area};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDAREATAG, areatype, 0, collection, offset, 1);
        byte[] address = {(byte) readoffset};
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERADDRESSTAG, address, 0, collection, offset, 1);
        byte[] operlen = {(byte) len};
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERADDRESSLENTAG, operlen, 0, collection, offset, 1);
        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));

        request = new byte[offset];// offset为指令的总长度
        System.arraycopy(collection, 0, request, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            // The buffer is returned as the SDK left it, and rep.len is not passed back, so the
            // caller has to rely on the length it asked for.
            return rep.buffer;
        }
        return null;
    }

    @JavascriptInterface
    public boolean writeMemory4442(int writeoffset, byte[] writedata, int area) {
        LogUtil.si(getClass(), "writeMemory4442  writeoffset:" + writeoffset + " area:" + area + " writedata:" + BCDHelper.hex2DebugHexString(writedata, writedata.length));
        // The data length is limited to 255 bytes here. The offset and area are still truncated to
        // one byte each.
        if(writedata.length>=256){
            LogUtil.si(getClass(), "readMemory4442出错，写数据长度不能超过256字节");
            return false;
        }
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;
        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};// 4442
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_WRITE};// 写数据
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        // Write requests have no separate length entry: after area and address, TLVAppend is given
        // data.length for the data entry itself.
        byte[] areatype = {(byte) area};
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDAREATAG, areatype, 0, collection, offset, 1);
        byte[] address = {(byte) writeoffset};
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERADDRESSTAG, address, 0, collection, offset, 1);
        byte[] data = new byte[writedata.length];
        System.arraycopy(writedata, 0, data, 0, writedata.length);
        offset = AppUtil.TLVAppend((short) GlobalDef.OPERDATATAG, data, 0, collection, offset, data.length);
        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));

        request = new byte[offset];// offset为指令的总长度
        System.arraycopy(collection, 0, request, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            return true;
        }

        return false;
    }

    @JavascriptInterface
    public int pacMemory4442() {
        LogUtil.si(getClass(), "pacMemory4442:");
        PosByteArray rep = new PosByteArray();
        int offset = 0;
        byte[] request = null;
        byte[] collection = new byte[1024];
        byte[] cardtype = {GlobalDef.CARDTYPESLE4442};// 4442
        // PAC requests carry only the card type and command entries, with no data.
        offset = AppUtil.TLVAppend((short) GlobalDef.CARDTYPETAG, cardtype, 0, collection, offset, 1);
        byte[] cmdtype = {GlobalDef.CMD_PAC};// 验证PAC密码
        offset = AppUtil.TLVAppend((short) GlobalDef.CMDTYPETAG, cmdtype, 0, collection, offset, 1);
        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(collection, offset));

        request = new byte[offset];// offset为指令的总长度
        System.arraycopy(collection, 0, request, 0, offset);
        int ret = cardManager.MemoryCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "MemoryCardTransmitCmd = " + ret);
        if (ret == 0) {
            // Returns the first response byte as a signed value. A byte of 0xFF therefore returns
            // -1, which cannot be told apart from a transmit failure.
            return (int) rep.buffer[0];
        }
        return -1;
    }

    /**
     * Sends a fixed five-byte command through the ID card channel. Returns null if that fails.
     */
    @JavascriptInterface
    private PosByteArray setApduTime() {
        LogUtil.si(getClass(), "setApduTime:");
        PosByteArray rep = new PosByteArray();
        byte[] cmd = { 0x67, 0x03, 0x1F, (byte) 0xFE, 0x00 };
        byte[] request = cmd;
        LogUtil.si(getClass(), ">>>>  cmd " + BCDHelper.hex2DebugHexString(request, request.length));
        int ret = cardManager.SidCardTransmitCmd(request, rep);
        LogUtil.si(getClass(), "SidCardTransmitCmd = " + ret);

        // The response is returned only on 0; otherwise null, with the code only logged.
        if (ret == 0) {
            return rep;
        }

        return null;
    }

    @JavascriptInterface
    public int resetCard() {
        // Pass-through that returns the SDK's reset code.
        return cardManager.resetCard();
    }

    // 提供给接口使用的基本接口
    @JavascriptInterface // 卡片去关闭接口
    public int removeCard() {
        // The listener is unregistered before close, so it receives no further events for the
        // session being closed; callbacklistener keeps its value. The close code is returned, but
        // the open methods that call this ignore it.
        cardManager.unregisterListener(listener);
        return cardManager.close();
    }

    /**
     * Closes any open card before testing the slot, so calling this ends the current session. Any
     * detectCard result of 1 or more counts as a card present.
     */
    @JavascriptInterface // 判断卡片是否插入插座卡槽
    public boolean isCardInster() {
        LogUtil.si(getClass(), "isCardInster");// 标签打开SDK被调用的测试语句
        removeCard();
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-slot", 0);// 卡槽设置
        // Uses the same open and detect bundles as openCPUAndDetect(), except that picccard-mode
        // is 0 instead of "a,b,m".
        ret = cardManager.open(3, bundle);
        LogUtil.si(getClass(), "open卡片监听 " + ret);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0); // detect是后复位卡片
        bundle.putInt("picccard-mode", 0); // 射频卡模式 ANY
        ret = cardManager.detectCard(bundle, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);
        nowCardString = "cpu";
        // For example ret 0 or any negative code gives false and ret 2 gives true; the answer is
        // also stored in the field before returning.
        if (ret >= 1) {
            isCardInster = true;
        } else {
            isCardInster = false;
        }
        return isCardInster;
    }





    // 以下是通用的API接口专区
    @JavascriptInterface
    public void setRFRegister(int regA, int regB) {
        // 61 and 62 are 0x3D and 0x3E, and 39 is 0x27, the same places the constructor read, so
        // setRFRegister(0xF8, 0xF8) writes 248 to sub-register 39 of both groups.
        security.setRFRegister(61, 39, regA);
        security.setRFRegister(62, 39, regB);
    }

    @JavascriptInterface    // 读卡器参数设定
    public void setParams(PosCardManager.Parameters params) {
        // Accepts any Parameters object; the constructor follows the same getParameters, change,
        // setParameters sequence to enable detection optimisation.
        cardManager.setParameters(params);
    }

    @JavascriptInterface    // 读卡器参数获取
    public PosCardManager.Parameters getParams() {
        return cardManager.getParameters();
    }

    // 以下是SDK自带的监听专区
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {

        // Restores the RF registers before anything else, because many open methods change them
        // for the search. Unregistering here means each detectCard produces at most one callback.
        // callbacklistener is the listener stored by the most recent open call, so an earlier
        // caller whose listener was replaced is never told.
        public void onCardDetected(PosCardManager manager, int cardType) {
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onCardDetected =  " + cardType);
            cardManager.unregisterListener(listener);
            LogUtil.si(getClass(), "返回寻卡结果");
            callbacklistener.onSuccess(cardType);
        }

        public void onError(PosCardManager manager, int error, int extra) {
            setRFRegister(DefaultRfRegisterA, DefaultRfRegisterB);
            LogUtil.si(getClass(), "onError =  " + error + " " + extra);
            cardManager.unregisterListener(listener);
            // Error code 1 is reported as a timeout. Every other code is reported as a general
            // search error, with the code passed through unchanged.
            if (error == 1) {// 超时
                // getLanguageString chooses between the Chinese and English text, while the code
                // passed to the caller is the SDK's error value unchanged.
                callbacklistener.onError(error, LanguageUtils.getInstanse().getLanguageString("寻卡超时", "Find card timeout"));
            } else {
                callbacklistener.onError(error, LanguageUtils.getInstanse().getLanguageString("寻卡出错", "Find card error"));
            }
        }

        // Info events are only logged. The listener stays registered, and the caller's callback is
        // not invoked.
        public void onInfo(PosCardManager manager, int info, int extra) {
            LogUtil.si(getClass(), "onInfo =  " + info + " " + extra);
        }
    };
}
