/*
 * Exercises SetActivity's rows: feedback and about open their activities, and the update check
 * reacts to key 4 of GlobalData.WebSettingMap. The three update states run in order in one test,
 * because each step changes WebSettingMap before the next click. The toast and dialog are read as
 * the latest ones shown.
 */
package com.gartato.presentapp.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetActivityTest extends AppTestBase {

    @Test
    public void RowsOpenFeedbackAndAboutWhichShowsTheVersion() {
        InitData();
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        ClickText(set, "意见反馈");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        ClickText(set, "关于礼物专家");
        AboutActivity about = Follow(set, AboutActivity.class);
        assertEquals("礼物专家 V1.0", ((TextView) about.findViewById(R.id.app_name)).getText().toString());
    }

    @Test
    public void CheckUpdateReportsNoNetworkUpToDateOrOffersTheNewerApk() {
        InitData();
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        ClickText(set, "检查更新");
        // Before key 4 is put into WebSettingMap here, the check reports a network problem and
        // opens no dialog.
        assertEquals("网络异常，无法检测更新", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        GlobalData.WebSettingMap.put(4, "1");
        ClickText(set, "检查更新");
        // A value of "1" is treated as the current version, so only the up-to-date toast appears.
        assertEquals("礼物专家已是最新版本，无需更新", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A value of "2" is newer, and the offered download is named after it: app/PresentApp2.apk
        // under the server host.
        GlobalData.WebSettingMap.put(4, "2");
        ClickText(set, "检查更新");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the button click runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Server.GetHost() + "app/PresentApp2.apk", intent.getDataString());
    }
}
