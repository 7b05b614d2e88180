/*
 * Wraps the POS SDK card manager as a JavaScript-callable service that opens a reader mode,
 * detects a card and then exchanges commands with it: APDUs for contact, contactless and PSAM
 * cards, block operations for M1 cards, and raw command frames for ID, ISO 15693 and 4442 memory
 * cards. Most card types come in two forms. A callback form registers the shared
 * PosCardManager.EventListener, stores the caller's OnDetectListener and detects with the caller's
 * timeout. A return-code form detects with timeout 0 and returns the SDK code. The constructor
 * reads the device's RF register defaults, which setRFRegister writes back after return-code
 * detections and inside both listener callbacks. Open methods first call removeCard to unregister
 * and close, while the NotCloseOtherCard variants detect on whatever is already open, and only one
 * pending detection callback is held at a time.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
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

public class CardBinder extends BaseService {


    /**
     * Label of the card type picked by the latest open or select method. It is read only by the
     * log lines in the transmit methods, and nothing branches on it. It starts empty, so a
     * transmit made before any open logs an empty label.
     */
    private String nowCardString = "";

    /**
     * Every reader operation in the class goes through this manager. Field initializers run before
     * the constructor body, so it is already set when the constructor reads parameters from it.
     */
    private PosCardManager cardManager = PosCardManager.getDefault();
    /**
     * Used only for RF register reads and writes: the read happens once in the constructor, and
     * writes happen in setRFRegister and the Desfire and ID-card paths.
     */
    private PosAccessoryManager security = PosAccessoryManager.getDefault();

    /**
     * Receives the outcome that the EventListener forwards. Each callback-form call overwrites it,
     * and the listener invokes it with no null check, so every method that registers the listener
     * assigns this field right after registering.
     */
    private OnDetectListener callbacklistener = null;

    /**
     * Written only by isCardInster(), which also returns it, so it holds the result of the last
     * such check.
     */
    private boolean isCardInster = false;//卡片是否插入的标志

    /**
     * Fallback of 0xf8 that is kept when the device report is unavailable or has no matching
     * entry. Otherwise the constructor replaces it with the value paired with address 0x27 inside
     * tag 0x3d.
     */
    private int DefaultRfRegisterA = 0xf8;//默认的寄存器A
    /**
     * Same fallback as register A, replaced by the value paired with address 0x27 inside tag 0x3e.
     */
    private int DefaultRfRegisterB = 0xf8;//默认的寄存器B

    /**
     * Runs two independent setup steps, each in its own try block: it loads the RF defaults, then
     * turns on the detect optimization where the installed SDK offers it. Neither step lets an
     * exception out of the constructor, so a failure in the first does not skip the second.
     */
    public  CardBinder(@NonNull Context context){
        androidContext = context;
        try {
            int ret = -1;
            PosByteArray genRsp = new PosByteArray();
            // Passes null as the request and receives the device's register report in genRsp. Only
            // a return value of 0 leads to parsing.
            ret = security.getRFRegister( null,genRsp);
            LogUtil.si(getClass(),"ret = " + ret);
            if (null != genRsp){
                LogUtil.si(getClass(), "genRsp = " +  BCDHelper.hex2DebugHexString(genRsp.buffer,genRsp.len));
            }
            // Parses only when the call succeeded and actually filled a buffer. Otherwise both
            // defaults stay at 0xf8.
            if (ret == 0 && null != genRsp.buffer){
                int    type = 0;
                byte[] data = null;

                // Two-level TLV walk: each outer object's value is itself a TLV list. The inner
                // objects tagged 0x3d or 0x3e carry flat address/value byte pairs.
                PosTlv posTlv = new PosTlv(genRsp.buffer);
                while (posTlv.isValidObject()){
                    PosTlv addrTlv = new PosTlv(posTlv.getData());
                    while (addrTlv.isValidObject()) {
                        type = addrTlv.getTag();
                        // Inner objects with any other tag are skipped, but they still reach
                        // nextObject below, so the walk moves past them.
                        if (type == 0x3d || type == 0x3e) {
                            data = addrTlv.getData();
                            switch (type) {
                                case 0x3d:
                                    // Reads data as [address, value] pairs. For example, data
                                    // {0x26,0x80,0x27,0x10} skips the pair at i=0 and sets
                                    // register A to 0x10 (16) at i=2. If address 0x27 appears
                                    // twice, the later value wins.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xff) == 0x27) {
                                            // Masking with 0xff keeps the value unsigned, so a
                                            // byte 0x90 becomes 144 rather than -112.
                                            DefaultRfRegisterA = data[i+1] & 0xff;
                                            LogUtil.si(getClass(), "DefaultRfRegisterA " + DefaultRfRegisterA);
                                        }
                                    }
                                    break;
                                case 0x3e:
                                    // Same pair scan as for tag 0x3d, but the match feeds register
                                    // B instead.
                                    for (int i = 0; i < data.length; i += 2) {
                                        if ((data[i] & 0xff) == 0x27) {
                                            DefaultRfRegisterB = data[i+1] & 0xff;
                                            LogUtil.si(getClass(), "DefaultRfRegisterB " + DefaultRfRegisterB);
                                        }
                                    }
                                    break;
                            }
                        }

                        // Advancing both iterators is what ends the loops. isValidObject turns
                        // false once the cursor runs past the last object.
                        addrTlv.nextObject();
                    }
                    posTlv.nextObject();
                }


            }
        }catch (Exception e){
            LogUtil.si(getClass(),"RF寄存器获取异常，使用默认值");
            LogUtil.si(getClass(),"The RF register takes exception and USES the default value");
        }
        try {
            // Reflection probe. Class.forName and getMethod throw checked exceptions that this
            // catch handles when the SDK lacks the nested Parameters class or the method. A direct
            // call on such an SDK would raise NoSuchMethodError, which is an Error and would pass
            // through catch (Exception).
            Class<?> clazz = Class.forName("com.pos.sdk.card.PosCardManager$Parameters");
            clazz.getMethod("PiccCardSetDetectOptimization",boolean.class);
            LogUtil.si(getClass(),"存在PiccCardSetDetectOptimization安全类接口");
            // Get, modify, write back: the change takes effect through setParameters, the same
            // round trip that getParams and setParams expose to callers.
            PosCardManager.Parameters parameters = cardManager.getParameters();
            parameters.PiccCardSetDetectOptimization(true);
            cardManager.setParameters(parameters);
        }catch (Exception e){
            // Reached on SDKs without the optimization method. Detection then runs with the
            // manager's unchanged parameters.
            LogUtil.si(getClass(),"不存在PiccCardSetDetectOptimization接口");
        }


    }
    /**
     * Callback form for PSAM slot 1. It closes any earlier session, registers the listener, opens
     * type 3 with icccard-slot 1 and detects with the caller's timeout. When detectCard returns 0,
     * the listener stays registered until onCardDetected or onError unregisters it and restores
     * the RF registers. Any other return unregisters it here, and no RF restore happens on that
     * path.
     */
    @JavascriptInterface
    public void openPsamAndDetect(int timeout,@NonNull OnDetectListener cardListener){
        LogUtil.si(getClass(),"openPsamAndDetect");

        // removeCard also unregisters the listener from any earlier pending detection, so that
        // detection's result can no longer reach the callback that is about to be replaced.
        removeCard();
        int ret = -1;

        //open the card block
        cardManager.registerListener(listener);
        // Assigned before detectCard, so a callback raised by this detection already finds the new
        // caller in place.
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 1);
        // The open result is only logged. Detection is attempted even when open fails, and ret is
        // then overwritten by detectCard's code.
        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening"+ret);
        // The label is set whether or not detection started.
        nowCardString = "psam1";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);

    }
    /**
     * Return-code form for PSAM slot 1. It registers no listener, detects with timeout 0, restores
     * the RF defaults and returns detectCard's code. The open code is only logged.
     */
    @JavascriptInterface
    public int openPsamAndDetect(){
        LogUtil.si(getClass(),"openPsamAndDetect");

        removeCard();
        int ret = -1;

        //open the card block
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 1);
        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam1";
        // Writes the constructor's defaults back to address 0x27 under tags 0x3d and 0x3e. No
        // other register is touched.
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;


    }
    /**
     * Same flow as the slot 1 callback form, but it opens icccard-slot 2 and labels the card
     * psam2.
     */
    @JavascriptInterface
    public void openPsam2AndDetect(int timeout,@NonNull OnDetectListener cardListener){

        LogUtil.si(getClass(),"openPsam2AndDetect");

        removeCard();
        int ret = -1;

        //open the card block
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 2);
        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening  "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam2";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);

    }
    /**
     * Return-code counterpart for slot 2: same steps as openPsamAndDetect() except the slot and
     * the label.
     */
    @JavascriptInterface
    public int openPsam2AndDetect(){

        LogUtil.si(getClass(),"openPsam2AndDetect");

        removeCard();
        int ret = -1;

        //open the card block
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 2);
        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return  ret;

    }
    /**as above, the following is same
     *
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int timeout,@NonNull OnDetectListener cardListener){
        // Differs from openPsamAndDetect only by adding icccard-baudrate 19 to the open bundle and
        // by the psam138400 label. The detection bundle is identical.
        LogUtil.si(getClass(),"openPsamAndDetectBy38400");

        removeCard();
        int ret = -1;

        //open the card block
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 1);
        // The baud rate is part of the open parameters only. The later detect bundle does not
        // repeat it.
        openParams.putInt("icccard-baudrate", 19);

        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam138400";

        if(ret != 0)
            cardManager.unregisterListener(listener);

    }
    /**
     * Return-code form of the slot 1 call with the added baud rate. It returns detectCard's code
     * after restoring the RF defaults.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400(){
        LogUtil.si(getClass(),"openPsamAndDetectBy38400");

        removeCard();
        int ret = -1;

        //open the card block
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 1);
        openParams.putInt("icccard-baudrate", 19);

        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;

    }
    /**
     * Slot 2 with icccard-baudrate 19, in the callback form. The label psam238400 is what the
     * transmit logs will show.
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int timeout,@NonNull OnDetectListener cardListener){
        LogUtil.si(getClass(),"openPsam2AndDetectBy38400");

        removeCard();
        int ret = -1;

        //open the card block
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 2);
        openParams.putInt("icccard-baudrate", 19);

        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam238400";

        if(ret != 0)
            cardManager.unregisterListener(listener);

    }
    /**
     * Return-code form for slot 2 with the added baud rate. Its steps otherwise match
     * openPsam2AndDetect().
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400(){
        LogUtil.si(getClass(),"openPsam2AndDetectBy38400");

        removeCard();
        int ret = -1;

        //open the card block
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 2);
        openParams.putInt("icccard-baudrate", 19);

        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return  ret;

    }

    /**
     * M1 callback form: opens type 11 with an empty bundle and then detects with picccard-mode 109
     * and the caller's timeout.
     */
    @JavascriptInterface
    public void openM1AndDetect(int timeout,@NonNull OnDetectListener cardListener){
        LogUtil.si(getClass(),"openM1AndDetect");

        removeCard();
        int ret = -1;

        //open the card block
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        ret = cardManager.open(11, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        // The bundle already handed to open is reused as the detection bundle once this key is
        // added.
        openParams.putInt("picccard-mode", 109);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(openParams ,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }
    /**
     * M1 return-code form. It gives open a null bundle instead of an empty one, then detects with
     * picccard-mode 109 and timeout 0.
     */
    @JavascriptInterface
    public int openM1AndDetect(){
        LogUtil.si(getClass(),"openM1AndDetect");
        removeCard();
        int ret = -1;
        Bundle detectParams = new Bundle();
        //open the card block
        ret = cardManager.open(11, null);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        detectParams.putInt("picccard-mode", 109);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**M1desfire card
     *
     */
    @JavascriptInterface
    public void openM1DesfireAndDetect(int timeout,@NonNull OnDetectListener cardListener){
        // Desfire callback form: opens type 3, writes address 0x00 under tag 0x3f to 0x08 before
        // detecting, and then detects with picccard-mode given as a string.
        LogUtil.si(getClass(),"openM1AndDetect");
        removeCard();
        int ret = -1;

        //open the card block
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        ret = cardManager.open(3, openParams);
        // setRFRegister restores only address 0x27 under 0x3d and 0x3e, so this write under 0x3f
        // is not undone by the later restore in the listener.
        security.setRFRegister(0x3f,0x00,0x08);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        // The same key carries a String here, whereas the M1 methods store an int, so the value
        // type in the bundle differs between the two paths.
        openParams.putString("picccard-mode", "m");
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(openParams ,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        // The label is the same as for openM1AndDetect, so the transmit logs do not tell the two
        // paths apart.
        nowCardString = "M1";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }

    /**
     * Desfire return-code form: opens type 3 with a null bundle, writes the same 0x3f register,
     * detects with timeout 0, restores the 0x27 registers and returns the detect code.
     */
    @JavascriptInterface
    public int openM1DesfireAndDetect(){
        LogUtil.si(getClass(),"openM1AndDetect");
        removeCard();
        int ret = -1;
        Bundle detectParams = new Bundle();
        //open the card block
        ret = cardManager.open(3, null);
        security.setRFRegister(0x3f,0x00,0x08);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        detectParams.putString("picccard-mode", "m");
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }
    /**CPU
     *
     * @param timeout
     * @param cardListener
     */
    @JavascriptInterface
    public void openCPUAndDetect(int timeout,@NonNull OnDetectListener cardListener){
        // CPU callback form: opens type 3 on icccard-slot 0, the same open type the PSAM methods
        // use with slots 1 and 2.
        LogUtil.si(getClass(),"openCPUAndDetect");

        removeCard();
        int ret = -1;

        cardManager.registerListener(listener);
        callbacklistener = cardListener;

        //open the card block
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 0);
        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        // Gives the contactless modes as a comma-separated string in the same bundle as the
        // contact reset flag.
        detectParams.putString("picccard-mode", "a,b,m");
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "cpu";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }

    /**
     * 所有的区域
     * @param timeout
     * @param cardListener
     */
    @JavascriptInterface
    public void openAllAndDetect(int timeout,@NonNull OnDetectListener cardListener){
        // Callback form that opens type 7 with no slot key and detects with picccard-mode "a,b,m"
        // only. Unlike openCPUAndDetect, it puts no icccard-reset-after-detect key in the bundle.
        // The label is cpu.
        LogUtil.si(getClass(),"openCPUAndDetect");

        removeCard();
        int ret = -1;

        cardManager.registerListener(listener);
        callbacklistener = cardListener;

        //open the card block
        Bundle openParams = new Bundle();
        // The open code is logged and then replaced by detectCard's code, as in the other open
        // paths.
        ret = cardManager.open(7, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putString("picccard-mode", "a,b,m");
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "cpu";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }

    @JavascriptInterface
    public int openCPUAndDetect(){
        // CPU return-code form: same open and detect bundles as the callback twin, with timeout 0.
        // It leaves nowCardString as it was and logs no detect result.
        LogUtil.si(getClass(),"openCPUAndDetect2");
        removeCard();
        int ret = -1;
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 0);
        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putString("picccard-mode", "a,b,m");
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);

        // The restore runs whatever detectCard returned, just before its code is passed back.
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }
    @JavascriptInterface
    public void openIDCardAndDetect(int timeout,@NonNull OnDetectListener cardListener){
        // ID-card callback form that runs entirely on the calling thread and never registers the
        // EventListener. It reports through cardListener directly: -1 when open or a command
        // fails, -4 when selection times out, and onSuccess(2) after the select and read both
        // succeed.
        LogUtil.si(getClass(),"openIDCardAndDetect");

        removeCard();
        int ret = -1;

        Bundle openParams = new Bundle();//打开二代身份证模块的IDcard参数
        Bundle detectParams = new Bundle();//寻二代身份证的参数
        detectParams.putInt("picccard-mode", 1);

        ret = cardManager.open(2, openParams);
        // When open fails, no register writes or commands are sent. The open code is appended to
        // the error text.
        if (ret != 0) {
            cardListener.onError(-1,"The read card module opens failure！"+ret);
            return;
        }
        // Three register writes precede the first command. Because this path calls neither
        // setRFRegister nor the listener, address 0x27 under 0x3e stays at 0x00 when the method
        // returns.
        security.setRFRegister(0x3e,0x26,0x80);
        security.setRFRegister(0x3e,0x27,0x00);
        security.setRFRegister(0x3f,0x00,0x100);

        //检测命令 搜身份证的命令
        PosByteArray rsp = new PosByteArray();
        // The hex text is converted by stringToBcd, using the string's character count as the
        // length argument. The same rsp holder is reused for every command, so each log shows only
        // the latest response.
        String detectCard = "610400019E10620400019E106301026601096704000002006801356901206A0101";
        byte[]tempcmd = BCDHelper.stringToBcd(detectCard,detectCard.length());
        LogUtil.si(getClass(),"第一条指令为 "+BCDHelper.hex2DebugHexString(tempcmd,tempcmd.length));
        LogUtil.si(getClass(),"The first instruction is " +BCDHelper.hex2DebugHexString(tempcmd,tempcmd.length));
        // The polling loop below is entered only when this first command returns 0.
        ret = cardManager.PiccCardTransmitCmd(tempcmd,rsp);
        LogUtil.si(getClass(),"第一条指令值"+ret);
        LogUtil.si(getClass(),"The first instruction value "+ret);
        LogUtil.si(getClass(),"第一条指令返回长度 "+rsp.len);
        LogUtil.si(getClass(),"The first instruction returns the length "+rsp.len);
        LogUtil.si(getClass(),"第一条指令返回 "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
        LogUtil.si(getClass(),"The first directive returns "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
        if (0 == ret) {
            // Start time in milliseconds, compared against the caller's timeout by
            // AppTools.isTimeout after each failed select.
            long brginSearch = System.currentTimeMillis();
            // Each pass sends the select command again with no pause in between. The loop ends
            // only through one of the returns inside it.
            while (true){
                //选卡命令
                String mySdkSelectCard = "6403050000";
                tempcmd = BCDHelper.stringToBcd(mySdkSelectCard,mySdkSelectCard.length());
                ret = cardManager.PiccCardTransmitCmd(tempcmd,rsp);
                LogUtil.si(getClass(),"第二条指令值"+ret);
                LogUtil.si(getClass(),"The second instruction value "+ret);
                LogUtil.si(getClass(),"The second instruction returns "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
                if(0 == ret){
                    //读卡命令
                    String mySdkCardRead = "64091D0000000000080108";
                    tempcmd = BCDHelper.stringToBcd(mySdkCardRead,mySdkCardRead.length());
                    ret = cardManager.PiccCardTransmitCmd(tempcmd,rsp);
                    LogUtil.si(getClass(),"第三条指令值"+ret);
                    LogUtil.si(getClass(),"The third instruction value "+ret);
                    LogUtil.si(getClass(),"第三条指令返回 "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
                    LogUtil.si(getClass(),"The third instruction returns "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
                    // onSuccess(2) is reported only when both select and read succeed, onError
                    // otherwise. The loop ends after the first successful select.
                    if(0 == ret){
                        cardListener.onSuccess(2);
                    }else{
                        cardListener.onError(-1,"Identity card search failed!"+ret);
                    }
                    return;
                }else if(AppTools.isTimeout(brginSearch, timeout)){
                    LogUtil.si(getClass(),"searchCard brgin timeout:");
                    cardListener.onError(-4,"Identity card finder time out!");
                    return;
                }
            }
        }else {
            // Reached when the first command returned non-zero. Its code is appended to the
            // message.
            cardListener.onError(-1,"Identity card search failed!"+ret);
            return ;
        }
    }

    @JavascriptInterface
    public int openIDCardAndDetect(){
        // ID-card return-code form. It does only the open, the register writes and the first
        // command, and returns -1 if open fails or else the first command's code. The caller
        // continues with DetectIdCard and then getIdCardUid.
        LogUtil.si(getClass(),"openIDCardAndDetect");
        removeCard();
        int ret = -1;
        Bundle openParams = new Bundle();//打开二代身份证模块的IDcard参数
        Bundle detectParams = new Bundle();//寻二代身份证的参数
        detectParams.putInt("picccard-mode", 1);
        ret = cardManager.open(2, openParams);
        if (ret != 0) return -1;
        security.setRFRegister(0x3e,0x26,0x80);
        security.setRFRegister(0x3e,0x27,0x00);
        security.setRFRegister(0x3f,0x00,0x100);

        //检测命令 搜身份证的命令
        PosByteArray rsp = new PosByteArray();
        String detectCard = "610400019E10620400019E106301026601096704000002006801356901206A0101";
        byte[]tempcmd = BCDHelper.stringToBcd(detectCard,detectCard.length());
        LogUtil.si(getClass(),"第一条指令为 "+BCDHelper.hex2DebugHexString(tempcmd,tempcmd.length));
        LogUtil.si(getClass(),"The first instruction is  " +BCDHelper.hex2DebugHexString(tempcmd,tempcmd.length));
        ret = cardManager.PiccCardTransmitCmd(tempcmd,rsp);
        LogUtil.si(getClass(),"第一条指令值"+ret);
        LogUtil.si(getClass(),"The first instruction value is "+ret);
        LogUtil.si(getClass(),"第一条指令返回长度 "+rsp.len);
        LogUtil.si(getClass(),"The first instruction returns the length "+rsp.len);
        LogUtil.si(getClass(),"第一条指令返回 "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
        LogUtil.si(getClass(),"The first instruction to return "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
        return ret;
    }
    /**身份证的第二条，第三条指令
     *
     * @return int
     */
    @JavascriptInterface
    public int DetectIdCard(){
        // Sends the select command and then the read command once each, with no retry. It returns
        // 2 only if both return 0, matching the callback form's onSuccess(2). Every failure
        // collapses to -1, so the SDK codes are visible only in the log.
        LogUtil.si(getClass(),"DetectIdCard");
        PosByteArray rsp = new PosByteArray();
        //选卡命令 第二条指令
        int ret = -1;
        String mySdkSelectCard = "6403050000";
        byte[]tempcmd;
        tempcmd = BCDHelper.stringToBcd(mySdkSelectCard,mySdkSelectCard.length());
        ret = cardManager.PiccCardTransmitCmd(tempcmd,rsp);
        LogUtil.si(getClass(),"第二条指令值"+ret);
        LogUtil.si(getClass(),"The second instruction value "+ret);
        LogUtil.si(getClass(),"The second instruction returns "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
        if(0 == ret){
            //读卡命令，第三条指令
            String mySdkCardRead = "64091D0000000000080108";
            tempcmd = BCDHelper.stringToBcd(mySdkCardRead,mySdkCardRead.length());
            ret = cardManager.PiccCardTransmitCmd(tempcmd,rsp);
            LogUtil.si(getClass(),"第三条指令值"+ret);
            LogUtil.si(getClass(),"The third instruction value "+ret);
            LogUtil.si(getClass(),"第三条指令返回 "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
            LogUtil.si(getClass(),"The third instruction returns "+BCDHelper.bcdToString(rsp.buffer,0,rsp.len));
            if(0 == ret){
                return 2;
            }
        }        //任意一个命令失败返回-1
        return -1;
    }
    /**获取身份证的句柄
     *
     * @return byte[]
     */
    public byte[] getIdCardUid(){
        // Sends the fourth command of the ID sequence and returns the whole rsp.buffer, not
        // trimmed to rsp.len, or null on a non-zero code. Lacking @JavascriptInterface, it is not
        // exposed to WebView script from API 17 on, which suits Java callers only.
        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        //获取句柄命令，第四条指令
        String mySdkGetUid = "64050036000008";
        byte[]tempcmd = BCDHelper.stringToBcd(mySdkGetUid,mySdkGetUid.length());
        ret = cardManager.PiccCardTransmitCmd(tempcmd,rsp);
        if(0 == ret){
            return rsp.buffer;
        }
        return null;
    }

    @JavascriptInterface
    public void openM1_MagAndDetect(int timeout,@NonNull OnDetectListener cardListener){
        // M1-plus-magnetic callback form: opens type 6 with magcard-fetch-data-type 1, detects
        // with picccard-mode 109 and labels the session M1mag.
        LogUtil.si(getClass(),"openM1_MagAndDetect");

        removeCard();
        int ret = -1;

        cardManager.registerListener(listener);
        callbacklistener = cardListener;

        Bundle openParams = new Bundle();
        openParams.putInt("magcard-fetch-data-type", 1);
        ret = cardManager.open(6, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams1 = new Bundle();
        detectParams1.putInt("picccard-mode", 109);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams1 ,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1mag";



        if(ret != 0 )//detect failed, unregister the listener
            cardManager.unregisterListener(listener);


    }
    @JavascriptInterface
    public int openM1_MagAndDetect(){
        // Return-code form with the same open and detect bundles and timeout 0. The RF defaults
        // are restored before the code is returned.
        LogUtil.si(getClass(),"openM1_MagAndDetect");
        removeCard();
        int ret = -1;

        Bundle openParams = new Bundle();
        openParams.putInt("magcard-fetch-data-type", 1);
        ret = cardManager.open(6, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("picccard-mode", 109);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;


    }
    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // Detects on the reader as an earlier open left it, with no removeCard and no open.
        // Because nothing is unregistered first, re-registering the listener and overwriting
        // callbacklistener hand any still-pending detection result to the new caller.
        LogUtil.si(getClass(),"openPsamAndDetectNotCloseOtherCard");

        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;

        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam1";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);


    }
    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard(){
        // Return-code form that detects on the existing session with timeout 0 and then restores
        // the RF defaults.
        LogUtil.si(getClass(),"openPsamAndDetectNotCloseOtherCard");
        int ret = -1;

        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;


    }
    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // Same detect bundle as the slot 1 variant. Only the psam2 label differs, so the slot
        // comes from whatever open or select ran earlier.
        LogUtil.si(getClass(),"openPsam2AndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;

        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam2";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);


    }
    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard(){
        // Return-code form with the same bundle and timeout 0. Only the label differs from the
        // slot 1 variant.
        LogUtil.si(getClass(),"openPsam2AndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam2";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;


    }

    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // The bundle carries no baud rate. Any baud setting comes from an earlier open or
        // selectPsamBy38400, and this call changes only the label to psam138400.
        LogUtil.si(getClass(),"openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam138400";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);


    }
    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard(){
        // Return-code form that detects with timeout 0 and restores the RF defaults. As in the
        // callback twin, the baud rate comes from the earlier session.
        LogUtil.si(getClass(),"openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam138400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;


    }
    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // Slot 2 baud-rate label on the existing session, in the callback form. The detect bundle
        // matches the other PSAM variants.
        LogUtil.si(getClass(),"openPsam2AndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam238400";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);


    }
    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard(){
        // Return-code form on the existing session. It returns detectCard's code after restoring
        // the registers.
        LogUtil.si(getClass(),"openPsam2AndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        detectParams2.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams2,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "psam238400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;


    }
    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // Unlike the other NotCloseOtherCard methods, this one calls open(3) without closing
        // first. The open code is discarded because detectCard's result overwrites ret.
        LogUtil.si(getClass(),"openM1AndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;

        //open the card block
        Bundle openParams = new Bundle();
        ret = cardManager.open(3, openParams);

        Bundle detectParams = new Bundle();
        detectParams.putInt("picccard-mode", 109);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }
    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard(){
        // Return-code form with no open. It puts both picccard-mode 109 and
        // icccard-reset-after-detect 0 in the bundle, while the callback twin sets only the mode.
        LogUtil.si(getClass(),"openM1AndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParams = new Bundle();
        detectParams.putInt("picccard-mode", 109);
        detectParams.putInt("icccard-reset-after-detect", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }
    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // Callback form whose bundle holds only the contact reset flag, with no picccard-mode key.
        // It labels the session cpu.
        LogUtil.si(getClass(),"openIccAndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(detectParams2,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "cpu";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }
    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard(){
        // Return-code form with the same single-key bundle and timeout 0. The RF defaults are
        // restored afterwards.
        LogUtil.si(getClass(),"openIccAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(detectParams2,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // Callback form whose bundle holds only picccard-mode 0. It also labels the session cpu,
        // so the transmit logs cannot distinguish it from the contact variant.
        LogUtil.si(getClass(),"openPiccAndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParams2,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "cpu";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }
    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard(){
        // Return-code form with picccard-mode 0 and timeout 0, followed by the RF restore.
        LogUtil.si(getClass(),"openPiccAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParams2 = new Bundle();
        detectParams2.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParams2,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "cpu";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }
    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int timeout,@NonNull OnDetectListener cardListener){
        // Detects with picccard-mode 109 on the existing session. The magnetic fetch setting
        // exists only if an earlier openM1_MagAndDetect opened type 6.
        LogUtil.si(getClass(),"openM1_MagAndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        callbacklistener = cardListener;

        Bundle detectParams1 = new Bundle();
        detectParams1.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(detectParams1,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1mag";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);


    }
    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard(){
        // Return-code form of the existing-session M1mag detection. It returns detectCard's code.
        LogUtil.si(getClass(),"openM1_MagAndDetectNotCloseOtherCard");
        int ret = -1;

        Bundle detectParams1 = new Bundle();
        detectParams1.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(detectParams1,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "M1mag";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    @JavascriptInterface
    public boolean selectMag(){
        // The select methods switch the active card through switchCard without reopening or
        // detecting. On a non-zero code they return false and leave nowCardString unchanged.
        LogUtil.si(getClass(),"selectMag");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret= cardManager.switchCard(4,bundle);
        if (ret != 0)
            return false;
        nowCardString = "mag";
        return true;
    }
    @JavascriptInterface
    public boolean selectPicc(){
        // Switches with code 3 and an empty bundle. The label becomes cpupicc, a name no open
        // method uses.
        LogUtil.si(getClass(),"selectPicc");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret= cardManager.switchCard(3,bundle);
        if (ret != 0)
            return false;
        nowCardString = "cpupicc";
        return true;
    }
    @JavascriptInterface
    public boolean selectCpu(){
        // Switch code 0, labelled cpu, the same label the CPU open methods set.
        LogUtil.si(getClass(),"selectCpu");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret= cardManager.switchCard(0,bundle);
        if (ret != 0)
            return false;
        nowCardString = "cpu";
        return true;
    }

    @JavascriptInterface
    public boolean selectPsam(){
        // Switch code 1, with the same psam1 label as the slot 1 open methods.
        LogUtil.si(getClass(),"selectPsam");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret= cardManager.switchCard(1,bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam1";
        return true;
    }
    @JavascriptInterface
    public boolean selectPsamBy38400(){
        // Same switch code as selectPsam, plus icccard-baudrate 19 in the bundle, matching the
        // value that the baud-rate open methods pass.
        LogUtil.si(getClass(),"selectPsamBy38400");
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-baudrate", 19);
        ret= cardManager.switchCard(1,bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam138400";
        return  true;
    }
    @JavascriptInterface
    public boolean selectPsam2(){
        // Switch code 2, labelled psam2 to match the slot 2 open methods.
        LogUtil.si(getClass(),"selectPsam2");
        int ret = -1;
        Bundle bundle = new Bundle();
        ret= cardManager.switchCard(2,bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam2";
        return true;
    }
    @JavascriptInterface
    public boolean selectPsam2By38400(){
        // Switch code 2 with icccard-baudrate 19, labelled psam238400.
        LogUtil.si(getClass(),"selectPsam2By38400");
        int ret = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("icccard-baudrate", 19);
        ret= cardManager.switchCard(2,bundle);
        if (ret != 0)
            return false;
        nowCardString = "psam238400";
        return  true;
    }

    @JavascriptInterface
    public void transmitApduToCard(@NonNull byte[] apdu,@NonNull OnApduCmdListener apduCmdListener){

        // Synchronous, even in callback style: the listener is called on the calling thread before
        // the method returns. On success it receives the apduReq holder given to the SDK and the
        // raw response buffer, which is not trimmed to the response length.
        PosByteArray apduReq = new PosByteArray();
        PosByteArray apduResp = new PosByteArray();

        LogUtil.si(getClass(),">>>>  apdu with " + nowCardString);
        int ret =  cardManager.transmitApduToCard(apdu,apdu.length,apduReq,apduResp);
        LogUtil.si(getClass(),"transmitApduToCard = " + ret);
        if (0 == ret) {
            apduCmdListener.onSuccess(apduReq,apduResp.buffer);
        }
        else
            apduCmdListener.onError();

    }
    @JavascriptInterface
    public ApduResult transmitApduToCard(@NonNull byte[] apdu){
        // On a 0 return it wraps both holders in an ApduResult. Any other return gives null, so
        // callers must check for null before reading the response.
        PosByteArray apduReq = new PosByteArray();
        PosByteArray apduResp = new PosByteArray();
        ApduResult apduResult = null;
        LogUtil.si(getClass(),">>>>  apdu with " + nowCardString);
        int ret =  cardManager.transmitApduToCard(apdu,apdu.length,apduReq,apduResp);
        LogUtil.si(getClass(),"transmitApduToCard = " + ret);
        if (0 == ret) {
            apduResult = new ApduResult(apduReq,apduResp);
            return apduResult;
        }else
            return apduResult;

    }
    public byte[] EmvGetData(int tag){
        byte[]tag1 =new byte[4];
        tag1[0] = (byte)0x80;
        tag1[1] = (byte)0xCA;
        // Only bits 8 to 15 survive the cast. Tag 0x1234 gives 0x12 and 0x34, and any bits above
        // 0xFFFF are dropped.
        tag1[2] = (byte)(tag >> 8);
        tag1[3] = (byte)tag;
        LogUtil.se(getClass(),"[EmvGetData]:cmdbuf "+BCDHelper.hex2DebugHexString(tag1,tag1.length));
        ApduResult apduResult  =transmitApduToCard(tag1);
        if(null != apduResult){
            LogUtil.se(getClass(),"[EmvGetData]:apduResult "+BCDHelper.hex2DebugHexString(apduResult.getRep().buffer,apduResult.getRep().len));
            byte[] repBuf = apduResult.getRep().buffer;
            int repLen = apduResult.getRep().len;
            // A reply shorter than 3 bytes has no length byte at offset 2, so null is returned.
            if (null == repBuf || repLen < 3 || repBuf.length < 3) {
                return null;
            }
            // The value length is read unsigned at offset 2 and the value starts at offset 3. For
            // a 7-byte reply 12 34 02 00 05 90 00, valueLen is 2, 3+2 ≤ 7 holds, and {0x00, 0x05}
            // is returned.
            int valueLen = repBuf[2] & 0xff;
            // Rejects a length byte that would run past either the reported length or the array,
            // so the arraycopy below cannot overrun.
            if (3 + valueLen > repLen || 3 + valueLen > repBuf.length) {
                return null;
            }
            byte[] value =  new byte[valueLen];
            System.arraycopy(repBuf,3,value,0,valueLen);
            return value;
        }
        return null;
    }
    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> cardinfo){


        // Returns the manager's code unchanged. The results are written into the caller's list.
        return cardManager.getCardInfoList(cardinfo);

    }
    @JavascriptInterface
    public int getCardInfo(int cardtype, PosCardInfo cardInfo){
        return cardManager.getCardInfo(cardtype,cardInfo);
    }

    @JavascriptInterface
    public int getIdCardInfo(PosByteArray cardinfo){
        // Returns the manager's code unchanged. The ID information is written into the caller's
        // holder.
        return cardManager.SidCardGetSidInfo(cardinfo);
    }
    @JavascriptInterface
    public void transmitApduToIdCard(@NonNull byte[] apdu,@NonNull OnApduCmdListener apduCmdListener){
        // Synchronous despite the listener. On success, onSuccess receives the response holder
        // first and null second, whereas transmitApduToCard passes the request holder first and
        // raw bytes second.
        PosByteArray apduResp = new PosByteArray();

        LogUtil.si(getClass(),">>>>  apdu with " + nowCardString);

        int ret =  cardManager.SidCardTransmitCmd(apdu,apduResp);
        LogUtil.si(getClass(),"transmitApduToIdCard = " + ret);
        if (0 == ret) {
            apduCmdListener.onSuccess(apduResp,null);
        }
        else
            apduCmdListener.onError();
    }
    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(@NonNull byte[] apdu){

        // Returns the filled response holder on code 0 and null otherwise.
        PosByteArray apduResp = new PosByteArray();
        LogUtil.si(getClass(),">>>>  apdu with " + nowCardString);
        int ret =  cardManager.SidCardTransmitCmd(apdu,apduResp);
        LogUtil.si(getClass(),"transmitApduToIdCard = " + ret);
        if (0 == ret) {
            return apduResp;
        }
        return null;
    }

    /**input m1 read and write
     *
     * @param keyType KEYA 	KEYB
     * @param blkNo
     * @param keyBuf
     * @param serialNum
     * @return
     */
    @JavascriptInterface
    public int M1CardKeyAuth(int keyType, int blkNo, @NonNull byte[] keyBuf, @NonNull byte[] serialNum){
        // The M1 wrappers pass their arguments and the manager's return code straight through, so
        // the SDK's error codes reach the caller unchanged.
        return cardManager.M1CardKeyAuth(keyType,blkNo,keyBuf,serialNum);
    }
    @JavascriptInterface
    public int M1CardReadBlock(int blkNo,PosByteArray out){
        // out is filled by the manager. The caller should check ret before reading it.
        int ret =cardManager.M1CardReadBlock(blkNo,out);
        return ret;
    }
    @JavascriptInterface
    public int M1CardWriteBlock(int blkNo,@NonNull byte[] buffer){

        return cardManager.M1CardWriteBlock(blkNo,buffer);
    }
    @JavascriptInterface
    public int M1CardOperateBlock(int type, int blkNo, int money, int updateBlkno){
        // type, money and updateBlkno go to the manager unchanged, and its code is returned as is.
        return cardManager.M1CardOperateBlock(type,blkNo,money,updateBlkno);
    }
    @JavascriptInterface
    public void openVicc(int timeout,@NonNull OnDetectListener cardListener){
        // Closes any session, registers the listener, stores the callback and opens type 2, the
        // same open type the ID-card path uses. No detection is started here: exchanges go through
        // DetectISO15963CardAndTransmit.
        LogUtil.si(getClass(),"openVicc");
        removeCard();
        int ret = -1;
        //open the card block
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        ret = cardManager.open(2, openParams);
        LogUtil.si(getClass(),"open VICC "+ret);
        nowCardString = "Iso15693";
    }
    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int mode,@NonNull byte[] reqest, @NonNull OnViccTransmitListener ViccListener){
        PosByteArray rspBuf = new PosByteArray();
        // mode and the request go to the manager unchanged. The listener is called synchronously
        // with the filled response holder on code 0.
        int ret = cardManager.ViccCardTransmitCmd(mode,reqest,rspBuf);
        LogUtil.si(getClass(),"DetectISO15963CardAndTransmit = " + ret);
        if (0 == ret) {
            ViccListener.onSuccess(rspBuf);
        }
        else
            ViccListener.onError();
    }

    /**memory card
     *
     */
    @JavascriptInterface
    public void openMemoryAndDetect(int timeout,@NonNull OnDetectListener cardListener){
        // Memory-card callback form: opens type 8 and detects with an empty bundle and the
        // caller's timeout. Commands then go through the memory transmit and 4442 methods.
        LogUtil.si(getClass(),"openMemoryAndDetect");

        removeCard();
        int ret = -1;

        //open the card block
        cardManager.registerListener(listener);
        callbacklistener = cardListener;
        Bundle openParams = new Bundle();
        ret = cardManager.open(8, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();

        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,timeout);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "Memory";

        if(ret != 0)//detect failed, unregister the listener
            cardManager.unregisterListener(listener);
    }

    @JavascriptInterface
    public void transmitApduToMemoryCard(@NonNull byte[] apdu,@NonNull OnApduCmdListener apduCmdListener){

        // On success the listener receives the response holder and null, the same argument order
        // as the ID-card transmit.
        PosByteArray apduResp = new PosByteArray();

        LogUtil.si(getClass(),">>>>  apdu with " + nowCardString);

        int ret =  cardManager.MemoryCardTransmitCmd(apdu,apduResp);
        LogUtil.si(getClass(),"transmitApduToMemoryCard = " + ret);
        if (0 == ret) {
            apduCmdListener.onSuccess(apduResp,null);
        }
        else
            apduCmdListener.onError();

    }
    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(@NonNull byte[] apdu){

        // Returns the response holder on code 0 and null otherwise.
        PosByteArray apduResp = new PosByteArray();
        LogUtil.si(getClass(),">>>>  apdu with " + nowCardString);
        int ret =  cardManager.MemoryCardTransmitCmd(apdu,apduResp);
        LogUtil.si(getClass(),"transmitApduToMemoryCard = " + ret);
        if (0 == ret) {
            return apduResp;
        }
        return null;

    }

    @JavascriptInterface
    public boolean VerifyMemory4442(@NonNull byte[] code) throws Exception{
        // Builds a TLV command in a 1024-byte scratch buffer: tag 0x0010 with 0x07, tag 0x0011
        // with operation 0x04, and tag 0x0017 with the code bytes. It then copies exactly the used
        // bytes and returns true only on code 0. The response content is not examined.
        LogUtil.si(getClass(),"VerifyMemory4442 length:"+code.length);
        PosByteArray apduResp = new PosByteArray();
        int temp = 0;
        byte[] cmd = null;
        byte[] tbuf = new byte[1024];

         //type
        byte[]type = {(byte)0x07};
        // Each TLVAppend call takes the current offset and returns the offset after the appended
        // element. Chaining temp this way leaves temp equal to the full command length.
        temp = AppUtil.TLVAppend((short)0x0010,type,0,tbuf,temp,1);
        //cmd 验证密码为 0x04
        byte[]simCmdType = {(byte)0x04};
        temp = AppUtil.TLVAppend((short)0x0011,simCmdType,0,tbuf,temp,1);

        byte[]data = new byte[code.length];
        System.arraycopy(code,0,data,0,code.length);
        temp = AppUtil.TLVAppend((short)0x0017,data,0,tbuf,temp,data.length);

        LogUtil.si(getClass(),">>>>  cmd length " + temp);
        // The command is trimmed to the bytes actually written, so the unused part of the scratch
        // buffer is never sent.
        cmd = new byte[temp];
        System.arraycopy(tbuf,0,cmd,0,temp);

        int ret =  cardManager.MemoryCardTransmitCmd(cmd,apduResp);
        LogUtil.si(getClass(),"MemoryCardTransmitCmd = " + ret);
        if (0 == ret) {
            return true;
        }
        return false;
    }
    @JavascriptInterface
    public boolean updateMemory4442(@NonNull byte[] code){
        // Same frame as VerifyMemory4442 with operation 0x05 in tag 0x0011. Success is judged only
        // by the return code.
        LogUtil.si(getClass(),"updateMemory4442 length:"+code.length);
        PosByteArray apduResp = new PosByteArray();
        int temp = 0;
        byte[] cmd = null;
        byte[] tbuf = new byte[1024];
        //type
        byte[]type = {(byte)0x07};
        temp = AppUtil.TLVAppend((short)0x0010,type,0,tbuf,temp,1);
        //cmd
        byte[]simCmdType = {(byte)0x05};
        temp = AppUtil.TLVAppend((short)0x0011,simCmdType,0,tbuf,temp,1);

        byte[]data = new byte[code.length];
        System.arraycopy(code,0,data,0,code.length);
        temp = AppUtil.TLVAppend((short)0x0017,data,0,tbuf,temp,data.length);
        LogUtil.si(getClass(),">>>>  cmd length " + temp);
        cmd = new byte[temp];
        System.arraycopy(tbuf,0,cmd,0,temp);
        int ret =  cardManager.MemoryCardTransmitCmd(cmd,apduResp);
        LogUtil.si(getClass(),"MemoryCardTransmitCmd = " + ret);
        if (0 == ret) {
            return true;
        }
        return false;
    }
    @JavascriptInterface
    public byte[] readMemory4442(int readoffset,int len,int area){
        // Read frame: type 0x07, operation 0x02, then one-byte fields for area (tag 0x0012),
        // offset (tag 0x0015) and length (tag 0x0016). It returns the whole response buffer on
        // code 0.
        LogUtil.si(getClass(),"readMemory4442  readoffset:"+readoffset+" len:"+len+" area:"+area);
        // The length is sent as a single byte, so 256 would wrap to 0. For that reason 256 and
        // above are refused with null before anything is sent, while 255 goes out as 0xFF.
        if(len>= 0x100){
            LogUtil.si(getClass(),"ReadMemory4442 error，Read the data length can't more than 256 bytes");
            return null;
        }
        PosByteArray apduResp = new PosByteArray();
        int temp = 0;
        byte[] cmd = null;
        byte[] tbuf = new byte[1024];
        //type
        byte[]type = {(byte)0x07};
        temp = AppUtil.TLVAppend((short)0x0010,type,0,tbuf,temp,1);
        //cmd
        byte[]cmdtype = {(byte)0x02};
        temp = AppUtil.TLVAppend((short)0x0011,cmdtype,0,tbuf,temp,1);

        byte[] areatype = {(byte)area};
        temp = AppUtil.TLVAppend((short)0x0012,areatype,0,tbuf,temp,1);

        // Only the low 8 bits of the offset and the area are sent. An offset of 0x12C goes out as
        // 0x2C.
        byte[] address = {(byte)readoffset};
        temp = AppUtil.TLVAppend((short)0x0015,address,0,tbuf,temp,1);

        byte[] operlen = {(byte)len};
        temp = AppUtil.TLVAppend((short)0x0016,operlen,0,tbuf,temp,1);
        LogUtil.si(getClass(),">>>>  cmd " + BCDHelper.hex2DebugHexString(tbuf,temp));

        cmd = new byte[temp];
        System.arraycopy(tbuf,0,cmd,0,temp);
        int ret =  cardManager.MemoryCardTransmitCmd(cmd,apduResp);
        LogUtil.si(getClass(),"MemoryCardTransmitCmd = " + ret);
        if (0 == ret) {
            // The whole buffer is returned, not trimmed to apduResp.len.
            return apduResp.buffer;
        }
        return null;
    }
    @JavascriptInterface
    public boolean writeMemory4442(int writeoffset,@NonNull byte[]writedata,int area){
        // Write frame: type 0x07, operation 0x03, area, one-byte offset, then the data under tag
        // 0x0017. It returns true only on code 0.
        LogUtil.si(getClass(),"writeMemory4442  writeoffset:"+writeoffset+" area:"+area+" writedata:"+ BCDHelper.hex2DebugHexString(writedata,writedata.length));
        // Data of 256 bytes or more is refused before any frame is built.
        if(writedata.length>= 0x100){
            LogUtil.si(getClass(),"readMemory4442出错，写数据长度不能超过256字节");
            LogUtil.si(getClass(),"readMemory4442 error，Write data length can't more than 256 bytes");
            return false;
        }
        PosByteArray apduResp = new PosByteArray();
        int temp = 0;
        byte[] cmd = null;
        byte[] tbuf = new byte[1024];
        //type
        byte[]type = {(byte)0x07};
        temp = AppUtil.TLVAppend((short)0x0010,type,0,tbuf,temp,1);
        //cmd
        byte[]cmdtype = {(byte)0x03};
        temp = AppUtil.TLVAppend((short)0x0011,cmdtype,0,tbuf,temp,1);
        //存储器类型
        byte[] areatype = {(byte)area};
        temp = AppUtil.TLVAppend((short)0x0012,areatype,0,tbuf,temp,1);
        //读写地址
        byte[] address = {(byte)writeoffset};
        temp = AppUtil.TLVAppend((short)0x0015,address,0,tbuf,temp,1);
        //写入的数据内容
        byte[]data = new byte[writedata.length];
        System.arraycopy(writedata,0,data,0,writedata.length);
        temp = AppUtil.TLVAppend((short)0x0017,data,0,tbuf,temp,data.length);
        LogUtil.si(getClass(),">>>>  cmd " + BCDHelper.hex2DebugHexString(tbuf,temp));

        cmd = new byte[temp];
        System.arraycopy(tbuf,0,cmd,0,temp);
        int ret =  cardManager.MemoryCardTransmitCmd(cmd,apduResp);
        LogUtil.si(getClass(),"MemoryCardTransmitCmd = " + ret);
        if (0 == ret) {
            return true;
        }
        return false;
    }
    @JavascriptInterface
    public int pacMemory4442(){
        // Sends only the type and operation 0x06 with no data field. On success it returns the
        // first response byte widened as a signed byte, so 0x80 comes back as -128.
        LogUtil.si(getClass(),"pacMemory4442:");
        PosByteArray apduResp = new PosByteArray();
        int temp = 0;
        byte[] cmd = null;
        byte[] tbuf = new byte[1024];
        //type
        byte[]type = {(byte)0x07};
        temp = AppUtil.TLVAppend((short)0x0010,type,0,tbuf,temp,1);
        //cmd
        byte[]cmdtype = {(byte)0x06};
        temp = AppUtil.TLVAppend((short)0x0011,cmdtype,0,tbuf,temp,1);

        LogUtil.si(getClass(),">>>>  cmd " + BCDHelper.hex2DebugHexString(tbuf,temp));
        cmd = new byte[temp];
        System.arraycopy(tbuf,0,cmd,0,temp);
        int ret =  cardManager.MemoryCardTransmitCmd(cmd,apduResp);
        LogUtil.si(getClass(),"MemoryCardTransmitCmd = " + ret);
        if (0 == ret) {
            return apduResp.buffer[0];
        }
        return -1;
    }

    @JavascriptInterface
    private PosByteArray setApduTime(){
        // Sends a fixed five-byte frame through SidCardTransmitCmd and returns the response holder
        // on code 0, or null otherwise. Being private, it can be called only from inside the
        // class.
        LogUtil.si(getClass(),"setApduTime:");

        PosByteArray apduResp = new PosByteArray();
        byte[]tempcmd = null;
        byte[]tbuf = {0x67,0x03,0x1f,(byte) 0xfe,0x00};
        tempcmd = tbuf;
        LogUtil.si(getClass(),">>>>  cmd " + BCDHelper.hex2DebugHexString(tempcmd,tempcmd.length));
        int ret =  cardManager.SidCardTransmitCmd(tempcmd,apduResp);
        LogUtil.si(getClass(),"SidCardTransmitCmd = " + ret);
        if (0 == ret) {
            return apduResp;
        }
        return null;

    }
    @JavascriptInterface
    public int resetCard(){
        // Returns the manager's reset code unchanged, and no RF register is touched.
        return cardManager.resetCard();
    }
    @JavascriptInterface
    public int removeCard(){
        // Unregistering before close means a detection still pending when the reader shuts can no
        // longer reach the stored callback. The close code is what the method returns.
        cardManager.unregisterListener(listener);
        return cardManager.close();
    }

    /**
     * 卡片是否插入
     * @return
     */
    @JavascriptInterface
    public boolean isCardInster(){
        // Not a passive check: it closes any session and unregisters the listener, reopens slot 0
        // with open type 3, and detects with timeout 0. It leaves the session open and labelled
        // cpu and does not restore the RF registers.
        LogUtil.si(getClass(),"isCardInster");

        removeCard();
        int ret = -1;

        //open the card block
        Bundle openParams = new Bundle();
        openParams.putInt("icccard-slot", 0);
        ret = cardManager.open(3, openParams);
        LogUtil.si(getClass(),"open卡片监听 "+ret);
        LogUtil.si(getClass(),"Open card listening "+ret);

        Bundle detectParams = new Bundle();
        detectParams.putInt("icccard-reset-after-detect", 0);
        detectParams.putInt("picccard-mode", 0);
        //after open the func,we need to detect the card
        ret = cardManager.detectCard(detectParams,0);
        LogUtil.si(getClass(),"detectCard卡片监听 "+ret);
        LogUtil.si(getClass(),"DetectCard card listening "+ret);
        nowCardString = "cpu";

        // A detect code of 0 or any negative value counts as no card.
        if(ret >=1 )//卡片插入后，应该也可以寻到卡，寻到CPU卡成功则认为卡片已插入。
            isCardInster = true;
        else
            isCardInster = false;
        return isCardInster;
    }
    /**
     * Writes rfregA to address 0x27 under tag 0x3d and rfregB to the same address under tag 0x3e.
     * Callers in the class always pass the two constructor defaults.
     */
    @JavascriptInterface
    public void setRFRegister(int rfregA,int rfregB){
        security.setRFRegister(0x3d,0x27,rfregA);
        security.setRFRegister(0x3e,0x27,rfregB);
    }

    @JavascriptInterface
    public void setParams(PosCardManager.Parameters params){
        // Passes the object straight to the manager. Callers normally get it from getParams first,
        // modify it and hand it back.
        cardManager.setParameters(params);
    }
    @JavascriptInterface
    public PosCardManager.Parameters getParams(){
        return cardManager.getParameters();
    }



    /**
     * A single listener object serves every callback-form detection. Both result callbacks
     * unregister it, so each registration delivers at most one result to callbacklistener.
     */
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager arg0, int type) {
           // The registers are restored before the result is forwarded, so the caller's callback
           // already runs with the default RF settings.
           setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
            LogUtil.si(getClass(), "onCardDetected =  " + type);
            cardManager.unregisterListener(listener);
            LogUtil.si(getClass(),"返回寻卡结果");
            LogUtil.si(getClass(),"Return find card results");
            // The detected card type is forwarded unchanged to the caller's onSuccess.
            callbacklistener.onSuccess(type);

        }

        @Override
        public void onError(PosCardManager arg0, int errCode, int subErrCode) {
            // The same restore and unregister steps as onCardDetected, done before the error is
            // reported.
            setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
            LogUtil.si(getClass(), "onError =  " + errCode+" "+subErrCode);
            cardManager.unregisterListener(listener);
            // errCode 1 is reported as a timeout and any other code as a general error. subErrCode
            // appears only in the log.
            if(1 == errCode) {
                callbacklistener.onError(errCode,"Find card timeout");

            }else{
                callbacklistener.onError(errCode,"Find card error");
            }
        }

        @Override
        public void onInfo(PosCardManager arg0, int infoCode, int subInfoCode) {
            // Info events are only logged. The listener stays registered and the caller is not
            // notified.
            LogUtil.si(getClass(), "onInfo =  " + infoCode+" "+subInfoCode);
        }
    };

}
