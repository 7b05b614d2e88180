/*
 * Finishes the activity after a period without user input. onCreate reads that period, in seconds,
 * from the shared terminal settings. onResume, touches, key releases and returned activity results
 * each re-arm one delayed message on mHandler. Pausing, leaving, saving state and destroying
 * cancel it. When the message arrives, handlerTimeoutMsg runs and by default calls finish, while
 * setTimeoutSec changes the period and restarts the countdown.
 */
package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

public class BaseActivity extends Activity {
    private static final int MSG_TIME_OUT = 0X1E;
    private long mTimeoutSec = 0;
    protected GlobalTransData mApp;

    /**
     * Only MSG_TIME_OUT is acted on, and any other message code is ignored.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TIME_OUT:
                handlerTimeoutMsg();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = GlobalTransData.getInstance();

        // If there are no terminal settings, mTimeoutSec stays 0, which arms no countdown, and a
        // non-numeric value makes parseLong throw NumberFormatException.
        if (mApp.mTerm != null) {
            mTimeoutSec = Long.parseLong(mApp.mTerm.getIdleTimeoutSec());
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    protected void onDestroy() {
        LogUtil.si(this.getClass(), "onDestroy");
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogUtil.si(BaseActivity.class, "onPause");
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onPause();
    }

    @Override
    protected void onResume() {
        LogUtil.si(this.getClass(), "onResume");
        resetTimeOut();
        super.onResume();
    }

    public void resetTimeOut() {
        mHandler.removeMessages(MSG_TIME_OUT);
        // Converts seconds to milliseconds, e.g. 30 becomes 30000; removing first keeps at most
        // one pending timeout. A timeout of 0 sets no countdown.
        if (mTimeoutSec > 0)
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, mTimeoutSec * 1000);

    }

    /**
     * Subclasses can override this to react to idleness other than by closing the screen.
     */
    protected void handlerTimeoutMsg() {
        finish();
    }

    /**
     * A value of 0 or less cancels any pending countdown, because resetTimeOut removes the message
     * before deciding whether to arm a new one.
     */
    public void setTimeoutSec(long timeoutSec) {
        mTimeoutSec = timeoutSec;
        LogUtil.si(this.getClass(), "setTimeoutSec" + timeoutSec);
        resetTimeOut();
    }

    protected long getTimeoutSec() {
        return mTimeoutSec;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.si(this.getClass(), "onSaveInstanceState");
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
        LogUtil.si(this.getClass(), "onUserLeaveHint");
        // Cancelling here keeps a countdown from finishing the activity while the user is in
        // another app.
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onUserLeaveHint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.si(this.getClass(), "onTouchEvent");
        resetTimeOut();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This sees every touch before child views consume it, so touches handled by buttons also
        // reset the countdown, not only those reaching onTouchEvent.
        resetTimeOut();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.si(this.getClass(), "onKeyUp" + keyCode);
        resetTimeOut();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        resetTimeOut();
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Handler getHandler() {
        return mHandler;
    }

}
