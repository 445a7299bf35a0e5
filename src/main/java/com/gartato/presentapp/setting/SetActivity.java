/*
 * Builds the settings list in code from three inflated rows: feedback, check for updates, and
 * about. Each row's id_text holds its number, and the shared click handler reads it back to choose
 * what to do. Feedback and about open their screens; the update check compares the server's
 * version code in WebSettingMap key 4 with the local one and offers to open the download address.
 */
package com.gartato.presentapp.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;

public class SetActivity extends AppCompatActivity {

    private Button return_button;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        GetView();
        return_button.setOnClickListener(ReturnButtonClickListener);

        //添加设置项
        RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.main_set_list_item,container,false);
        container.addView(rl);
        // Arguments are id, label, arrow, first and last. The feedback row gets the top margin,
        // the update row has no arrow, and only the about row keeps its bottom divider.
        InitSetListItem(rl, "1", "意见反馈", true, true, false);
        rl.setOnClickListener(ClickSetItem);
        RelativeLayout rl1 = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.main_set_list_item,container,false);
        container.addView(rl1);
        InitSetListItem(rl1, "2", "检查更新", false, false, false);
        rl1.setOnClickListener(ClickSetItem);
        RelativeLayout rl2 = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.main_set_list_item,container,false);
        container.addView(rl2);
        InitSetListItem(rl2, "3", "关于礼物专家", true, false, true);
        rl2.setOnClickListener(ClickSetItem);
    }

    private void GetView(){
        return_button = (Button)findViewById(R.id.return_button);
        container = (LinearLayout)findViewById(R.id.container);
    }

    /**
     * Rows without an arrow get a 10 dp right margin on right_text. The first row gets a 20 dp top
     * margin, and every row except the last hides its bottom divider.
     */
    private void InitSetListItem(RelativeLayout rl,String id,String leftText,boolean hasArrow,boolean isFirst,boolean isLast){
        TextView id_text =  (TextView)rl.findViewById(R.id.id_text);
        TextView left_text =  (TextView)rl.findViewById(R.id.left_text);
        TextView right_text =  (TextView)rl.findViewById(R.id.right_text);
        View right_arrow = rl.findViewById(R.id.right_arrow);
        View divide_bottom = rl.findViewById(R.id.divide_bottom);

        id_text.setText(id);
        if (!hasArrow) {
            right_arrow.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) right_text.getLayoutParams();
            params.rightMargin = (int) (10 * GlobalData.ScreenDensity);
            right_text.setLayoutParams(params);
        }
        if (isFirst) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rl.getLayoutParams();
            params.topMargin = (int) (20 * GlobalData.ScreenDensity);
            rl.setLayoutParams(params);
        }
        if (!isLast) divide_bottom.setVisibility(View.GONE);
        left_text.setText(leftText);
    }

    private void SetListItemRightText(RelativeLayout rl,String text){
        TextView right_text =  (TextView)rl.findViewById(R.id.right_text);
        right_text.setText(text);
    }

    private View.OnClickListener ClickSetItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView)v.findViewById(R.id.id_text);
            // Reads back the number written by InitSetListItem.
            int id = Integer.parseInt(tv.getText().toString());
            // The update row leaves the intent null, so no screen is started for it.
            int requestCode = 0;
            Intent intent = null;
            switch (id) {
                case 1: intent = new Intent(SetActivity.this, FeedbackActivity.class); requestCode = 501; break; //意见反馈
                case 2: CheckUpdate(); break;  //检查更新
                case 3: intent=new Intent(SetActivity.this, AboutActivity.class); requestCode = 503; break; //关于礼物专家
            }
            if (intent != null){
                startActivityForResult(intent, requestCode);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    };

    private void CheckUpdate(){
        // A missing key 4 is reported as a network problem.
        if (GlobalData.WebSettingMap.containsKey(4)){
            final int web = Integer.parseInt(GlobalData.WebSettingMap.get(4));
            // An equal or lower server version means up to date; server 12 against local 11 shows
            // the dialog.
            if (web <= GlobalData.AppLocalVersionCode){
                Toast.makeText(this, "礼物专家已是最新版本，无需更新", Toast.LENGTH_SHORT).show();
            }else{
                new AlertDialog.Builder(this).setTitle("发现新版本的礼物专家，要现在下载更新吗？").setPositiveButton("马上下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With server version 12 the address is ServerHost +
                        // "app/PresentApp12.apk", opened with ACTION_VIEW by whichever app the
                        // system chooses.
                        Uri url=Uri.parse(GlobalData.ServerHost+"app/PresentApp"+web+".apk");
                        Intent intent=new Intent(Intent.ACTION_VIEW,url);
                        startActivity(intent);
                    }
                }).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                    // The negative button does nothing beyond closing the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        }else{
            Toast.makeText(this, "网络异常，无法检测更新", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same exit as the return button, with the slide-right animation.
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
