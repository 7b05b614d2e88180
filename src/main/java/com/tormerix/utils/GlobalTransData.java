/*
 * Process-wide singleton holding the current transaction objects, the send and receive FieldInfo
 * tables, and assorted flags and timeouts. It also offers typed getters and setters over the
 * "global_data" SharedPreferences file. init must run before any of those getters or setters,
 * because mPrefs and mEditor are only assigned there. init fills the fields of the object it is
 * called on, so it must be called as getInstance().init(context) for the singleton to be the one
 * set up.
 */
package com.tormerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.define.CurrTranParam;
import com.tormerix.define.FieldInfo;
import com.tormerix.define.TermParam;
import com.tormerix.define.TranParam;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.verify.verifyData;

public class GlobalTransData {
    private static final String TAG = "GlobalTransData";

    private static final String PREFERENCES = "global_data";
    private SharedPreferences mPrefs;
    /**
     * A single editor is created in init and shared by all setters. Each setter calls commit,
     * which writes synchronously, and the boolean result is ignored.
     */
    private SharedPreferences.Editor mEditor;
    public Context mContext;
    //交易参数-刷卡，插卡，挥卡，电子现金
    public CurrTranParam mCurrTran;
    //终端参数-商户名称，号码，编号，PINK
    public TermParam mTerm;
    //POS交易统计参数-交易计数
    public TranParam mTran;
    /**
     * Sized 65 in init, so indexes 0 through 64 are valid, and init fills every slot with a
     * FieldInfo.
     */
    public FieldInfo[] mSendField;
    public FieldInfo[] mRecvField;
    public int CardType;
    public long ScanTimeout = 60;
    public String ScanBroadCast = "BarcodeResultAction";
    public int SearchCardTimeout = 60;
    public String spVersion = "";

    public boolean ifQSupport = true;
    public verifyData vData = null;
    public boolean DetectM1 = false;
    public boolean ifEMV_LOAD_SPEC = false;
    public boolean ifEMV_LOAD_UNSPEC = false;
    public int PowerKeyCount = 0;

    /**
     * Created lazily by whichever of getInstance or init runs first.
     */
    private static GlobalTransData instance = null;

    private GlobalTransData() {
    }

    public void init(Context context) {
        // Creates the shared instance if missing, but the assignments below still go to this
        // object.
        if (instance == null) {
            instance = new GlobalTransData();
        }
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();

        mCurrTran = new CurrTranParam(mContext);
        mTerm = new TermParam(mContext);
        mTran = new TranParam(mContext);
        mSendField = new FieldInfo[65];
        mRecvField = new FieldInfo[65];
        for (int i = 0; i < 65; i++) {
            mSendField[i] = new FieldInfo();
            mRecvField[i] = new FieldInfo();
        }
        // Every init clears the amount of the current transaction.
        mCurrTran.setAmt(null);
        // Calling init again replaces all these objects, discarding any state held in the previous
        // ones.
        vData = new verifyData();
    }

    public static GlobalTransData getInstance() {
        if (instance == null) {
            instance = new GlobalTransData();
        }
        return instance;
    }

    private static final String KSNPARAM = "ksn_param";

    public void setKsn(String ksn) {
        mEditor.putString(KSNPARAM, ksn);
        mEditor.commit();
    }

    public String getKsn() {
        // Returned until setKsn has stored a value.
        return mPrefs.getString(KSNPARAM, "11111111111111111111111111111111");
    }

    private static final String MERCHANT_ID = "merchant_id";

    private static final String TERMINAL_ID = "terminal_id";

    private static final String MERCHANT_NAME = "merchant_name";

    private static final String TPDU = "TPDU";

    private static final String TRACE_NO = "trace_no";

    private static final String BATCH_NO = "batch_no";

    private static final String AIDINIT = "aid_init";

    public void setAidInit(boolean init) {
        mEditor.putBoolean(AIDINIT, init);
        mEditor.commit();
    }

    public boolean getAidInit() {
        // false until setAidInit(true) has been committed.
        return mPrefs.getBoolean(AIDINIT, false);
    }

    private static final String CAPKINIT = "capk_init";

    public void setCapkInit(boolean init) {
        mEditor.putBoolean(CAPKINIT, init);
        mEditor.commit();
    }

    /**
     * false until setCapkInit(true) has been committed.
     */
    public boolean getCapkInit() {
        return mPrefs.getBoolean(CAPKINIT, false);
    }

    private static final String PINPADMODE = "pinpad_mode";

    /**
     * setPinpad InputMode
     *
     * @param inputMode: DUKPT==1, MK/SK==0
     */
    public void setPinpadMode(int inputMode) {
        mEditor.putInt(PINPADMODE, inputMode);
        mEditor.commit();
    }

    /*
     *get pinpad InputMode
     *
     * default: 1
     */
    public int getPinpadMode() {
        return mPrefs.getInt(PINPADMODE, 1);
    }


    private static final String SETFONT = "setfont";

    public void setSpecialFont(boolean setfont) {
        mEditor.putBoolean(SETFONT, setfont);
        mEditor.commit();
    }

    public boolean getSpecialFont() {
        // The stored preference is consulted only when the library check passes; otherwise the
        // result is always true, whatever was saved.
        if (ServiceManager.getInstence().getIsLibExist()) {
            LogUtil.si(getClass(), "打印so存在");
            return mPrefs.getBoolean(SETFONT, false);
        } else {
            return true;
        }

    }
}
