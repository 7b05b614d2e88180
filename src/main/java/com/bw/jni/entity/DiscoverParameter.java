package com.bw.jni.entity;

/**
 * Discover contactless kernel parameters, as TLV.
 */
public class DiscoverParameter extends TlvBlock {
}
