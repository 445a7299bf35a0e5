/*
 * Screen shown when an alarm fires. It wakes and unlocks the device, disables the fired alarm by
 * its "id" extra, and shows the target's icon and name plus the "info" text. It plays the
 * notification sound and vibrates according to the ringer mode. Close just finishes; Buy opens
 * MainActivity and then finishes.
 */
package com.gartato.presentapp.alarm;

import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.main.MainActivity;

public class AlarmRingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                //完成键盘的解锁
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                //设备没有解锁时，显示本页面
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                //锁定时，点亮屏幕
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_alarm_ring);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        // Turning the alarm off after it rings also makes AlarmReceiverForPowerOn skip it when
        // alarms are registered again.
        AlarmClockHelper.SetAlarmClockEnable(
                bundle.getInt("id"),
                false
        );

        AlarmWho alarmWho = AlarmWhoHelper.GetElemByID(bundle.getInt("who"));
        ImageView who_icon = (ImageView)this.findViewById(R.id.alarm_ring_who_icon);
        who_icon.setImageResource(alarmWho.icon);

        TextView who_text = (TextView)this.findViewById(R.id.alarm_ring_who_text);
        who_text.setText(alarmWho.call);

        TextView who_text2 = (TextView)this.findViewById(R.id.alarm_ring_who_text2);
        who_text2.setText(alarmWho.call);

        TextView info = (TextView)this.findViewById(R.id.alarm_ring_info);
        // Two ideographic spaces are prepended as a paragraph indent.
        info.setText("\u3000\u3000" + bundle.getString("info"));

        //闹钟铃声与振动
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Normal mode gives sound and vibration, vibrate mode gives vibration only, and silent
        // mode gives neither.
        if (audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
            ringtone.play();
        }
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern waits 100 ms, then alternates vibrate 500, pause 300, vibrate 200, pause
            // 100, vibrate 200; -1 plays it once with no repeat.
            mVibrator.vibrate(new long[]{100, 500, 300 ,200 ,100 ,200}, -1);
        }
    }

    public void CloseBtnClick(View view){
        finish();
    }

    public void BuyBtnClick(View view){
        Intent intent = new Intent(AlarmRingActivity.this, MainActivity.class);
        //启动Activity
        startActivity(intent);

        finish();
    }
}
