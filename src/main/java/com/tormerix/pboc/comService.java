package com.tormerix.pboc;

import android.content.Intent;
import android.os.Bundle;

import com.pos.sdk.card.PosCardManager;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * Card search behind PBOCBinder: opens the magnetic, contact and contactless readers, waits for a
 * card and starts the payment flow on the first one found.
 */
public class comService {
    /** Set by the first detection event of a search, so that only one event counts. */
    public static boolean ListenerLock = false;

    private static comService instance;
    private final PosCardManager mCardManager = PosCardManager.getDefault();
    private final GlobalTransData mApp = GlobalTransData.getInstance();

    private comService() {
    }

    public static synchronized comService getInstance() {
        if (instance == null) {
            instance = new comService();
        }
        return instance;
    }

    /**
     * Opens the readers and searches for a card for SearchCardTimeout seconds; the card type
     * found goes to GlobalTransData.CardType.
     */
    public void SendMagCardInitCmd() {
        LogUtil.si(getClass(), "SendMagCardInitCmd " + mApp.SearchCardTimeout);
        mApp.CardType = 0;
        mCardManager.registerListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt("magcard-fetch-data-type", 1);
        mCardManager.open(6, bundle);
        bundle = new Bundle();
        bundle.putInt("icccard-slot", 0);
        mCardManager.open(3, bundle);
        bundle = new Bundle();
        bundle.putInt("icccard-reset-after-detect", 0);
        bundle.putString("picccard-mode", "a,b");
        int ret = mCardManager.detectCard(bundle, mApp.SearchCardTimeout * 1000);
        if (ret != 0) {
            LogUtil.e(getClass(), "detectCard " + ret);
            mCardManager.unregisterListener(listener);
            PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
        }
    }

    /** Stops listening and closes the readers. */
    public void releaseDev() {
        mCardManager.unregisterListener(listener);
        mCardManager.close();
    }

    /** True for the first detection event of a search. */
    private static synchronized boolean takeLock() {
        if (ListenerLock) {
            return false;
        }
        ListenerLock = true;
        return true;
    }

    private boolean isAmountSet() {
        String amt = mApp.mCurrTran.getAmt();
        return amt != null && !amt.isEmpty() && Long.parseLong(amt) > 0;
    }

    private final PosCardManager.EventListener listener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager manager, int cardType) {
            LogUtil.si(comService.class, "onCardDetected " + cardType);
            if (!takeLock()) {
                return;
            }
            mCardManager.unregisterListener(this);
            mApp.CardType = cardType;
            if (isAmountSet()) {
                PbocAppActivity.getInstance().getHandler().sendEmptyMessage(3);
            } else {
                // the flow goes on when setAmount sends message 3
                PbocCallbackHandler.getInstence().notifyResult(3, 0, new Intent());
            }
        }

        @Override
        public void onError(PosCardManager manager, int error, int extra) {
            LogUtil.si(comService.class, "onError " + error + " " + extra);
            if (!takeLock()) {
                return;
            }
            mCardManager.unregisterListener(this);
            PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
        }

        @Override
        public void onInfo(PosCardManager manager, int info, int extra) {
            LogUtil.si(comService.class, "onInfo " + info + " " + extra);
        }
    };
}
