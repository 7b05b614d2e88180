/*
 * Lets JavaScript turn LEDs on or off or make them blink through the accessory manager. Both
 * overloads check idx against a fixed list of allowed values before calling the manager.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class LEDBinder extends BaseService {
    private PosAccessoryManager mPosAccessoryManager;

    public LEDBinder(Context context) {
        androidContext = context;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
    }

    /**
     * The allowed idx values; idx is passed to the manager unchanged, so these are the manager's
     * own LED values, for example 16 is accepted while 17 is not in the list.
     */
    private static final int[] ledTypes  = {
            16,
            32,
            128,
            64
    };

    /**
     * 点亮对应的LED索引灯
     *
     * @param idx 选定的灯索引
     * @param flag true点亮打开 false关闭
     */
    @JavascriptInterface
    public boolean enableLedIndex(int idx, boolean flag) throws Exception {
        LogUtil.si(this.getClass(), "led");
        validateInclude(idx, "idx", ledTypes);
        mPosAccessoryManager.setLed(idx, flag);
        // Returns true once the manager call returns; no result from the manager is checked.
        return true;
    }


    /**
     * 闪烁对应的LED索引灯
     *
     * @param idx 灯索引
     * @param onMs 灯亮时长
     * @param offMs 灯不亮时长
     */
    @JavascriptInterface
    public boolean enableLedIndex(int idx, int onMs, int offMs) throws Exception {
        LogUtil.si(this.getClass(), "led");
        validateInclude(idx, "idx", ledTypes);
        // onMs and offMs are passed through unchanged, with no range check.
        mPosAccessoryManager.setLedFlash(idx, onMs, offMs);
        return true;
    }
}
