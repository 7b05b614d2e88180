package com.tormerix.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Turns a list (e.g. a key's owner list) into one string and back. The list is serialized and
 * written as Base64 text, so its elements (Serializable) come back as they went in.
 */
public class StringListConvert {

    public static String ListToString(List<Object> list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(list);
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> StringToList(String s) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
        try {
            return (List<Object>) in.readObject();
        } finally {
            in.close();
        }
    }
}
