/*
 * Wraps the platform card manager in one lazily created shared instance that opens card slots,
 * switches the active interface, detects cards, powers a card up, reads card info and exchanges
 * APDUs. A caller usually opens slots first, may switch interface, then detects a card and sends
 * APDUs, and closeAll closes the manager. Asynchronous detection stores the caller's
 * OnDetectListener in a single field and registers the inner event listener, which unregisters
 * itself on the first error or detection and then forwards the result, so only the most recent
 * caller is told. Synchronous variants pass a timeout of 0 and return the manager's code as is.
 */
package com.tormerix.services;

import android.os.Bundle;

import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

public class CardService {

    /**
     * Set by the first getInstance call and returned unchanged on every later call.
     */
    private static CardService instance = null;
    /**
     * 定义一个Card管理对象
     */
    private PosCardManager cardManager;
    /**
     * Receiver for the current asynchronous detection; each async detect call overwrites it, and
     * it stays null until the first one.
     */
    private OnDetectListener callbacklistener;

    private CardService() {
        cardManager = PosCardManager.getDefault();
        callbacklistener = null;
    }

    public static CardService getInstance() {
        if (instance == null) {
            instance = new CardService();
        }
        return instance;
    }

    /**
     * 打开M1卡、CPU卡、SAM卡
     */
    public void openAll() {
        LogUtil.si(getClass(), "openAll");
        Bundle param = new Bundle();
        // openPsam passes the same slot and baudrate values, and selectPsam reuses the same
        // baudrate.
        param.putInt("icccard-slot", 1);
        param.putInt("icccard-baudrate", 19);
        cardManager.open(7, param);
    }

    /**
     * 打开SAM卡
     */
    public void openPsam() {
        LogUtil.si(getClass(), "openPsam");
        Bundle param = new Bundle();
        param.putInt("icccard-slot", 1);
        param.putInt("icccard-baudrate", 19);
        cardManager.open(1, param);
    }

    /**
     * 打开CPU卡
     */
    public void openCpu() {
        LogUtil.si(getClass(), "openCpu");
        Bundle param = new Bundle();
        // An empty Bundle is passed, so unlike openAll and openPsam no slot or baudrate key is
        // supplied.
        cardManager.open(2, param);

    }

    /**
     * 打开M1卡
     */
    public void openM1() {
        LogUtil.si(getClass(), "openM1");
        Bundle param = new Bundle();
        cardManager.open(2, param);

    }

    /**
     * 上电卡片
     */
    public int resetCard() {
        LogUtil.si(getClass(), "resetCard");
        int ret = -1;
        // The manager's code is returned unchanged, with no mapping to success or failure.
        ret = cardManager.resetCard();
        LogUtil.si(getClass(), "ret = " + ret);
        return ret;
    }

    /**
     * 获取卡片信息
     */
    public int getCardInfo(int cardtype, PosCardInfo info) {
        LogUtil.si(getClass(), "getCardInfo [cardtype]" + cardtype);
        int ret = -1;
        // info is filled in by the manager and must not be null, because its toString is logged
        // right after the call.
        ret = cardManager.getCardInfo(cardtype, info);
        LogUtil.si(getClass(), "getCardInfo [ret]" + ret);
        LogUtil.si(getClass(), "getCardInfo [cardInfo]" + info.toString());
        return ret;
    }

    /**
     * 关闭所有卡槽
     */
    public void closeAll() {
        LogUtil.si(getClass(), "closeAll");
        cardManager.close();
    }

