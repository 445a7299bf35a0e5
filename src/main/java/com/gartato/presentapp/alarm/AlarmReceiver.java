package com.gartato.presentapp.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartato.presentapp.common.InitApp;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first because the broadcast can start the process when no activity of the app has
        // run.
        InitApp.InitData(context);

        Intent intent2 = new Intent(context, AlarmRingActivity.class);
        // Required to start an activity from a receiver's context.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.putExtras(intent.getExtras());
        context.startActivity(intent2);
    }
}
