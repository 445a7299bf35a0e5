/*
 * A list row for one alarm: it inflates alarm_item into itself and fills the target icon, target
 * name, info, datetime and enable switch from the constructor arguments. Taps on the target area
 * or the content area call AlarmActivity.AlarmItemClick with the stored id. Toggling the switch
 * calls AlarmItemSwitchClick with that id and the new state. The context passed in must be an
 * AlarmActivity, or the cast throws ClassCastException.
 */
package com.gartato.presentapp.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.gartato.presentapp.R;

public class AlarmItem extends LinearLayout {
    AlarmActivity alarmActivity;    //父Activity对象
    private int alarmID;

    //构造Item
    public AlarmItem(Context context, int id, int who_icon_id, String who_call_str, String info_str, String datetime_str, boolean enable_bool) {
        super(context);
        alarmActivity = (AlarmActivity)context;
        //将Item部件添加到Item布局中
        LayoutInflater.from(context).inflate(R.layout.alarm_item, this, true);

        // Kept so every callback reports the alarm this row shows.
        alarmID = id;

        ImageView who_icon = (ImageView) findViewById(R.id.alarm_item_who_icon);
        who_icon.setImageResource(who_icon_id);

        TextView who_call = (TextView) findViewById(R.id.alarm_item_who_text);
        who_call.setText(who_call_str);

        TextView info = (TextView) findViewById(R.id.alarm_item_info);
        info.setText(info_str);

        TextView datetime = (TextView) findViewById(R.id.alarm_item_datetime);
        datetime.setText(datetime_str);

        Switch enable = (Switch) findViewById(R.id.alarm_item_enable);
        // Set before the listener below is attached, so showing the saved state does not fire
        // AlarmItemSwitchClick.
        enable.setChecked(enable_bool);

        //提醒对象点击
        LinearLayout who = (LinearLayout) findViewById(R.id.alarm_item_who);
        who.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmActivity.AlarmItemClick(alarmID);
            }
        });

        //闹钟项点击
        LinearLayout content = (LinearLayout) findViewById(R.id.alarm_item_content);
        // The content area and the target area both route to the same item-click handler.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmActivity.AlarmItemClick(alarmID);
            }
        });

        //闹钟项开关切换
        enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarmActivity.AlarmItemSwitchClick(alarmID, isChecked);
            }
        });
    }
}
