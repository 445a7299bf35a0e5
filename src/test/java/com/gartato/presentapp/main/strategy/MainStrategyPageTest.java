/*
 * Robolectric test for the strategy tab. After selecting the tab and running pending main-thread
 * work, it checks the three group headings. It then taps one button and checks that the
 * StrategyActivity it starts carries GroupID 202 and shows the button's label as its title.
 */
package com.gartato.presentapp.main.strategy;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.strategy.StrategyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MainStrategyPageTest extends AppTestBase {

    @Test
    public void TabButtonsOpenStrategyListOfTheirGroup() {
        SetIdentity(2, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu3).performClick();
        // Idling runs the tab's pending work, so its headings exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        for (String group : new String[]{"节日", "对象", "场合"}) assertNotNull(FindText(main.getWindow().getDecorView(), group));

        ClickText(main, "男/女朋友");
        // peek leaves the intent queued, so Follow can still take it next.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(202, intent.getIntExtra("GroupID", 0));
        StrategyActivity list = Follow(main, StrategyActivity.class);
        assertEquals("男/女朋友", ((TextView) list.findViewById(R.id.title_text)).getText().toString());
    }
}
