/*
 * Stand-in for the terminal's device SDK (not the real SDK): the printer information holder, which
 * PrintService only creates.
 */
package com.pos.sdk.printer;

public class PosPrinterInfo {
    public PosPrinterInfo() {
    }
}
