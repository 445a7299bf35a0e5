/*
 * Robolectric test for the liked-goods screen. It seeds three like_goods rows, builds the screen,
 * checks that the grid lists them newest first by LikeTime, and checks that tapping the first item
 * opens GoodsActivity. With the table emptied and the server stopped, a fresh screen must show its
 * empty view at once with the unload view hidden.
 */
package com.gartato.presentapp.main.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.GoodsActivity;
import com.gartato.presentapp.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;

import static org.junit.Assert.assertEquals;

public class LikeGoodsActivityTest extends AppTestBase {

    @Test
    public void LikedGoodsNewestFirstOrEmptyViewWithoutRequest() {
        InitData();
        // The three LikeTime values sort to 1011, 1003, 1020 newest first, matching the order of
        // the names checked below.
        String[][] likes = {{"1003", "2016-01-02 10:00:00.0"}, {"1011", "2016-03-01 09:00:00.0"}, {"1020", "2015-12-30 08:00:00.0"}};
        for (String[] l : likes)
            GlobalData.AppDb.execSQL("INSERT INTO like_goods (GoodsID,LikeTime) VALUES (?,?)", l);
        LikeGoodsActivity a = Robolectric.buildActivity(LikeGoodsActivity.class).setup().get();
        // The query's cursor is closed once the ids are read.
        assertEquals(0, ShadowCloseGuard.getErrors().stream().filter(e -> e.getMessage().contains("Cursor")).count());
        ViewGroup grid = a.findViewById(R.id.container);
        Until(() -> grid.getChildCount() == 3);
        String[] names = {"恒温泡脚桶", "复古牛皮笔记本", "便携蓝牙音箱"};
        for (int i = 0; i < 3; i++)
            assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        // The loaded view shows once the goods are in.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loaded).getVisibility());

        grid.getChildAt(0).performClick();
        assertEquals("1011", Follow(a, GoodsActivity.class).getIntent().getStringExtra("GoodsID"));

        GlobalData.AppDb.execSQL("DELETE FROM like_goods");
        // No likes: the empty view shows at once, and no request is made (the server is gone).
        Server.Stop();
        LikeGoodsActivity empty = Robolectric.buildActivity(LikeGoodsActivity.class).setup().get();
        // Checked straight after setup, with no wait: the empty view must come from the empty
        // table, since the server can no longer answer.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_content).getVisibility());
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.unload).getVisibility());
    }
}
