/*
 * Drives AgeAndSexActivity through Robolectric in its two modes, first run (IsStart true) and a
 * later edit (IsStart false), and checks what it shows and what it stores. Each test opens the
 * screen through Open and reads the avatar's resource id through Avatar. It reads stored values
 * back from the setting table through Setting, so one run checks the screen, the database and
 * GlobalData.LocalSettingMap together.
 */
package com.gartato.presentapp.setting;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AgeAndSexActivityTest extends AppTestBase {

    /**
     * setup() creates, starts and resumes the activity before it is returned, and the IsStart
     * extra picks first-run or edit behaviour.
     */
    private AgeAndSexActivity Open(boolean isStart) {
        Intent intent = new Intent(App, AgeAndSexActivity.class).putExtra("IsStart", isStart);
        return Robolectric.buildActivity(AgeAndSexActivity.class, intent).setup().get();
    }

    private static int Avatar(AgeAndSexActivity a) {
        // Compares avatars by the resource id the drawable was created from, which the Robolectric
        // shadow records, so assertions can name R.mipmap ids instead of comparing bitmaps.
        return shadowOf(((ImageView) a.findViewById(R.id.ageandsex_avatar)).getDrawable()).getCreatedFromResId();
    }

    private static String Setting(int id) {
        // Expects the row to exist: with none, moveToFirst returns false and getString throws,
        // which fails the test rather than returning null.
        Cursor c = GlobalData.AppDb.rawQuery("SELECT SettingValue FROM setting WHERE SettingID=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void FirstRunPicksSexAndAgeKeepsBackAndOpensMain() {
        InitData();
        AgeAndSexActivity a = Open(true);
        assertEquals(View.GONE, a.findViewById(R.id.return_button).getVisibility());
        ClickText(a, "男");
        assertEquals(R.mipmap.ageandsex_male3, Avatar(a));
        ((SeekBar) a.findViewById(R.id.ageandsex_agerange)).setProgress(3);
        // The avatar number follows the age, which is the seek bar progress plus one: progress 3
        // here gives male4 and a stored age of "4", as progress 4 in the edit test gives male5.
        assertEquals(R.mipmap.ageandsex_male4, Avatar(a));

        // On first run the back key is answered with a toast and the activity stays open, so a
        // choice has to be confirmed.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("就选一个嘛……", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Confirming writes sex to setting row 2 and age to row 3, copies the age into
        // LocalSettingMap, finishes, and moves on to MainActivity.
        ClickText(a, "确定");
        assertEquals("1", Setting(2));
        assertEquals("4", Setting(3));
        assertEquals("4", GlobalData.LocalSettingMap.get(3));
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void EditRestoresTheIdentitySavesTheChangeAndReturns() {
        // The identity (1, 5) set here must come back on the edit screen as the male button
        // checked, progress 4 and avatar male5.
        SetIdentity(1, 5);
        AgeAndSexActivity a = Open(false);
        assertTrue(((RadioButton) a.findViewById(R.id.ageandsex_malebtn)).isChecked());
        assertEquals(4, ((SeekBar) a.findViewById(R.id.ageandsex_agerange)).getProgress());
        assertEquals(R.mipmap.ageandsex_male5, Avatar(a));

        // Switching to 女 keeps the age, so the avatar changes from male5 to female5, and saving
        // writes sex 2 while age stays 5.
        ClickText(a, "女");
        assertEquals(R.mipmap.ageandsex_female5, Avatar(a));
        ClickText(a, "确定");
        assertEquals("2", Setting(2));
        assertEquals("5", Setting(3));
        assertEquals("2", GlobalData.LocalSettingMap.get(2));
        assertTrue(a.isFinishing());
        // In edit mode confirming just finishes; unlike the first run, no activity is started
        // next.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
