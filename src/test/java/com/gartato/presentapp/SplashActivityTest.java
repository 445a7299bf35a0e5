/*
 * Runs SplashActivity in two situations and checks which screen it opens. The first is a first
 * run, followed by a run after a sex has been stored. The second is a boot start without a
 * context, which must leave no half-copied database behind.
 */
package com.gartato.presentapp;

import android.content.ContentValues;
import android.content.Intent;

import com.gartato.presentapp.alarm.AlarmReceiverForPowerOn;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.setting.AgeAndSexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    /**
     * Gives the splash window focus and checks that nothing starts right away. After three seconds
     * of main-looper time it expects the splash to be finishing, and returns the intent it
     * started.
     */
    private Intent Launch() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.windowFocusChanged(true);
        SplashActivity activity = controller.get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void FirstRunOpensAgeAndSexThenChosenSexOpensMain() throws Exception {
        Intent intent = Launch();
        assertEquals(AgeAndSexActivity.class.getName(), intent.getComponent().getClassName());
        // IsStart true marks the first-run path. The later assertion checks the stored value of
        // setting 5 after InitApp runs.
        assertTrue(intent.getBooleanExtra("IsStart", false));
        assertEquals("1001", GlobalData.LocalSettingMap.get(5));

        ContentValues cv = new ContentValues();
        cv.put("SettingValue", "1");
        // Setting 2 holds the sex, so storing "1" marks the identity as chosen.
        GlobalData.AppDb.update("setting", cv, "SettingID=?", new String[]{"2"});
        // Closing and clearing the database before ResetApp makes the next Launch open it again,
        // as a new process would.
        GlobalData.AppDb.close();
        GlobalData.AppDb = null;
        ResetApp();

        intent = Launch();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void FailedDatabaseCopyLeavesNothingSoTheNextStartCopiesAgain() throws Exception {
        // Started by the boot receiver before any screen, the app has no context to copy from.
        GlobalData.AppContext = null;
        // The receiver is expected to throw. The two file checks after it show that no database
        // file and no version file were left behind.
        assertThrows(RuntimeException.class, () -> new AlarmReceiverForPowerOn().onReceive(App, new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertFalse(new File(App.getFilesDir(), "database/database.db").exists());
        assertFalse(new File(App.getFilesDir(), "database/db_version.txt").exists());

        ResetApp();
        // With nothing left on disk, the next start goes through first-run setup again.
        assertEquals(AgeAndSexActivity.class.getName(), Launch().getComponent().getClassName());
    }
}
