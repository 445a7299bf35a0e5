/*
 * Robolectric test for the discover screen. After InitData it waits for the grid's first name to
 * show the default list, then taps each sort radio by its label and waits for a different first
 * item. Each list is expected to fill 20 grid items, and tapping an item opens GoodsActivity with
 * that goods id.
 */
package com.gartato.presentapp.discover;

import android.view.ViewGroup;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.GoodsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class DiscoverActivityTest extends AppTestBase {

    /**
     * Returns an empty string for an empty grid, so the Until conditions can be checked before any
     * item exists.
     */
    private static String FirstName(ViewGroup grid) {
        return grid.getChildCount() == 0 ? "" : ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void EachRadioReloadsGridAndItemOpensGoods() {
        InitData();
        DiscoverActivity a = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        ViewGroup grid = a.findViewById(R.id.container);
        Until(() -> FirstName(grid).equals("永生花礼盒"));
        assertEquals(20, grid.getChildCount());
        // The count of 20 is rechecked after the switch, so a new list replaces the old items
        // rather than adding to them.
        ClickText(a, "最新");
        Until(() -> FirstName(grid).equals("降噪蓝牙耳机"));
        assertEquals(20, grid.getChildCount());
        ClickText(a, "最实惠");
        Until(() -> FirstName(grid).equals("解压捏捏乐"));

        // In the third list, child 1 is expected to be goods 1003.
        grid.getChildAt(1).performClick();
        assertEquals("1003", Follow(a, GoodsActivity.class).getIntent().getStringExtra("GoodsID"));
    }
}
