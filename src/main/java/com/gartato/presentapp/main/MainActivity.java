/*
 * Shows the app's main screen: four pages in a ViewPager, switched by four radio buttons, with a
 * loading overlay on top. onCreate first binds the views, then initialises app data and requests
 * the base settings. Each setting received is stored in GlobalData.WebSettingMap, and the overlay
 * is hidden once that request either succeeds or fails. A newer splash picture may be downloaded
 * at the same time. Selecting a page checks its menu button and tells the Class, Strategy or Me
 * page to load or refresh. Activity results with codes 401 to 403 refresh parts of the Me page.
 */
package com.gartato.presentapp.main;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.DownloadManager;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.InitApp;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;
import com.gartato.presentapp.main.cls.MainClassPage;
import com.gartato.presentapp.main.home.MainHomePage;
import com.gartato.presentapp.main.me.MainMePage;
import com.gartato.presentapp.main.strategy.MainStrategyPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Covers the pages until the base data request finishes; StartMain hides it.
     */
    private LinearLayout unload;

    private RadioButton menu1;
    private RadioButton menu2;
    private RadioButton menu3;
    private RadioButton menu4;
    private ViewPager container;

    /**
     * Time of the last back press that showed the exit prompt. It starts at 0, so the first press
     * always prompts.
     */
    private long ExitTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // GetView must run before DownloadBaseData, because its callbacks call StartMain, which
        // uses unload.
        GetView();
        InitApp.InitData(this);
        DownloadBaseData();

        menu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the page without animation. The page change listener then checks the
                // button and triggers that page's loading.
                container.setCurrentItem(0, false);
            }
        });

        menu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setCurrentItem(1, false);
            }
        });

        menu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setCurrentItem(2, false);
            }
        });

        menu4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setCurrentItem(3, false);
            }
        });

        InitViewPager();
    }

    private void GetView()
    {
        unload = (LinearLayout)findViewById(R.id.unload);
        menu1 = (RadioButton)findViewById(R.id.menu1);
        menu2 = (RadioButton)findViewById(R.id.menu2);
        menu3 = (RadioButton)findViewById(R.id.menu3);
        menu4 = (RadioButton)findViewById(R.id.menu4);
        container = (ViewPager)findViewById(R.id.container);
    }

    /**
     * Pages in adapter order. onPageSelected and onActivityResult cast indexes 1 to 3 to concrete
     * page types, so this order must match those casts.
     */
    private List<View> views;

    private void InitViewPager()
    {
        views = new ArrayList<>();
        views.add(new MainHomePage(this));
        views.add(new MainClassPage(this));
        views.add(new MainStrategyPage(this));
        views.add(new MainMePage(this));

        container.setAdapter(new MainAdapter(views));
        container.setCurrentItem(0);
        container.addOnPageChangeListener(MainOnPageChangeListener);
    }

    private ViewPager.OnPageChangeListener MainOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Checking the button here keeps the tabs in step when the user swipes instead of
            // tapping. MainClassPage.InitLoad builds its page only once, while the Strategy and Me
            // calls run on every visit.
            switch (position)
            {
                case 0:
                    menu1.setChecked(true);
                    break;

                case 1:
                    menu2.setChecked(true);
                    MainClassPage mcp = (MainClassPage)views.get(1);
                    mcp.InitLoad();
                    break;

                case 2:
                    menu3.setChecked(true);
                    MainStrategyPage msp = (MainStrategyPage)views.get(2);
                    msp.Init();
                    break;

                case 3:
                    menu4.setChecked(true);
                    MainMePage mmp = (MainMePage)views.get(3);
                    mmp.UpdateLikeGoods();
                    mmp.UpdateLikeStrategy();
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit. For example, a press at 10000 ms with ExitTime 0
        // prompts and stores 10000; a press at 11500 finishes; a press at 12500 would prompt
        // again. Returning true consumes the key, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            long CurrentTime = System.currentTimeMillis();
            if (CurrentTime-ExitTime>2000)
            {
                Toast.makeText(this,"再按一次退出礼物专家",Toast.LENGTH_SHORT).show();
                ExitTime = CurrentTime;
            }
            else
            {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode,event);
    }


    //Download Base Data

    private void DownloadBaseData()
    {
        ServiceInterface si = new ServiceInterface() {
            @Override
            public void HandleData(JSONObject JsonData) {
                try {
                    // Each entry carries a setting ID under "i" and its value under "v". A missing
                    // key or malformed entry throws, which skips the rest of the list and the
                    // splash check.
                    JSONArray list = JsonData.getJSONArray("List");
                    for (int i=0;i<list.length();i++)
                    {
                        JSONObject obj = (JSONObject)list.get(i);
                        int SettingID = obj.getInt("i");
                        String SettingValue = obj.getString("v");

                        GlobalData.WebSettingMap.put(SettingID,SettingValue);
                    }

                    HandleSplashPicture();
                }
                catch (Exception e)
                {
                    Log.e("MainActivity 1051",e.toString());
                }

                // Runs after both a successful parse and a caught error, and HandleException also
                // calls it, so the overlay is hidden whichever way the request ends.
                StartMain();
            }

            @Override
            public void HandleException() {
                StartMain();
            }
        };

        ServiceManager sm = new ServiceManager("Services/BasicService.ashx","GetBaseData",si);
        sm.run();
    }

    private void HandleSplashPicture()
    {
        // Setting 5 is parsed from both maps. A missing or non-numeric value throws
        // NumberFormatException, which the catch in DownloadBaseData's HandleData logs.
        int local = Integer.parseInt(GlobalData.LocalSettingMap.get(5));
        final int web = Integer.parseInt(GlobalData.WebSettingMap.get(5));

        // A download happens only when the local value exceeds 1000 and the web value is larger.
        // For example, local 1005 and web 1007 fetch "app/splash1007.jpg" into PicDir/splash.jpg;
        // local 900 never downloads.
        if (local > 1000 && web > local)
        {
            ServiceInterface si = new ServiceInterface() {
                @Override
                public void HandleData(JSONObject JsonData) {
                    GlobalData.LocalSettingMap.remove(5);
                    // Only after a successful download are the map and the setting table row
                    // raised to the web value, so the same picture is not fetched again.
                    GlobalData.LocalSettingMap.put(5,String.valueOf(web));

                    ContentValues cv = new ContentValues();
                    cv.put("SettingValue",web);
                    GlobalData.AppDb.update("setting",cv,"SettingID=5",new String[]{});
                }

                @Override
                public void HandleException() {

                }
            };

            String url = GlobalData.ServerHost + "app/splash" + web + ".jpg";
            File file = new File(GlobalData.PicDir,"splash.jpg");
            DownloadManager dm = new DownloadManager(url,file,si);
            dm.run();
        }
    }

    private void StartMain()
    {
        unload.setVisibility(View.GONE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 401 refreshes sex and age, 402 liked goods and 403 liked strategies; all three go
        // to the Me page at index 3.
        if (requestCode == 401)
        {
            MainMePage mmp = (MainMePage)views.get(3);
            mmp.UpdateSexAge();
        }
        else if (requestCode == 402)
        {
            MainMePage mmp = (MainMePage)views.get(3);
            mmp.UpdateLikeGoods();
        }
        else if (requestCode == 403)
        {
            MainMePage mmp = (MainMePage)views.get(3);
            mmp.UpdateLikeStrategy();
        }
    }
}
