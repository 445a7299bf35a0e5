/*
 * Robolectric tests for the main screen. They cover the base data load that fills
 * GlobalData.WebSettingMap and hides the unload overlay, the four tab buttons kept in step with
 * the pager, and the double back press that exits only within two seconds. The splash tests tie
 * together setting 5 in LocalSettingMap, the setting table row and a file under external storage.
 * They check that a newer web value is downloaded only when the local value is above 1000 and
 * below the web one. SetIdentity is called before each activity is built.
 */
package com.gartato.presentapp.main;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.SplashActivity;
import com.gartato.presentapp.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /** The unload overlay: the last child of the activity's root (the class page has one too). */
    static View Overlay(MainActivity main) {
        // Relies on the overlay being the second child of the root layout; reordering that layout
        // breaks every wait that uses this.
        return ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void BaseDataFillsWebSettingsAndHidesOverlayEvenWhenServerIsDown() {
        SetIdentity(1, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting keys 1, 4 and 5 come from the base data; the overlay is hidden once that load
        // ends.
        Until(() -> Overlay(main).getVisibility() == View.GONE);
        assertEquals("3", GlobalData.WebSettingMap.get(1));
        assertEquals("2", GlobalData.WebSettingMap.get(4));
        assertEquals("1002", GlobalData.WebSettingMap.get(5));

        // With the server stopped the load fails, and the overlay must still reach GONE rather
        // than stay up.
        Server.Stop();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        Until(() -> Overlay(offline).getVisibility() == View.GONE);
    }

    @Test
    public void TabsSwitchPagesAndBackTwiceWithinTwoSecondsExits() throws Exception {
        SetIdentity(1, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        main.findViewById(R.id.menu2).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.menu3).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Swiping the pager must check the matching radio, the reverse direction of the clicks
        // above.
        pager.setCurrentItem(3);
        assertTrue(((RadioButton) main.findViewById(R.id.menu4)).isChecked());
        main.findViewById(R.id.menu1).performClick();
        assertEquals(0, pager.getCurrentItem());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The first back press only shows a toast and does not finish.
        assertEquals("再按一次退出礼物专家", ShadowToast.getTextOfLatestToast());
        // The app reads the wall clock, so the wait is real.
        Thread.sleep(2100);
        // After more than two seconds the press counts as a first press again: no finish, and a
        // second toast.
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes within two seconds of the previous one, so the activity finishes.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void NewerSplashIsDownloadedSavedAndShownAtTheNextStart() {
        SetIdentity(1, 3);
        File pic = new File(Environment.getExternalStorageDirectory(), "Gartato/pic/splash.jpg");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Local setting 5 reaches the web value 1002 only once the download is done, so it is the
        // wait condition.
        Until(() -> "1002".equals(GlobalData.LocalSettingMap.get(5)));
        Cursor c = GlobalData.AppDb.rawQuery("SELECT SettingValue FROM setting WHERE SettingID=?", new String[]{"5"});
        c.moveToFirst();
        assertEquals("1002", c.getString(0));
        // A non-empty file shows the picture itself was written, not only the setting.
        assertTrue(pic.length() > 0);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView img = splash.findViewById(R.id.display_img);
        // SplashActivity loads the saved file at start; the 80-pixel bitmap width is what shows
        // the downloaded picture is the one displayed.
        assertEquals(80, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void SplashIsNotFetchedUnlessLocalIsAbove1000AndWebIsNewer() throws Exception {
        File pic = new File(Environment.getExternalStorageDirectory(), "Gartato/pic/splash.jpg");
        // Two cases: 1000 is not above 1000, and 1002 is not below the web value 1002, so neither
        // may fetch.
        for (String local : new String[]{"1000", "1002"}) {
            SetIdentity(1, 3);
            GlobalData.LocalSettingMap.put(5, local);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Until(() -> Overlay(main).getVisibility() == View.GONE);
            // The overlay hiding only shows base data arrived; the sleep and idle give a wrongly
            // started download time to write the file, so its absence means something.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(pic.exists());
            assertEquals(local, GlobalData.LocalSettingMap.get(5));
        }
    }
}
