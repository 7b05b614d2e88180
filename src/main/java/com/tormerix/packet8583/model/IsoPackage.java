package com.tormerix.packet8583.model;

import java.util.LinkedList;

/**
 * The ISO 8583 field layout in file order, with the root's compress flag.
 */
public class IsoPackage extends LinkedList<IsoField> {
    private String compress;

    public String getCompress() {
        return compress;
    }

    /** The root's compress attribute; null when the file has none. */
    public void setCompress(String compress) {
        this.compress = compress;
    }

    @Override
    public String toString() {
        return "IsoPackage[compress=" + compress + ", fields=" + super.toString() + "]";
    }
}
