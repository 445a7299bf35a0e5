/*
 * Robolectric test for the me tab. It reads the right-hand text of rows found by their label and
 * checks the identity and like counts. It then opens each row, checks the request code, sends back
 * RESULT_CANCELED and checks that the row refreshes from the new identity or table contents. A
 * last click on the setting view starts SetActivity.
 */
package com.gartato.presentapp.main.me;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.setting.AgeAndSexActivity;
import com.gartato.presentapp.setting.SetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MainMePageTest extends AppTestBase {

    /**
     * Finds the label view, goes up to its parent row and reads that row's right_text, so the
     * label and value must share one parent.
     */
    private static String Right(MainActivity main, String row) {
        return ((TextView) ((android.view.View) FindText(main.getWindow().getDecorView(), row).getParent())
                .findViewById(R.id.right_text)).getText().toString();
    }

    /** Clicks a row, checks the screen and request code it starts, and returns to the main screen. */
    private static Intent OpenAndReturn(MainActivity main, String row, Class<?> screen, int requestCode) {
        ClickText(main, row);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Even a cancelled result must make the page refresh; the checks after each call rely on
        // it.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        return started.intent;
    }

    @Test
    public void IdentityAndLikeCountsShowAndRefreshOnReturn() {
        SetIdentity(1, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu4).performClick();
        assertEquals("男+大学生", Right(main, "我的身份"));
        assertEquals("0", Right(main, "我喜欢的礼物"));
        assertEquals("0", Right(main, "我喜欢的攻略"));

        // The identity changes while the tab is showing, so only the return from the identity
        // screen can pick it up.
        SetIdentity(2, 5);
        Intent edit = OpenAndReturn(main, "我的身份", AgeAndSexActivity.class, 401);
        // The identity screen is started with IsStart set to false.
        assertFalse(edit.getBooleanExtra("IsStart", true));
        assertEquals("女+资深老鸟", Right(main, "我的身份"));

        // The rows are inserted while the tab still shows 0; the count 2 appears only after
        // returning from the list.
        GlobalData.AppDb.execSQL("INSERT INTO like_goods (GoodsID,LikeTime) VALUES (?,?)", new Object[]{"1001", "2026-12-01"});
        GlobalData.AppDb.execSQL("INSERT INTO like_goods (GoodsID,LikeTime) VALUES (?,?)", new Object[]{"1002", "2026-12-02"});
        OpenAndReturn(main, "我喜欢的礼物", LikeGoodsActivity.class, 402);
        assertEquals("2", Right(main, "我喜欢的礼物"));

        GlobalData.AppDb.execSQL("INSERT INTO like_strategy (StrategyID,LikeTime) VALUES (?,?)", new Object[]{3, "2026-12-03"});
        OpenAndReturn(main, "我喜欢的攻略", LikeStrategyActivity.class, 403);
        assertEquals("1", Right(main, "我喜欢的攻略"));

        main.findViewById(R.id.setting).performClick();
        assertEquals(SetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
