/*
 * Robolectric test for the home tab. It waits for ten strategy rows where the sixth picture has
 * loaded and the seventh has none, then checks a title and a like count. It scrolls to toggle the
 * top bar and clicks eight top buttons, two sets of four that open the same four screens in order.
 * A final row tap opens StrategyItemActivity with the strategy id as a String extra.
 */
package com.gartato.presentapp.main.home;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.alarm.AlarmActivity;
import com.gartato.presentapp.discover.DiscoverActivity;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.need.NeedActivity;
import com.gartato.presentapp.strategy.StrategyItemActivity;
import com.gartato.presentapp.what.WhatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainHomePageTest extends AppTestBase {

    private static void Move(ScrollView scroller, int y) {
        // The scroll position is set first and a MOVE is dispatched after it, so the page's touch
        // handling sees the new position.
        scroller.scrollTo(0, y);
        long now = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
    }

    @Test
    public void LatestStrategiesWithPicturesTopBarAndButtonsOpenTheirScreens() {
        SetIdentity(2, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScrollView scroller = main.findViewById(R.id.scroller);
        LinearLayout rows = scroller.findViewById(R.id.container);
        Until(() -> rows.getChildCount() == 10
                && ((ImageView) rows.getChildAt(5).findViewById(R.id.display_img)).getDrawable() != null);
        // Row 7 is still without a picture after row 6 has one.
        assertNull(((ImageView) rows.getChildAt(6).findViewById(R.id.display_img)).getDrawable());
        assertNotNull(FindText(rows.getChildAt(0), "好朋友的实用派礼物"));
        assertEquals("154", ((TextView) rows.getChildAt(1).findViewById(R.id.like_num)).getText().toString());

        View topBar = main.findViewById(R.id.top_bar);
        // At 400 the top bar shows; back at 0 it is hidden as INVISIBLE, not GONE.
        Move(scroller, 400);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        Move(scroller, 0);
        assertEquals(View.INVISIBLE, topBar.getVisibility());

        int[] buttons = {R.id.top_button1, R.id.top_button2, R.id.top_button3, R.id.top_button4,
                R.id.top_button11, R.id.top_button12, R.id.top_button13, R.id.top_button14};
        Class<?>[] screens = {WhatActivity.class, AlarmActivity.class, DiscoverActivity.class, NeedActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // i % 4 maps both sets of buttons, 1 to 4 and 11 to 14, onto the same four screens.
            assertEquals(screens[i % 4].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        rows.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StrategyItemActivity.class.getName(), intent.getComponent().getClassName());
        // The second row is expected to be strategy 3.
        assertEquals("3", intent.getStringExtra("StrategyID"));
    }
}
