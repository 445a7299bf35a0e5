package com.gartato.presentapp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartato.presentapp.alarm.AlarmClockHelper;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.InitApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gives each test the app as a fresh install (static state cleared, the application context set
 * the way SplashActivity sets it) and a fresh stub shop server that ServerHost points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application App;
    protected ShopServer Server;

    @Before
    public void StartServer() throws Exception {
        ResetApp();
        Server = ShopServer.Start();
        GlobalData.ServerHost = Server.GetHost();
    }

    @After
    public void StopServer() {
        Server.Stop();
        if (GlobalData.AppDb != null) GlobalData.AppDb.close();
    }

    protected void ResetApp() throws Exception {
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

    /** Runs InitApp as the first screen does, so the database and settings are in place. */
    protected void InitData() {
        InitApp.InitData(App);
    }

    /** Stores the user's sex (1 male, 2 female) and age range (1 to 5) as AgeAndSexActivity does. */
    protected void SetIdentity(int sex, int age) {
        InitData();
        for (int id = 2; id <= 3; id++) {
            String value = String.valueOf(id == 2 ? sex : age);
            ContentValues cv = new ContentValues();
            cv.put("SettingValue", value);
            GlobalData.AppDb.update("setting", cv, "SettingID=?", new String[]{String.valueOf(id)});
            GlobalData.LocalSettingMap.put(id, value);
        }
    }

    /** Opens the activity that from started last, checking that it is of class cls. */
    protected static <T extends Activity> T Follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The first TextView under root showing exactly text, or null. */
    protected static TextView FindText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = FindText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or the nearest parent of it that takes clicks. */
    protected static void ClickText(Activity activity, String text) {
        View v = FindText(activity.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
