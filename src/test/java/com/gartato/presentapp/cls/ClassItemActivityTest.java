/*
 * Robolectric test for the class-item screen. It seeds a subcategory row and starts
 * ClassItemActivity with that ClassID as an int extra, then checks that the title comes from the
 * liwu_class row. It then waits for the goods grid to fill and checks names, prices and like
 * counts before a tap opens GoodsActivity.
 */
package com.gartato.presentapp.cls;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class ClassItemActivityTest extends AppTestBase {

    @Test
    public void ShowsClassGoodsWithPricesAndOpensOne() {
        InitData();
        // Row 5102 under parent 51 is what the screen reads its title from; the goods themselves
        // arrive later, so the grid is waited on below.
        GlobalData.AppDb.execSQL("INSERT INTO liwu_class (ClassID,ClassName,ParentClass) VALUES (?,?,?)", new Object[]{5102, "我的文具", 51});
        Intent intent = new Intent(App, ClassItemActivity.class).putExtra("ClassID", 5102);
        ClassItemActivity a = Robolectric.buildActivity(ClassItemActivity.class, intent).setup().get();
        assertEquals("我的文具", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        ViewGroup grid = a.findViewById(R.id.container);
        // Waiting on the second item's picture, not only the child count, makes the text checks
        // run after both items and their images have loaded.
        Until(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1).findViewById(R.id.display_img)).getDrawable() != null);
        assertEquals("复古牛皮笔记本", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // The price keeps its decimal form behind a ￥ prefix, so a whole value reads 59.0 rather
        // than 59.
        assertEquals("￥28.5", ((TextView) grid.getChildAt(0).findViewById(R.id.price)).getText().toString());
        assertEquals("￥59.0", ((TextView) grid.getChildAt(1).findViewById(R.id.price)).getText().toString());
        assertEquals("64", ((TextView) grid.getChildAt(1).findViewById(R.id.like)).getText().toString());

        grid.getChildAt(1).performClick();
        // The tapped item's goods id travels as a String extra, not an int.
        assertEquals("1004", Follow(a, GoodsActivity.class).getIntent().getStringExtra("GoodsID"));
    }
}