    /**
     * 选择感应接口
     */
    public boolean selectPicc() {
        LogUtil.si(getClass(), "selectPicc");
        int ret = -1;
        Bundle param = new Bundle();
        // Only a result of 0 counts as success; any other code becomes false and the code itself
        // is dropped.
        ret = cardManager.switchCard(3, param);
        if (ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * 选择SAM接口
     */
    public boolean selectPsam() {
        LogUtil.si(getClass(), "selectPsam");
        int ret = -1;
        Bundle param = new Bundle();
        param.putInt("icccard-baudrate", 19);
        // Same as selectPicc but with the baudrate key set and interface 1 instead of 3.
        ret = cardManager.switchCard(1, param);
        if (ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * 检测SAM卡
     */
    public void detectPsam(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "detectPsam");
        this.callbacklistener = listener;
        // The event listener is registered before detectCard starts, so the detection result has a
        // receiver when the manager reports it.
        cardManager.registerListener(this.listener);
        Bundle param = new Bundle();
        param.putInt("icccard-reset-after-detect", 0);
        cardManager.detectCard(param, timeout);
    }

    /**
     * 检测SAM卡(同步)
     */
    public int detectPsam() {
        LogUtil.si(getClass(), "detectPsam syn");
        Bundle param = new Bundle();
        param.putInt("icccard-reset-after-detect", 0);
        // A timeout of 0 is passed and no listener is registered, so the result comes only from
        // the return value.
        int ret = cardManager.detectCard(param, 0);
        LogUtil.si(getClass(), "detectPsam syn ret =" + ret);
        return ret;

    }

    /**
     * 检测CPU卡
     */
    public void detectCPU(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "detectCPU");
        this.callbacklistener = listener;
        cardManager.registerListener(this.listener);
        Bundle param = new Bundle();
        param.putInt("icccard-reset-after-detect", 0);
        // The asynchronous CPU detect passes mode "a,b", while the synchronous variant below
        // passes "0,1,a,b".
        param.putString("picccard-mode", "a,b");
        cardManager.detectCard(param, timeout);

    }

    /**
     * 检测CPU卡(同步)
     */
    public int detectCPU() {
        LogUtil.si(getClass(), "detectCPU syn");
        Bundle param = new Bundle();
        param.putInt("icccard-reset-after-detect", 0);
        param.putString("picccard-mode", "0,1,a,b");
        int ret = cardManager.detectCard(param, 0);
        LogUtil.si(getClass(), "detectCPU syn ret =" + ret);
        return ret;

    }

    /**
     * 检测M1卡
     */
    public void detectM1(int timeout, OnDetectListener listener) {
        LogUtil.si(getClass(), "detectM1");
        this.callbacklistener = listener;
        cardManager.registerListener(this.listener);
        Bundle param = new Bundle();
        // M1 detection sets only the contactless mode "m" and, unlike the other detect calls, no
        // reset-after-detect key.
        param.putString("picccard-mode", "m");
        cardManager.detectCard(param, timeout);

    }

    /**
     * 检测M1卡(同步)
     */
    public int detectM1() {
        LogUtil.si(getClass(), "detectM1 syn");
        Bundle param = new Bundle();
        param.putString("picccard-mode", "m");
        int ret = cardManager.detectCard(param, 0);
        LogUtil.si(getClass(), "detectM1 syn ret =" + ret);
        return ret;

    }

    /**
     * 向卡片发送APDU指令
     */
    public void transmitApduToCard(byte cmd[], OnApduCmdListener apduCmdListener) {
        LogUtil.si(getClass(), "transmitApduToCard");
        int ret = -1;
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        // cmd must not be null since its length is read here; rep and sw are filled in by the
        // manager.
        ret = cardManager.transmitApduToCard(cmd, cmd.length, rep, sw);
        LogUtil.si(getClass(), "transmitApduToCard = " + ret);
        if (ret == 0) {
            if (sw.len > 0) {
                LogUtil.si(getClass(), "sw = " + BCDHelper.bcdToString(sw.buffer, 0, sw.len));
            }
            if (rep.len > 0) {
                LogUtil.si(getClass(), "rep = " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));

            }
            // rep is handed over with its len, but sw is passed as its raw buffer, so the callee
            // gets no status length.
            apduCmdListener.onSuccess(rep, sw.buffer);
        } else {
            // Any non-zero result reaches the caller with no code; apduCmdListener must not be
            // null on either path.
            apduCmdListener.onError();
        }
    }

    public boolean isCardInsert() {
        Bundle param = new Bundle();
        // Every mode is requested with a timeout of 0; any result of 1 or more counts as present,
        // so 2 gives true while 0 and -1 give false.
        param.putString("picccard-mode", "0,1,a,b,m");
        int ret = cardManager.detectCard(param, 0);
        LogUtil.si(getClass(), "detectCard卡片监听 " + ret);

        if (ret >= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One listener object shared by all asynchronous detect calls; it reads callbacklistener at
     * report time, so it notifies whoever called last.
     */
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {

        @Override
        public void onInfo(PosCardManager manager, int info, int extra) {
            // Info events are only logged; the listener stays registered and the caller is not
            // notified.
            LogUtil.si(getClass(), "onInfo =  " + info + " " + extra);

        }

        @Override
        public void onError(PosCardManager manager, int error, int extra) {
            LogUtil.si(getClass(), "onError =  " + error + " " + extra);
            // Unregistering first keeps later manager events from reaching a detection that has
            // already ended.
            cardManager.unregisterListener(listener);
            // Error code 1 gets its own message and all other codes share one. error is passed
            // through as the code.
            if (error == 1) {
                callbacklistener.onError(error, "\u0470\ufffd\ufffd\ufffd\ufffd\u02b1");
            } else {
                callbacklistener.onError(error, "\u0470\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

            }

        }

        @Override
        public void onCardDetected(PosCardManager manager, int cardType) {
            LogUtil.si(getClass(), "onCardDetected =  " + cardType);
            // Same order as onError: unregister, then pass the detected card type to the stored
            // callback.
            cardManager.unregisterListener(listener);
            callbacklistener.onSuccess(cardType);

        }
    };

}
