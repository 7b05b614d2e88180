package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/**
 * Result of an ISO15693 card exchange.
 */
public interface OnViccTransmitListener {
    void onSuccess(PosByteArray rsp);

    void onError();
}
