/*
 * Opens the private preferences file named by PREFERENCES when the object is built. mPrefs is the
 * only state and stays fixed for the object's life.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * POS transaction statistics (transaction counts), kept in SharedPreferences.
 */
public class TranParam {
    private static final String PREFERENCES = "tran_param";

    private final SharedPreferences mPrefs;

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    public TranParam(Context context) {
        mPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
