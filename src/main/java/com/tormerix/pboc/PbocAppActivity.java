package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The PBOC payment flow after a card is found, driven by the messages PBOCBinder and comService
 * send to its main-thread handler: 3 card and amount ready, 2 application selected, 5 card info
 * confirmed, 11 cardholder verified, 9000 online answer given.
 */
public class PbocAppActivity {
    public static PosEmvCoreManager mPosEmv = PosEmvCoreManager.getDefault();

    /** Chip data sent online (field 55), taken from the EMV core when present. */
    private static final int[] ICC_TAGS = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A,
            0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84,
            0x9F09, 0x9F41};

    private static PbocAppActivity instance;
    private final GlobalTransData mApp = GlobalTransData.getInstance();
    private volatile int iUserSel;
    private volatile Intent respData;
    /** The card data of the running transaction (message 2 on). */
    private volatile OutputQPBOCResult mCardResult;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.si(PbocAppActivity.class, "handleMessage " + msg.what);
            switch (msg.what) {
            case 3:
                onCardReady();
                break;
            case 2:
                readIccCard();
                break;
            case 5:
                PbocCallbackHandler.getInstence().notifyResult(11, 0, new Intent());
                break;
            case 11:
                goOnline();
                break;
            case 9000:
                doAfterOnlineProcess(new Intent());
                break;
            default:
                break;
            }
        }
    };

    private PbocAppActivity() {
    }

    public static synchronized PbocAppActivity getInstance() {
        if (instance == null) {
            instance = new PbocAppActivity();
        }
        return instance;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /** The application chosen (0-based) in answer to type 2. */
    public void setIUserSel(int index) {
        iUserSel = index;
    }

    /** The online answer: extra "respCode" (e.g. "00") and "icData" (issuer TLVs, optional). */
    public void setRespData(Intent respData) {
        this.respData = respData;
    }

    /** Message 3: the card found and the amount are known. */
    private void onCardReady() {
        mCardResult = null;
        switch (mApp.CardType) {
        case 258:
            readMagCard();
            break;
        case 259:
            startEmv();
            break;
        case 260:
            if (mApp.ifQSupport) {
                QPbocActivity.getInstance().startTrans();
            } else {
                startEmv();
            }
            break;
        default:
            LogUtil.e(getClass(), "no card for type " + mApp.CardType);
            break;
        }
    }

    private void readMagCard() {
        PosCardInfo info = new PosCardInfo();
        if (PosCardManager.getDefault().getCardInfo(258, info) != 0 || info.track2 == null
                || info.track2.indexOf('=') < 0) {
            fail();
            return;
        }
        String track2 = info.track2;
        String pan = track2.substring(0, track2.indexOf('='));
        OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
        out.setPAN(pan);
        out.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
        out.setTrack(track2);
        out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2.getBytes()));
        PbocCallbackHandler.getInstence().notifyResult(8, 64257, out.getIntent());
    }

    /** Contact chip: the amount goes to the EMV core; several applications are offered (type 2). */
    private void startEmv() {
        long amt = Long.parseLong(mApp.mCurrTran.getAmt());
        mPosEmv.EmvSetTlvData(0x9F02, BCDHelper.StrToBCD(String.format(Locale.US, "%012d", amt)));
        List<String> apps = mPosEmv.EmvGetAppList();
        if (apps.isEmpty()) {
            fail();
        } else if (apps.size() > 1) {
            Intent data = new Intent();
            data.putStringArrayListExtra("appList", new ArrayList<>(apps));
            PbocCallbackHandler.getInstence().notifyResult(2, 0, data);
        } else {
            iUserSel = 0;
            readIccCard();
        }
    }

    /** Message 2: selects the application and reports the card data (type 5). */
    private void readIccCard() {
        if (mPosEmv.EmvSelectApp(iUserSel) != 0) {
            fail();
            return;
        }
        String track2 = AppUtil.removeTailF(hexTlv(0x57));
        String pan = AppUtil.removeTailF(hexTlv(0x5A));
        if (pan == null && track2 != null && track2.indexOf('D') > 0) {
            pan = track2.substring(0, track2.indexOf('D'));
        }
        if (pan == null) {
            fail();
            return;
        }
        OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
        out.setPAN(pan);
        out.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
        out.setTrack(track2);
        String expiry = hexTlv(0x5F24);
        out.setExpiredDate(expiry == null ? null : expiry.substring(0, 4));
        out.setCardSeqNum(hexTlv(0x5F34));
        mCardResult = out;
        PbocCallbackHandler.getInstence().notifyResult(5, 0, new Intent(out.getIntent()));
    }

    /** Message 11: the card data and the chip data go to the caller for the online request. */
    private void goOnline() {
        if (mCardResult == null) {
            fail();
            return;
        }
        Intent data = new Intent(mCardResult.getIntent());
        new OutputQPBOCResult(data).setKernelData(iccData());
        PbocCallbackHandler.getInstence().notifyResult(8, 64257, data);
    }

    /**
     * Reports 513 when the online response code is "00", else 516. For a contact chip card the
     * answer goes to the EMV core first and resultData gets the card data and the chip data.
     */
    public void doAfterOnlineProcess(Intent resultData) {
        Intent resp = respData;
        String respCode = resp == null ? null : resp.getStringExtra("respCode");
        LogUtil.si(getClass(), "online respCode " + respCode);
        OutputQPBOCResult card = mCardResult;
        if (card != null) {
            if (respCode != null) {
                mPosEmv.EmvSetOnlineResult(respCode.getBytes(), resp.getByteArrayExtra("icData"));
            }
            resultData.putExtras(card.getIntent());
            new OutputQPBOCResult(resultData).setKernelData(iccData());
        }
        PbocCallbackHandler.getInstence().notifyResult(8, "00".equals(respCode) ? 513 : 516,
                new Intent(resultData));
    }

    private void fail() {
        PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
    }

    private String hexTlv(int tag) {
        byte[] v = mPosEmv.EmvGetTlvData(tag);
        return v == null ? null : BCDHelper.bcdToString(v, 0, v.length);
    }

    /** The ICC_TAGS the EMV core holds, as TLVs. */
    private byte[] iccData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : ICC_TAGS) {
            byte[] v = mPosEmv.EmvGetTlvData(tag);
            if (v != null) {
                byte[] tlv = new byte[v.length + 5];
                int len = AppUtil.TLVAppend((short) tag, v, 0, tlv, 0, v.length);
                out.write(tlv, 0, len);
            }
        }
        return out.toByteArray();
    }
}
