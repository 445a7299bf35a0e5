package com.gartato.presentapp;

import android.app.Application;
import android.os.Looper;

import com.gartato.presentapp.alarm.AlarmClockHelper;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.InitApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives each test the app as a fresh install: static state cleared and the application context
 * set the way SplashActivity sets it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application App;

    @Before
    public void ResetApp() throws Exception {
        App = RuntimeEnvironment.getApplication();
        SetStatic(InitApp.class, "HasInit", false);
        SetStatic(AlarmClockHelper.class, "alarmClockList", null);
        GlobalData.AppDb = null;
        GlobalData.LocalSettingMap = null;
        GlobalData.WebSettingMap = null;
        GlobalData.AppContext = App;
        GlobalData.ScreenDensity = App.getResources().getDisplayMetrics().density;
        GlobalData.ScreenWidth = App.getResources().getDisplayMetrics().widthPixels;
        GlobalData.ScreenHeight = App.getResources().getDisplayMetrics().heightPixels;
    }

    @After
    public void CloseDb() {
        if (GlobalData.AppDb != null) GlobalData.AppDb.close();
    }

    /** Runs InitApp as the first screen does, so the database and settings are in place. */
    protected void InitData() {
        InitApp.InitData(App);
    }

    /** Idles the main looper until the condition holds, for replies from worker threads. */
    protected static void Until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void SetStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
