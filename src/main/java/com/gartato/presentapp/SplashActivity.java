/*
 * Shows the splash image, replaced by splash.jpg from external storage when that file exists, then
 * moves on once two events have both happened: a 3-second delay and the first window focus change.
 * That first focus change records screen metrics and runs InitApp.InitData. Either event can come
 * first: each sets its own flag and calls StartMain only if the other flag is already set.
 * StartMain picks the next screen from local setting 2 and then finishes the splash.
 */
package com.gartato.presentapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.InitApp;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.setting.AgeAndSexActivity;

import java.io.File;

public class SplashActivity extends AppCompatActivity {

    /**
     * isMeasured limits the measuring and InitData to one run; delayPassed and dataReady are the
     * two halves of the start condition.
     */
    private boolean isMeasured = false,delayPassed = false,dataReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Called after setContentView because it looks up display_img in that layout.
        LoadNewPicture();
        GlobalData.AppContext = getApplicationContext();
        // The handler uses the main looper, the same thread as onWindowFocusChanged, so delayPassed
        // and dataReady are never checked at the same moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayPassed = true;
                // Left with back before the delay ended, the splash opens nothing.
                if (dataReady && !isFinishing()) {
                    StartMain();
                }
            }
        }, 3000);
    }

    /**
     * Leaves the layout's own image in place when the file is absent; any exception is only
     * logged.
     */
    private void LoadNewPicture() {
        try {
            File root = Environment.getExternalStorageDirectory();
            File pic = new File(root, GlobalData.AppName + "/pic/splash.jpg");
            if (pic.exists()) {
                ImageView display_img = (ImageView) findViewById(R.id.display_img);
                Bitmap bmp = BitmapFactory.decodeFile(pic.getPath());
                display_img.setImageBitmap(bmp);
            }
        } catch (Exception e) {
            Log.e("SplashActivity 1625", e.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes can arrive many times, on every gain and loss, so the flag keeps the setup
        // to the first call.
        if(!isMeasured) {
            isMeasured = true;
            GlobalData.ScreenDensity = getResources().getDisplayMetrics().density;
            Display display = getWindowManager().getDefaultDisplay();
            GlobalData.ScreenWidth = display.getWidth();
            GlobalData.ScreenHeight = display.getHeight();
            // Runs before dataReady is set, so StartMain can never be reached from here before
            // InitData has run.
            InitApp.InitData(this);

            dataReady = true;
            if (delayPassed) {
                StartMain();
            }
        }
    }

    private void StartMain() {
        Intent intent;
        // A value of "0" sends the user to the age-and-sex screen first, with IsStart set. This
        // lookup relies on InitData having filled LocalSettingMap, which the start condition
        // guarantees.
        if (GlobalData.LocalSettingMap.get(2).equals("0")) {
            intent = new Intent(SplashActivity.this, AgeAndSexActivity.class);
            intent.putExtra("IsStart", true);
        } else {
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }
        SplashActivity.this.startActivity(intent);
       // Called right after startActivity so the slide animation applies to this transition.
       overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        // Finishing removes the splash from the back stack.
        SplashActivity.this.finish();
    }
}
