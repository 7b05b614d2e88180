/*
 * Stand-in for the terminal's device SDK (not the real SDK): the contactless (PICC) reader. Its
 * APDUs go to the card-reader stand-in, PosCardManager, and the card put in there answers them.
 */
package com.pos.sdk.cardreader;

import android.content.Context;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

public class PosCardReaderManager {
    private static final PosCardReaderManager sDefault = new PosCardReaderManager();
    private final PosPiccCardReader mPiccCardReader = new PosPiccCardReader();

    public static PosCardReaderManager getDefault(Context context) {
        return sDefault;
    }

    public PosPiccCardReader getPiccCardReader() {
        return mPiccCardReader;
    }

    public static class PosPiccCardReader {
        /** 0 with the answer in rsp and the status bytes in sw; -1 when no card is there. */
        public int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
            return PosCardManager.getDefault().transmitApduToCard(apdu, apdu.length, rsp, sw);
        }
    }
}
