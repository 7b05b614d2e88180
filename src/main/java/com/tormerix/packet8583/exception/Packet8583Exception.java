package com.tormerix.packet8583.exception;

import org.xml.sax.SAXException;

/**
 * An error in the ISO 8583 layout file; thrown from the SAX handler, it stops the parse.
 */
public class Packet8583Exception extends SAXException {

    public Packet8583Exception(String message) {
        super(message);
    }
}
