/*
 * Checks the application start that the manifest triggers. The crash handler, database and
 * services must come up as the shipped config.xml asks, the crash handler must log exceptions and
 * pass them on, and start-up must still complete when config.xml cannot be read. NoConfigApp swaps
 * in an application context over the system assets, which lack config.xml, and a test selects it
 * through the Config annotation.
 */
package com.tormerix.base.application;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.exception.CrashHandler;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 1: the application start driven by assets/config.xml. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** An app whose own assets are out of reach, so config.xml cannot be read. */
    public static class NoConfigApp extends BaseApplication {
        /**
         * Created on first request and then reused, so every caller gets the same wrapper,
         * including start-up code that stores the context; unreadableConfigStillInitialises
         * compares the two with assertSame.
         */
        private Context ctx;

        @Override
        public Context getApplicationContext() {
            if (ctx == null) {
                ctx = new ContextWrapper(this) {
                    @Override
                    public AssetManager getAssets() {
                        return AssetManager.getSystem();
                    }
                };
            }
            return ctx;
        }
    }

    @Test
    public void bootsFromManifestWithConfigFlags() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        // debug 0: crash handler; initDataBase 1: database; initServiceManager 1: services
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(app.getDatabasePath("tormerix.db").exists());
        assertSame(app, GlobalTransData.getInstance().mContext);
        assertEquals("com.tormerix", GlobalTransData.getInstance().vData.appPackageName);
        assertEquals("2.0.21_20181205", ServiceManager.getInstence().SDK_VERSION);
        assertEquals("2.0.19", AppUtil.getProp("sys.pos.main_sdk_version", null));
    }

    @Test
    public void crashHandlerLogsAndHandsOn() {
        // The previous default handler is saved here and restored in finally, so the recorder
        // installed below does not leak into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            // The recorder is installed before init so the hand-off can be seen; init runs twice
            // and the exception must still reach the recorder afterwards.
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn[0]);
            assertTrue(ShadowLog.getLogsForTag("CrashHandler").stream().anyMatch(l -> l.msg.contains("boom")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    @Config(application = NoConfigApp.class)
    public void unreadableConfigStillInitialises() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // With only system assets in reach, reading any node of config.xml must throw
            // InitException, yet start-up still creates the database and stores the substituted
            // context.
            new XMLmanager().getNodeInt(app.getApplicationContext(), "config.xml", "debug");
            fail("config.xml should be unreadable here");
        } catch (InitException expected) {
        }
        assertTrue(app.getDatabasePath("tormerix.db").exists());
        assertSame(app.getApplicationContext(), GlobalTransData.getInstance().mContext);
    }

    @Test(expected = InitException.class)
    public void missingNodeIsInitException() throws InitException {
        new XMLmanager().getNodeInt(RuntimeEnvironment.getApplication(), "config.xml", "noSuchNode");
    }
}
