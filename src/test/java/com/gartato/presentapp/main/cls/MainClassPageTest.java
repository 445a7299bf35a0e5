/*
 * Robolectric tests for the categories tab on the main screen, run on a 480dp square screen so tap
 * coordinates land on known cells. OpenTab waits for base data, optionally stops the server, then
 * selects the tab. One test checks that a newer web version replaces liwu_class, updates setting 1
 * in both the map and the table, and saves category pictures. The other checks that the page is
 * built from the table alone when the version is equal, that taps in gaps open nothing, and that
 * the left radios and right scroll stay in step.
 */
package com.gartato.presentapp.main.cls;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.ClassItemActivity;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed 480dp size is what the tap coordinates in the second test are worked out from.
 */
@Config(qualifiers = "w480dp-h480dp")
public class MainClassPageTest extends AppTestBase {

    /** Opens the main screen, waits for its base data, then selects the categories tab. */
    private MainActivity OpenTab(boolean stopServer) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // WebSettingMap key 1 being set shows base data has arrived, so the web class version is
        // known when the tab opens.
        Until(() -> GlobalData.WebSettingMap.get(1) != null);
        // Stopping here, after base data but before the tab opens, leaves the page only the table
        // to draw from.
        if (stopServer) Server.Stop();
        main.findViewById(R.id.menu2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The button grid of the index-th top category. */
    private static MainClassButtonContainer Grid(MainActivity main, int index) {
        // The right container alternates a title and a grid, so the grid of top category i is
        // child 2i+1; index 1 gives child 3.
        return (MainClassButtonContainer) ((ViewGroup) main.findViewById(R.id.right_container)).getChildAt(index * 2 + 1);
    }

    /** A finger tap at (x, y) on the view, as the framework delivers it. */
    private static void Tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, go through dispatchTouchEvent so the view's own
        // touch handling decides which cell was hit.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs any work the tap posted, such as starting an activity, before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void NewerWebVersionReplacesClassesAndOpensTappedClass() {
        SetIdentity(1, 3);
        // A local row inserted before the newer web version loads; afterwards the table is
        // expected to hold 16 rows.
        GlobalData.AppDb.execSQL("INSERT INTO liwu_class (ClassID,ClassName,ParentClass) VALUES (?,?,?)", new Object[]{77, "旧分类", 0});
        MainActivity main = OpenTab(false);
        RadioGroup left = main.findViewById(R.id.left_container);
        // The web data has four top categories.
        Until(() -> left.getChildCount() == 4);
        assertEquals("创意生活", ((RadioButton) left.getChildAt(0)).getText().toString());
        assertEquals(16, DatabaseUtils.queryNumEntries(GlobalData.AppDb, "liwu_class"));
        assertEquals("3", GlobalData.LocalSettingMap.get(1));
        assertEquals("3", DatabaseUtils.stringForQuery(GlobalData.AppDb, "SELECT SettingValue FROM setting WHERE SettingID=?", new String[]{"1"}));
        assertTrue(new File(GlobalData.PicDir, "cls/5403.jpg").isFile());

        // x 200 falls in the middle column (155 to 235) and y 40 in the first row of the second
        // grid, which is expected to be class 5202.
        Tap(Grid(main, 1), 200, 40);
        assertEquals(5202, Follow(main, ClassItemActivity.class).getIntent().getIntExtra("ClassID", 0));
    }

    @Test
    public void LocalTableWhenWebIsNotNewerTapsAndScrolls() {
        SetIdentity(2, 2);
        // Local class version 3 is written to both the table and the map, so the web version is
        // not newer and the page must use the table.
        GlobalData.AppDb.execSQL("UPDATE setting SET SettingValue=? WHERE SettingID=?", new Object[]{"3", 1});
        GlobalData.LocalSettingMap.put(1, "3");
        // Three top categories with four, four and one children: with three columns, the first
        // grid has two rows, and its second row holds only 6104.
        int[][] rows = {{61, 0}, {62, 0}, {63, 0}, {6101, 61}, {6102, 61}, {6103, 61}, {6104, 61},
                {6201, 62}, {6202, 62}, {6203, 62}, {6204, 62}, {6301, 63}};
        for (int[] r : rows)
            GlobalData.AppDb.execSQL("INSERT INTO liwu_class (ClassID,ClassName,ParentClass) VALUES (?,?,?)", new Object[]{r[0], "类" + r[0], r[1]});
        // The server is gone before the tab opens: the page must come from the table alone.
        MainActivity main = OpenTab(true);
        RadioGroup left = main.findViewById(R.id.left_container);
        assertEquals(3, left.getChildCount());
        assertEquals("3", GlobalData.LocalSettingMap.get(1));

        // 480dp wide page: right list 390, columns at 30, 155 and 280, 80 wide; rows 90 + 20 apart.
        MainClassButtonContainer grid = Grid(main, 0);
        // With columns at 30 to 110, 155 to 235 and 280 to 360 and rows at 0 to 90 and 110 to 200,
        // the next three taps land outside any button.
        Tap(grid, 130, 40);   // gap between columns
        Tap(grid, 60, 100);   // gap between rows
        Tap(grid, 300, 150);  // empty cell of the last row
        // None of the three taps may start an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // (60, 150) is column one of row two, the fourth child of category 61.
        Tap(grid, 60, 150);
        assertEquals(6104, Follow(main, ClassItemActivity.class).getIntent().getIntExtra("ClassID", 0));

        ScrollView right = main.findViewById(R.id.right_scroller);
        // Child 2 of the right container is the title of the second top category, 62.
        View title62 = ((ViewGroup) main.findViewById(R.id.right_container)).getChildAt(2);
        left.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling for a second lets the scroll finish; it stops with the title 100 below the top of
        // the scroller, hence its top minus 100.
        assertEquals(title62.getTop() - 100, right.getScrollY());

        // Scrolled back to the top by hand: the first category is checked again on the left.
        right.scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        // Only an UP is sent: the release is what makes the page pick the category from the scroll
        // position.
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((RadioButton) left.getChildAt(0)).isChecked());
    }
}
