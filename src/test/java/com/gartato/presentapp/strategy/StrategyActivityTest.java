/*
 * Tests StrategyActivity, the strategy list for one group, against the local server's
 * GetStrategyList. Open passes GroupID and GroupName and waits for the loaded view to become
 * visible, since rows arrive asynchronously. The tests then check one row's texts, that a click
 * opens StrategyItemActivity with the strategy id, and that the last row's picture loads only
 * after the list is released and scrolled to its end.
 */
package com.gartato.presentapp.strategy;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StrategyActivityTest extends AppTestBase {

    /**
     * Calls InitData itself, so every test that opens a list starts from it; visibility of
     * R.id.loaded is the sign that the rows have been filled.
     */
    private StrategyActivity Open(int group, String name) {
        InitData();
        Intent intent = new Intent().putExtra("GroupID", group).putExtra("GroupName", name);
        StrategyActivity list = Robolectric.buildActivity(StrategyActivity.class, intent).setup().get();
        Until(() -> list.findViewById(R.id.loaded).getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void GroupRowsShowAndOpenTheirStrategy() {
        StrategyActivity list = Open(102, "生日");
        // GetStrategyList returns a group's rows newest date first, so child 0 is the latest
        // strategy of group 102, shown with its like count 66.
        StrategyItem first = (StrategyItem) ((ViewGroup) list.findViewById(R.id.container)).getChildAt(0);
        assertNotNull(FindText(first, "好朋友的实用派礼物"));
        assertNotNull(FindText(first, "66"));

        ClickText(list, "生日礼物不走寻常路");
        StrategyItemActivity item = Follow(list, StrategyItemActivity.class);
        assertEquals("3", item.getIntent().getStringExtra("StrategyID"));
    }

    @Test
    public void PicturesFollowAFlingToWhereTheListStops() {
        StrategyActivity list = Open(207, "好朋友");
        ViewGroup rows = list.findViewById(R.id.container);
        // Group 207 has eight strategies, so the last row, child 7, is expected to be out of view
        // and its picture still empty after a second of idling.
        assertEquals(8, rows.getChildCount());
        ImageView last = rows.getChildAt(7).findViewById(R.id.display_img);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(last.getDrawable());

        // The finger lifts at the top, and the fling carries the list on to its end.
        ScrollView loaded = list.findViewById(R.id.loaded);
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, with no ACTION_DOWN before it; fullScroll then moves the list
        // to its end as a real fling would.
        loaded.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        loaded.fullScroll(View.FOCUS_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The picture is fetched from the server after scrolling settles, so the test waits for it
        // rather than asserting at once.
        Until(() -> last.getDrawable() != null);
    }
}
