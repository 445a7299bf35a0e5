package com.gartato.presentapp;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.setting.AgeAndSexActivity;
import com.gartato.presentapp.strategy.StrategyItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command (mvn -q test -Dtest=StartApp): starts the app at SplashActivity under
 * Robolectric against the stub shop server, goes through the first-run AgeAndSexActivity and
 * prints what MainActivity's home page shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void Start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AgeAndSexActivity identity = Follow(splash.get(), AgeAndSexActivity.class);
        System.out.println("Splash -> AgeAndSexActivity (first run), server " + GlobalData.ServerHost);
        ClickText(identity, "确定");
        MainActivity main = Follow(identity, MainActivity.class);
        LinearLayout rows = main.findViewById(R.id.scroller).findViewById(R.id.container);
        // The overlay is the last child of the activity's root; the class page has an unload too.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        Until(() -> root.getChildAt(1).getVisibility() == View.GONE && rows.getChildCount() > 0);
        System.out.println("MainActivity, overlay hidden; web settings " + GlobalData.WebSettingMap);
        for (int i = 0; i < rows.getChildCount(); i++) {
            StrategyItem item = (StrategyItem) rows.getChildAt(i);
            System.out.println("  strategy " + item.GetStrategyID() + ": "
                    + ((TextView) item.findViewById(R.id.display_text)).getText()
                    + " (" + ((TextView) item.findViewById(R.id.like_num)).getText() + " likes)");
        }
    }
}
