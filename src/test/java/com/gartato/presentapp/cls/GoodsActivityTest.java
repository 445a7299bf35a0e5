/*
 * Robolectric tests for the goods detail screen, each opened through Open with a GoodsID String
 * extra after InitData. They check the name and price, the top picture pager with one radio dot
 * per page kept in step with the page, and the content pictures below. They also check that the
 * buy button leads to ProductActivity with a slide-in animation. The last test drives the like box
 * against both the like_goods table and the test server's like count, including the refused case
 * after the server is stopped.
 */
package com.gartato.presentapp.cls;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoodsActivityTest extends AppTestBase {

    /**
     * Builds, creates and resumes a fresh GoodsActivity for the id; InitData runs on every call,
     * including the second open in the like test.
     */
    private GoodsActivity Open(String id) {
        InitData();
        Intent intent = new Intent(App, GoodsActivity.class).putExtra("GoodsID", id);
        return Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
    }

    private static String Text(GoodsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts the like_goods rows for one id; the like test expects 1 after liking and 0 after
     * unliking or a refused request.
     */
    private static long Likes(String id) {
        return DatabaseUtils.longForQuery(GlobalData.AppDb, "SELECT COUNT(*) FROM like_goods WHERE GoodsID=?", new String[]{id});
    }

    @Test
    public void ShowsGoodsWithPicturesAndBuyOpensProductPage() {
        GoodsActivity a = Open("1005");
        ViewGroup content = a.findViewById(R.id.content_container);
        // Goods 1005 has three content pictures; waiting on the last one's drawable makes the
        // checks below run after loading.
        Until(() -> content.getChildCount() == 3 && ((ImageView) content.getChildAt(2)).getDrawable() != null);
        assertEquals("积木城堡", Text(a, R.id.goods_name));
        assertEquals("￥199.0", Text(a, R.id.goods_price));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loaded).getVisibility());

        // Three top pictures in the pager, one dot each; turning the page checks its dot.
        ViewPager pager = a.findViewById(R.id.top_viewer);
        ViewGroup dots = a.findViewById(R.id.viewer_page);
        // Adapter count and dot count must match: one RadioButton per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        // Moving to page 2 must move the check from dot 0 to dot 2.
        pager.setCurrentItem(2);
        assertTrue(((RadioButton) dots.getChildAt(2)).isChecked());
        assertFalse(((RadioButton) dots.getChildAt(0)).isChecked());

        a.findViewById(R.id.buy_button).performClick();
        // The slide-in animation is recorded on the calling activity, so it is read from the goods
        // screen's shadow before following to the next one.
        assertEquals(R.anim.in_from_right, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        ProductActivity p = Follow(a, ProductActivity.class);
        assertEquals("积木城堡", ((TextView) p.findViewById(R.id.title_text)).getText().toString());
        // The product page's URL ends with the goods id as an id parameter, tying the web content
        // to the goods shown.
        assertTrue(shadowOf((WebView) p.findViewById(R.id.web_container)).getLastLoadedUrl().endsWith("id=1005"));
    }

    @Test
    public void MissingPicturesLeaveAnEmptyPageAndTheRestStillLoad() {
        // Goods 1013's second top picture and first content picture are lost on the server.
        GoodsActivity a = Open("1013");
        ViewPager pager = a.findViewById(R.id.top_viewer);
        ViewGroup content = a.findViewById(R.id.content_container);
        // Only one content picture is expected for 1013: the lost one leaves no view, and the one
        // that loads still shows.
        Until(() -> content.getChildCount() == 1 && ((ImageView) content.getChildAt(0)).getDrawable() != null);
        // The pager keeps all three pages even when one picture fails, so the dots still match the
        // pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.viewer_page)).getChildCount());
        pager.setCurrentItem(1);
        // Page 1 stays without a drawable while page 2 has one, so one failed picture does not
        // stop the next.
        assertNull(((ImageView) pager.getChildAt(1)).getDrawable());
        assertNotNull(((ImageView) pager.getChildAt(2)).getDrawable());
    }

    @Test
    public void LikeAndUnlikeWriteTableOnlyWhenServerAccepts() {
        GoodsActivity a = Open("1011");
        // The name is enough to wait on here, because only the like box is under test.
        Until(() -> Text(a, R.id.goods_name).equals("恒温泡脚桶"));
        assertEquals("￥199.99", Text(a, R.id.goods_price));
        CheckBox like = a.findViewById(R.id.like_button);

        // The box is disabled during the request and enabled again on reply, so isEnabled marks
        // the end of the round trip.
        like.performClick();
        Until(() -> like.isEnabled());
        assertEquals(1, Likes("1011"));
        // The server's count goes from 88 to 89 on a like and back to 88 on the unlike below,
        // while the table gains or loses one row to match.
        assertEquals(89, Server.GetGoodsLikeNum("1011"));
        assertEquals("喜欢商品成功", ShadowToast.getTextOfLatestToast());

        // Opened again, the like shows from the table; unliking removes the row.
        GoodsActivity b = Open("1011");
        Until(() -> Text(b, R.id.goods_name).equals("恒温泡脚桶"));
        CheckBox like2 = b.findViewById(R.id.like_button);
        // The checked state on this new screen comes from the like_goods row written through the
        // first screen.
        assertTrue(like2.isChecked());
        like2.performClick();
        Until(() -> like2.isEnabled());
        assertEquals(0, Likes("1011"));
        assertEquals(88, Server.GetGoodsLikeNum("1011"));

        // Refused: a toast, and the table is left as it was.
        Server.Stop();
        like2.performClick();
        // The refused request still ends asynchronously, so the error toast is the wait condition
        // before the table and box are checked.
        Until(() -> "喜欢商品出现问题".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Likes("1011"));
        // The box goes back to what the table holds and can be tried again.
        assertFalse(like2.isChecked());
        assertEquals("喜欢", like2.getText().toString());
        assertTrue(like2.isEnabled());
    }
}
