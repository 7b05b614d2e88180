package com.tormerix.utils;

/**
 * Card number and track helpers for the card results.
 */
public class DoCardInfoHelper {

    /**
     * The card number; when mask is set, all but the first 6 and the last 4 digits become '*'.
     */
    public static String formatCardNum(String pan, boolean mask) {
        if (!mask || pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * The expiry date (YYMM): the 4 digits after the track 2 separator ('=' on a magnetic
     * track, 'D' in chip data); null when there is none.
     */
    public static String getMagCardExtDate(byte[] track2) {
        String track = new String(track2);
        int sep = track.indexOf('=');
        if (sep < 0) {
            sep = track.toUpperCase().indexOf('D');
        }
        if (sep < 0 || track.length() < sep + 5) {
            return null;
        }
        return track.substring(sep + 1, sep + 5);
    }
}
