/*
 * Stand-in for the terminal's device SDK (not the real SDK): the terminal information of the EMV
 * core, only handed to and from PosEmvCoreManager.
 */
package com.pos.sdk.emvcore;

public class PosTermInfo {
}
