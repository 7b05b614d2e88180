package com.bw.jni.entity;

/**
 * Terminal information (terminal type, capabilities, country, currency ...), as TLV.
 */
public class TerminalInfoKernel extends TlvBlock {
}
