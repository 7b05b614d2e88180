/*
 * Holds one field's layout settings as plain values with no checks. IsoPackage keeps these fields
 * in file order.
 */
package com.tormerix.packet8583.model;

/**
 * One ISO 8583 field of packet8583.xml: its number, data type, length, length type and alignment.
 */
public class IsoField {
    /**
     * The id is kept as text, not as a number, so any comparison or sorting by field number must
     * convert it first.
     */
    private String id;
    private String type;
    /**
     * This is 0 until setLength is called. The String members stay null until their setters run.
     */
    private int length;
    private String lengthType;
    private String align;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getLengthType() {
        return lengthType;
    }

    public void setLengthType(String lengthType) {
        this.lengthType = lengthType;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    @Override
    public String toString() {
        // Prints all five values, and unset strings show as "null", so a field with missing
        // attributes is easy to spot.
        return "IsoField[id=" + id + ", type=" + type + ", length=" + length
                + ", lengthType=" + lengthType + ", align=" + align + "]";
    }
}
