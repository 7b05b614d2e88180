/*
 * Drives BaseActivity's idle timeout on the main looper with simulated time. The screen finishes
 * once the timeout passes with no touch or key, a timeout of 0 keeps it open, and pausing stops
 * the count until resume.
 */
package com.tormerix.base.application;

import static org.junit.Assert.*;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen of the app built on BaseActivity. */
    public static class IdleActivity extends BaseActivity {
    }

    /**
     * Advances the main looper's clock by that many seconds, running every task that falls due
     * within the span.
     */
    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds * 1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void finishesAfterIdleTimeoutUnlessTouched() {
        // TermParam's idle timeout: 60 seconds when none is stored.
        IdleActivity a = Robolectric.buildActivity(IdleActivity.class).setup().get();
        assertEquals(60, a.getTimeoutSec());
        idle(40);
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(40);
        a.onKeyUp(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        // Worked timing: the touch at 40 s and the key-up at 80 s each restart the 60-second
        // count, so 59 s after the key the screen is still open, and it finishes at exactly 60 s.
        idle(59);
        assertFalse(a.isFinishing());
        idle(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void zeroTimeoutKeepsTheScreenOpen() {
        IdleActivity a = Robolectric.buildActivity(IdleActivity.class).setup().get();
        a.setTimeoutSec(0);
        idle(120);
        assertFalse(a.isFinishing());
    }

    @Test
    public void pauseStopsTheCountdown() {
        ActivityController<IdleActivity> c = Robolectric.buildActivity(IdleActivity.class).setup();
        c.pause();
        idle(120);
        assertFalse(c.get().isFinishing());
        c.resume();
        idle(60);
        assertTrue(c.get().isFinishing());
    }
}
