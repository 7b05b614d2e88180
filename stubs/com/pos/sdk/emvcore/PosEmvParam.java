/*
 * Stand-in for the terminal's device SDK (not the real SDK): the terminal parameters of the EMV
 * core, only handed to and from PosEmvCoreManager.
 */
package com.pos.sdk.emvcore;

public class PosEmvParam {
}
