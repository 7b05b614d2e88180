package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/**
 * Result of a command sent to a card.
 */
public interface OnApduCmdListener {
    /** rsp: the answer's data; sw: its status bytes, or null on channels that do not split them. */
    void onSuccess(PosByteArray rsp, byte[] sw);

    /** The command did not reach the card or the card did not answer. */
    void onError();
}
