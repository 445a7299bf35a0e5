package com.gartato.presentapp.strategy;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StrategyActivityTest extends AppTestBase {

    @Test
    public void GroupRowsShowAndOpenTheirStrategy() {
        InitData();
        Intent intent = new Intent().putExtra("GroupID", 102).putExtra("GroupName", "生日");
        StrategyActivity list = Robolectric.buildActivity(StrategyActivity.class, intent).setup().get();
        Until(() -> list.findViewById(R.id.loaded).getVisibility() == View.VISIBLE);
        StrategyItem first = (StrategyItem) ((ViewGroup) list.findViewById(R.id.container)).getChildAt(0);
        assertNotNull(FindText(first, "好朋友的实用派礼物"));
        assertNotNull(FindText(first, "66"));

        ClickText(list, "生日礼物不走寻常路");
        StrategyItemActivity item = Follow(list, StrategyItemActivity.class);
        assertEquals("3", item.getIntent().getStringExtra("StrategyID"));
    }
}
