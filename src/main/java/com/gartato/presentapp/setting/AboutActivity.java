/*
 * Shows the app name with the local version name; the back key and the return button both close it
 * with a slide to the right.
 */
package com.gartato.presentapp.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;

public class AboutActivity extends AppCompatActivity {

    private Button return_button;
    private TextView app_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        GetView();
        return_button.setOnClickListener(ReturnButtonClickListener);
        // The version name comes from GlobalData and is added after the fixed label.
        app_name.setText("礼物专家 V" + GlobalData.AppLocalVersionName);
    }

    private void GetView(){
        return_button = (Button)findViewById(R.id.return_button);
        app_name  = (TextView)findViewById(R.id.app_name);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that HandleReturn's animation plays instead of the default.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            HandleReturn();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HandleReturn();
        }
    };

    private void HandleReturn(){
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }


}
