/*
 * Robolectric tests for the liked-strategies screen. Likes go into like_strategy through
 * ContentValues, and the list must show them newest first by LikeTime. A tap opens
 * StrategyItemActivity with the strategy id as a String extra. With no likes and the server
 * stopped, the empty view shows at once and the unload view stays hidden.
 */
package com.gartato.presentapp.main.me;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.strategy.StrategyItemActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LikeStrategyActivityTest extends AppTestBase {

    /**
     * Stores StrategyID as an int and LikeTime as text, the form the list sorts on.
     */
    private static void Like(int id, String time) {
        ContentValues cv = new ContentValues();
        cv.put("StrategyID", id);
        cv.put("LikeTime", time);
        GlobalData.AppDb.insert("like_strategy", null, cv);
    }

    @Test
    public void LikedStrategiesListNewestFirstAndOpen() {
        InitData();
        Like(7, "2016-03-01 09:00:00");
        // Strategy 4 is liked later than 7, so it is expected in the first row.
        Like(4, "2016-03-02 09:00:00");
        LikeStrategyActivity likes = Robolectric.buildActivity(LikeStrategyActivity.class).setup().get();
        // The loaded view becoming visible marks the end of the request, so the rows can be
        // counted after it.
        Until(() -> likes.findViewById(R.id.loaded).getVisibility() == View.VISIBLE);
        ViewGroup container = likes.findViewById(R.id.container);
        assertEquals(2, container.getChildCount());
        assertNotNull(FindText(container.getChildAt(0), "纪念日的小浪漫"));
        assertNotNull(FindText(container.getChildAt(1), "教师节感谢恩师"));

        // Clicking the second row's title opens strategy 7, whose id comes back as the String "7".
        ClickText(likes, "教师节感谢恩师");
        assertEquals("7", Follow(likes, StrategyItemActivity.class).getIntent().getStringExtra("StrategyID"));
    }

    @Test
    public void NoLikesShowEmptyViewWithoutRequest() {
        InitData();
        // The server is stopped before the screen is built, so the empty view showing at once
        // means it was chosen from the empty table.
        Server.Stop();
        LikeStrategyActivity likes = Robolectric.buildActivity(LikeStrategyActivity.class).setup().get();
        assertEquals(View.VISIBLE, likes.findViewById(R.id.no_content).getVisibility());
        assertEquals(View.INVISIBLE, likes.findViewById(R.id.unload).getVisibility());
    }
}
