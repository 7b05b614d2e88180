package com.bw.jni.entity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of parameter blocks of one kind.
 */
public class KernelList<T extends IKernel> {
    private final List<T> list = new ArrayList<>();

    public void add(T element) {
        list.add(element);
    }

    public List<T> all() {
        return list;
    }

    /** The elements' TLV bytes one after another. */
    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (T element : list) {
            byte[] b = element.build();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
