/*
 * On its broadcast, reloads app data, then registers every enabled alarm again through
 * AlarmClockHelper.SetAlarmClock. InitData runs first so the alarm list is loaded before it is
 * read.
 */
package com.gartato.presentapp.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartato.presentapp.common.InitApp;

import java.util.ArrayList;

public class AlarmReceiverForPowerOn extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        InitApp.InitData(context);

        ArrayList<AlarmClock> alarmClockList = AlarmClockHelper.GetAllList();
        for (AlarmClock alarmClock : alarmClockList) {
            if (alarmClock.enable) {
                AlarmClockHelper.SetAlarmClock(context, 0, alarmClock);
            }
        }
    }
}
