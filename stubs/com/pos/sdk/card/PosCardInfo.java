/*
 * Stand-in for the terminal's device SDK (not the real SDK): what the card reader tells about the
 * card in it (its type code and, for a magnetic card, its tracks).
 */
package com.pos.sdk.card;

public class PosCardInfo {
    public int cardType;
    public String track1;
    public String track2;
    public String track3;

    @Override
    public String toString() {
        return "PosCardInfo{cardType=" + cardType + ", track1=" + track1 + ", track2=" + track2
                + ", track3=" + track3 + "}";
    }
}
