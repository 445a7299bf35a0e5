/*
 * Handles the alarm broadcast: it reloads app data through InitApp.InitData, then starts
 * AlarmRingActivity carrying every extra of the incoming intent. FLAG_ACTIVITY_NEW_TASK is needed
 * because a receiver context is not an Activity.
 */
package com.gartato.presentapp.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartato.presentapp.common.InitApp;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        InitApp.InitData(context);

        Intent ringIntent = new Intent(context, AlarmRingActivity.class);
        ringIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ringIntent.putExtras(intent.getExtras());
        context.startActivity(ringIntent);
    }
}
