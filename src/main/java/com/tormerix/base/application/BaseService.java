package com.tormerix.base.application;

import android.content.Context;

import com.tormerix.language.LanguageUtils;

/**
 * Base of the binders: holds the Android context and checks the callers' arguments.
 */
public class BaseService {
    protected Context androidContext;

    /** Throws when value is not one of allowed. */
    protected void validateInclude(int value, String name, int[] allowed) throws Exception {
        for (int a : allowed) {
            if (a == value) {
                return;
            }
        }
        throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                "参数" + name + "的值" + value + "不在允许范围内",
                "parameter " + name + " must be one of the allowed values, not " + value));
    }

    /** Throws when value is below min. */
    protected void validateMinNumber(long value, String name, long min) throws Exception {
        if (value < min) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                    "参数" + name + "不能小于" + min,
                    "parameter " + name + " must be >= " + min));
        }
    }

    /** Throws when value is null. */
    protected void validateNull(Object value, String name) throws Exception {
        if (value == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                    "参数" + name + "不能为空",
                    "parameter " + name + " must not be null"));
        }
    }
}
