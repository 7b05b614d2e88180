package com.tormerix.interfaces;

/**
 * Result of a card search.
 */
public interface OnDetectListener {
    /** A card was found; cardType is the reader's code for it. */
    void onSuccess(int cardType);

    /** The search failed: code 1 is a timeout; msg tells what happened. */
    void onError(int code, String msg);
}
