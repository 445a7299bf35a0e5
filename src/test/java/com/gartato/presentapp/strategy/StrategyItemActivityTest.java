/*
 * Tests StrategyItemActivity, one strategy's page, against the local ShopServer and the
 * like_strategy table. A like or unlike click sends ChangeLikeStrategy and, on success, updates
 * the button text, a toast, the server count and the table. A refused or failed request leaves the
 * table as it was. ServeContent restarts the server on edited data so the content markup can be
 * checked block by block, and the product block opens GoodsActivity.
 */
package com.gartato.presentapp.strategy;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.GoodsActivity;
import com.gartato.presentapp.common.GlobalData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StrategyItemActivityTest extends AppTestBase {

    /**
     * The id travels as a String extra; the page loads its data after setup, so callers wait with
     * Until before reading it.
     */
    private StrategyItemActivity Open(String id) {
        Intent intent = new Intent().putExtra("StrategyID", id);
        return Robolectric.buildActivity(StrategyItemActivity.class, intent).setup().get();
    }

    private static CheckBox Love(StrategyItemActivity item) {
        return item.findViewById(R.id.love_button);
    }

    /** The strategy ids in like_strategy, joined by ",". */
    private static String Likes() {
        // The separator is added only before the second and later ids, so one row gives "1", two
        // give "1,2", and an empty table gives "".
        StringBuilder sb = new StringBuilder();
        Cursor c = GlobalData.AppDb.rawQuery("SELECT StrategyID FROM like_strategy", null);
        while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
        c.close();
        return sb.toString();
    }

    /** The texts shown under v, each followed by a space. */
    private static String Texts(View v) {
        // A TextView ends the recursion, and since buttons and check boxes are TextViews their
        // text is taken whole.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        // Groups are walked depth first in child order, so texts come out in layout order; a view
        // that is neither kind adds "".
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(Texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Restarts the server on a copy of its data in which strategy 1 has the given content. */
    private void ServeContent(String content) throws Exception {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shop-data.json")), StandardCharsets.UTF_8));
        // Only the first strategy's content is replaced; every other value, including like counts,
        // stays as in the file.
        data.getJSONArray("Strategies").getJSONObject(0).put("content", content);
        Path dir = Files.createTempDirectory("shop");
        Path file = Files.write(dir.resolve("shop-data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
        // The server loads placeholder.jpg from the data file's folder, so the picture must sit
        // beside the copied JSON.
        Path picture = Files.copy(Paths.get("stubs/placeholder.jpg"), dir.resolve("placeholder.jpg"));
        Server.Stop();
        // FindDataFile prefers the shopserver.data property, so it is set only around Start and
        // cleared right after, leaving later starts on the default file.
        System.setProperty("shopserver.data", file.toString());
        Server = ShopServer.Start();
        System.clearProperty("shopserver.data");
        // The new server binds a new free port, so the app's host must be updated; otherwise
        // requests would go to the stopped server.
        GlobalData.ServerHost = Server.GetHost();
        // The files can be deleted at once because the constructor has already read both into
        // memory.
        Files.delete(file);
        Files.delete(picture);
        Files.delete(dir);
    }

    @Test
    public void LikeThenUnlikeFollowsServerAndTable() {
        InitData();
        StrategyItemActivity item = Open("1");
        CheckBox love = Love(item);
        // Like counts come from the server's data: strategy 1 starts at 128.
        Until(() -> love.getText().toString().equals("128人喜欢"));
        assertEquals("情人节送什么最贴心", ((TextView) item.findViewById(R.id.title_text)).getText().toString());

        love.performClick();
        // Waiting until the button is enabled again is how the test knows the reply has been
        // handled.
        Until(love::isEnabled);
        assertEquals("129人喜欢，您已喜欢", love.getText().toString());
        assertEquals("喜欢攻略成功", ShadowToast.getTextOfLatestToast());
        // The like raised the server's count from 128 to 129, and the local table now holds id 1.
        assertEquals(129, Server.GetStrategyLikeNum("1"));
        assertEquals("1", Likes());

        // The second click unlikes: the server count drops back to 128 and the row is removed from
        // the table.
        love.performClick();
        Until(love::isEnabled);
        assertEquals("128人喜欢", love.getText().toString());
        assertEquals("取消喜欢攻略成功", ShadowToast.getTextOfLatestToast());
        assertEquals(128, Server.GetStrategyLikeNum("1"));
        assertEquals("", Likes());
    }

    @Test
    public void ContentTagsBuildBlocksAndProductOpensGoods() throws Exception {
        // Text before the first tag and the [H] block are not shown, and each [H1] becomes a
        // heading numbered from 1. [N] and [H2] give one block each, and [P]1003 becomes a product
        // block, so five blocks are expected.
        ServeContent("开头不显示[H]隐藏的导语[H1]第一件[N]正文[H2]小标题[H1]第二件[P]1003");
        InitData();
        StrategyItemActivity item = Open("1");
        ViewGroup container = item.findViewById(R.id.container);
        // Blocks appear once GetStrategyInfo replies; the [P] id also made the server list goods
        // 1003 in GoodsList, which supplies the product block's price and like count.
        Until(() -> container.getChildCount() > 0);
        String[] blocks = {"1 第一件 ", "正文 ", "小标题 ", "2 第二件 ", "￥28.5 97人喜欢 查看 "};
        assertEquals(blocks.length, container.getChildCount());
        for (int i = 0; i < blocks.length; i++) assertEquals(blocks[i], Texts(container.getChildAt(i)));

        ClickText(item, "查看");
        assertEquals("1003", Follow(item, GoodsActivity.class).getIntent().getStringExtra("GoodsID"));
    }

    @Test
    public void RefusedLikeAndUnlikeKeepTableAndStoredLikeStartsChecked() {
        InitData();
        // Strategy 99 is not in the data, so GetStrategyInfo is refused with 404 and a
        // load-failure toast appears; the like request is refused as well and the table stays
        // empty.
        StrategyItemActivity unknown = Open("99");
        Until(() -> "无法加载数据".equals(ShadowToast.getTextOfLatestToast()));
        Love(unknown).performClick();
        Until(() -> "喜欢攻略出现问题".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Likes());

        // A like stored before opening makes strategy 2 start checked; the assertion runs before
        // the server's count is awaited.
        ContentValues cv = new ContentValues();
        cv.put("StrategyID", 2);
        cv.put("LikeTime", "2016-01-01 10:00:00");
        GlobalData.AppDb.insert("like_strategy", null, cv);
        CheckBox love = Love(Open("2"));
        assertTrue(love.isChecked());
        Until(() -> love.getText().toString().equals("86人喜欢"));
        // With the server stopped the unlike request fails: the text keeps 86 and the row stays in
        // the table.
        Server.Stop();
        love.performClick();
        Until(() -> "取消喜欢攻略出现问题".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("86人喜欢", love.getText().toString());
        assertEquals("2", Likes());
    }
}
