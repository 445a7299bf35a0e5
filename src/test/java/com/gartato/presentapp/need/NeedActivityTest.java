/*
 * Robolectric test for the need screen. Each radio reloads the goods grid, which is checked by
 * joining all item names with spaces, and a tap on an item opens GoodsActivity. A quick double
 * switch checks that only the last choice fills the grid.
 */
package com.gartato.presentapp.need;

import android.view.ViewGroup;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.GoodsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class NeedActivityTest extends AppTestBase {

    /**
     * Joins names with single spaces and trims the trailing one, so an empty grid gives an empty
     * string.
     */
    private static String Names(ViewGroup grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++)
            sb.append(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void EachRadioReloadsGridAndItemOpensGoods() {
        InitData();
        NeedActivity a = Robolectric.buildActivity(NeedActivity.class).setup().get();
        ViewGroup grid = a.findViewById(R.id.container);
        Until(() -> Names(grid).equals("不锈钢保温杯 多功能工具刀 晴雨折叠伞"));
        ClickText(a, "浪漫惊喜");
        Until(() -> Names(grid).equals("永生花礼盒 木质八音盒"));
        ClickText(a, "健康关怀");
        Until(() -> Names(grid).equals("颈椎按摩仪 恒温泡脚桶 养生花茶礼盒"));

        // A second radio tapped before the first reply: only the last choice fills the grid.
        ClickText(a, "浪漫惊喜");
        ClickText(a, "健康关怀");
        // Polling for half a second gives a late reply for the first radio time to arrive; the
        // grid must still hold the second list afterwards.
        long settled = System.currentTimeMillis() + 500;
        Until(() -> System.currentTimeMillis() > settled);
        assertEquals("颈椎按摩仪 恒温泡脚桶 养生花茶礼盒", Names(grid));

        // The third item of the last list is expected to be goods 1012.
        grid.getChildAt(2).performClick();
        assertEquals("1012", Follow(a, GoodsActivity.class).getIntent().getStringExtra("GoodsID"));
    }
}
