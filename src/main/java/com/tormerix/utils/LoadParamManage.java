package com.tormerix.utils;

import com.bw.jni.LoadParam;
import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.TlvBlock;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.log.LogUtil;

import java.util.List;

/**
 * Loads AIDs and CA public keys into the EMV core: the lists saved through com.bw.jni.LoadParam
 * (the /EmvParam files) on first start, and single entries given as TLV bytes.
 */
public class LoadParamManage {
    private static LoadParamManage instance;

    private LoadParamManage() {
    }

    public static synchronized LoadParamManage getInstance() {
        if (instance == null) {
            instance = new LoadParamManage();
        }
        return instance;
    }

    /** Adds one AID parameter block (TLV bytes); 0 when the EMV core took it. */
    public int LoadAIDParam(byte[] aid, int len) {
        return PosEmvCoreManager.getDefault().EmvAddTermSptApp(aid, len);
    }

    /** Adds one CA public key block (TLV bytes); 0 when the EMV core took it. */
    public int LoadCAPKParam(byte[] capk, int len) {
        return PosEmvCoreManager.getDefault().EmvAddCapk(capk, len);
    }

    /** Loads the saved AID list; sets aid_init once a non-empty list is loaded in full. */
    public void writeAid() {
        List<AidKernel> aids = new LoadParam().getAidLoadParam().all();
        for (AidKernel aid : aids) {
            byte[] b = aid.build();
            if (LoadAIDParam(b, b.length) != 0) {
                LogUtil.e(getClass(), "LoadAIDParam failed");
                return;
            }
        }
        GlobalTransData.getInstance().setAidInit(!aids.isEmpty());
    }

    /** Loads the saved CAPK list; sets capk_init once a non-empty list is loaded in full. */
    public void writeCapk() {
        List<TlvBlock> capks = new LoadParam().getCapkLoadParam().all();
        for (TlvBlock capk : capks) {
            byte[] b = capk.build();
            if (LoadCAPKParam(b, b.length) != 0) {
                LogUtil.e(getClass(), "LoadCAPKParam failed");
                return;
            }
        }
        GlobalTransData.getInstance().setCapkInit(!capks.isEmpty());
    }
}
