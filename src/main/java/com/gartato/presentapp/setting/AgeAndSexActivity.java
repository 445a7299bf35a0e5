/*
 * Lets the user pick a sex with a radio group and an age range with a seek bar, and shows a
 * matching avatar as they change. The OK handler writes both to the setting table, rows 2 and 3,
 * and to LocalSettingMap. When started with IsStart true, there is no return button, the back key
 * is blocked, and OK opens MainActivity. Otherwise the controls are first filled from the stored
 * settings and OK just closes the screen.
 */
package com.gartato.presentapp.setting;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;

public class AgeAndSexActivity extends AppCompatActivity {

    private RadioGroup radioGroup_sex;
    private ImageView imageView_avatar;
    private SeekBar seekBar_age;
    private Button return_button;

    /**
     * Defaults used when nothing is prefilled; if OK is pressed on first start without touching
     * the controls, female ("2") and age "3" are saved.
     */
    private boolean isStart;
    private boolean isMale = false;
    private int ageRange = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age_and_sex);

        isStart = getIntent().getBooleanExtra("IsStart", false);

        GetView();
        if (isStart){
            return_button.setVisibility(View.GONE);
        }else{
            // Requires settings 2 and 3 in the map. Setting 2 is "1" for male and anything else is
            // treated as female.
            if (GlobalData.LocalSettingMap.get(2).equals("1")){
                radioGroup_sex.check(R.id.ageandsex_malebtn);
                isMale = true;
            }else{
                radioGroup_sex.check(R.id.ageandsex_femalebtn);
                isMale = false;
            }
            // The stored age is counted from 1 and the seek bar from 0, so a stored "3" sets
            // progress 2.
            ageRange = Integer.parseInt(GlobalData.LocalSettingMap.get(3)) - 1;
            seekBar_age.setProgress(ageRange);
            // The listeners are attached only after this, so prefilling does not reach them and
            // the avatar is set directly.
            ChangeAvatar(isMale, ageRange);
        }

        radioGroup_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the male button counts as female.
                isMale = checkedId == R.id.ageandsex_malebtn;
                ChangeAvatar(isMale, ageRange);
            }
        });
        seekBar_age.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ageRange = progress;
                ChangeAvatar(isMale, ageRange);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleReturn();
            }
        });
    }

    private void GetView(){
        radioGroup_sex = (RadioGroup)findViewById(R.id.ageandsex_sexgroup);
        imageView_avatar = (ImageView)findViewById(R.id.ageandsex_avatar);
        seekBar_age = (SeekBar)findViewById(R.id.ageandsex_agerange);
        return_button = (Button)findViewById(R.id.return_button);
    }

    /**
     * Picks one of five images per sex by age index 0 to 4; any other index leaves the image
     * unchanged.
     */
    private void ChangeAvatar(boolean isMale_p, int ageRange_p){
        if (isMale_p){ //男性
            switch (ageRange_p){
                case 0: imageView_avatar.setImageResource(R.mipmap.ageandsex_male1); break;
                case 1: imageView_avatar.setImageResource(R.mipmap.ageandsex_male2); break;
                case 2: imageView_avatar.setImageResource(R.mipmap.ageandsex_male3); break;
                case 3: imageView_avatar.setImageResource(R.mipmap.ageandsex_male4); break;
                case 4: imageView_avatar.setImageResource(R.mipmap.ageandsex_male5); break;
            }
        }else{ //女性
            switch (ageRange_p){
                case 0: imageView_avatar.setImageResource(R.mipmap.ageandsex_female1); break;
                case 1: imageView_avatar.setImageResource(R.mipmap.ageandsex_female2); break;
                case 2: imageView_avatar.setImageResource(R.mipmap.ageandsex_female3); break;
                case 3: imageView_avatar.setImageResource(R.mipmap.ageandsex_female4); break;
                case 4: imageView_avatar.setImageResource(R.mipmap.ageandsex_female5); break;
            }
        }
    }

    /**
     * One ContentValues is reused; the second put replaces SettingValue, so each update writes
     * only its own value.
     */
    public void AgeAndSex_OkBtnClick(View view){
        ContentValues cv = new ContentValues();

        //存性别
        cv.put("SettingValue",isMale ? "1" : "2");
        String whereClause = "SettingID=2";
        // The map is updated along with the database so that other screens read the new value
        // without a query.
        GlobalData.AppDb.update("setting", cv, whereClause, null);
        GlobalData.LocalSettingMap.remove(2);
        GlobalData.LocalSettingMap.put(2, isMale ? "1" : "2");

        //存年龄
        cv.put("SettingValue",Integer.toString(ageRange + 1));
        whereClause="SettingID=3";
        GlobalData.AppDb.update("setting", cv, whereClause, null);
        GlobalData.LocalSettingMap.remove(3);
        GlobalData.LocalSettingMap.put(3, Integer.toString(ageRange + 1));

        if (isStart)
            StartMain();
        else
            HandleReturn();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // On first start the back key only shows a hint, so the user has to press OK.
            if (isStart)
                Toast.makeText(AgeAndSexActivity.this,"就选一个嘛……",Toast.LENGTH_SHORT).show();
            else
                HandleReturn();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    private void HandleReturn(){
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void StartMain(){
        Intent intent=new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        // Finished after MainActivity starts, so going back from the main screen does not return
        // here.
        finish();
    }

}
