package com.tormerix.aidl;

import android.content.Intent;

/**
 * Receives the steps and the result of a PBOC transaction (PBOCBinder.startTransfer).
 */
public interface OnPBOCListener {

    /**
     * @param type   3 enter the amount, 2 select an application, 5 confirm the card info,
     *               11 online PIN, 8 result
     * @param result for type 8: 64257 card data ready (go online), 513 finished, 516 failed
     * @param data   the data of the step (OutputQPBOCResult extras for card data)
     */
    void onResult(int type, int result, Intent data);
}
