/*
 * Keeps alarm clocks in a static list that mirrors the clock table of GlobalData.AppDb and is
 * loaded from it on first use. Add, update, delete and enable changes edit the list first and then
 * write the same change to the row with that id. GetAllList returns the live list, while
 * GetAlarmClockByID and DeleteAlarmClock return clones. SetAlarmClock only schedules or cancels a
 * broadcast with the system alarm service, keyed by the clock id.
 */
package com.gartato.presentapp.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.gartato.presentapp.common.GlobalData;

import java.util.ArrayList;
import java.util.Date;

public class AlarmClockHelper {

    /**
     * Null until the first call of any list method; GlobalData.AppDb must be open by then.
     */
    private static ArrayList<AlarmClock> alarmClockList;

    private static void InitAlarmClockList() {
        alarmClockList = new ArrayList<AlarmClock>();
        // Reads every row and column; times are stored in when1 as milliseconds.
        Cursor c = GlobalData.AppDb.query("clock", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            for(int i = 0; i < c.getCount(); i++) {
                AlarmClock alarmClock = new AlarmClock();
                alarmClock.id = c.getInt(c.getColumnIndex("id"));
                alarmClock.who = c.getInt(c.getColumnIndex("who"));
                alarmClock.info = c.getString(c.getColumnIndex("info"));
                alarmClock.datetime = new Date(c.getLong(c.getColumnIndex("when1")));
                // The enabled flag is stored as an integer, and any nonzero value counts as
                // enabled.
                alarmClock.enable = c.getInt(c.getColumnIndex("enable")) != 0;
                alarmClockList.add (alarmClock);
                c.moveToNext();
            }
        }
        c.close();
    }

    public static ArrayList<AlarmClock> GetAllList() {
        if (alarmClockList == null) {
            InitAlarmClockList();
        }
        return alarmClockList;
    }

    public static AlarmClock GetAlarmClockByID(int id) {
        if (alarmClockList == null) {
            InitAlarmClockList();
        }
        for (AlarmClock alarmClock : alarmClockList) {
            if (alarmClock.id == id) {
                AlarmClock clock = null;
                try {
                    // Returns a copy, so changing its fields leaves the list entry unchanged; the
                    // Date is still shared.
                    clock = (AlarmClock)alarmClock.clone();
                }
                catch (Exception e) {}
                return clock;
            }
        }
        return null;
    }

    public static int AddAlarmClock(AlarmClock alarmClock) {
        if (alarmClockList == null) {
            InitAlarmClockList();
        }
        // New ids are one above the largest stored id: ids 0, 3 and 1 give 4, and an empty list
        // gives 0. Deleting the top id lets it be given out again.
        int maxID = -1;
        for (int i = alarmClockList.size()-1; i > -1; i--) {
            int curID = alarmClockList.get(i).id;
            if (curID > maxID) {
                maxID = curID;
            }
        }
        maxID++;
        alarmClock.id = maxID;
        // Stores the caller's object itself, so later changes to it also change the list entry.
        alarmClockList.add(alarmClock);
        ContentValues cv = new ContentValues();
        cv.put("id", alarmClock.id);
        cv.put("who",alarmClock.who);
        cv.put("info", alarmClock.info);
        cv.put("when1", alarmClock.datetime.getTime());
        cv.put("enable", alarmClock.enable?1:0);
        GlobalData.AppDb.insert("clock", null, cv);
        return alarmClock.id;
    }

    public static AlarmClock DeleteAlarmClock(int id) {
        if (alarmClockList == null) {
            InitAlarmClockList();
        }
        int length = alarmClockList.size();
        for (int i= 0; i < length; i++) {
            AlarmClock alarmClock = alarmClockList.get(i);
            if (alarmClock.id == id) {
                // Returns right after the removal, so the loop never runs on with its stale
                // length.
                alarmClockList.remove(i);
                String whereClause = "id=?";
                String[] whereArgs = { Integer.toString(id)};
                GlobalData.AppDb.delete("clock", whereClause, whereArgs);
                AlarmClock clock = null;
                try {
                    clock = (AlarmClock)alarmClock.clone();
                }
                catch (Exception e) {}
                return clock;
            }
        }
        return null;
    }

    public static void ClearOldAlarmClock(Date dateNow) {
        if (alarmClockList == null) {
            InitAlarmClockList();
        }
        int length = alarmClockList.size();
        // SetAlarmClockEnable does not change the list size, so length stays valid; each past
        // clock gets a table update, even one already disabled.
        for (int i= 0; i < length; i++) {
            AlarmClock alarmClock = alarmClockList.get(i);
            if (alarmClock.datetime.getTime() < dateNow.getTime()) {
                SetAlarmClockEnable(alarmClock.id, false);
            }
        }
    }

    public static int UpdateAlarmClock(AlarmClock alarmClock) {
        if (alarmClockList == null) {
            InitAlarmClockList();
        }
        int length = alarmClockList.size();
        for (int i= 0; i < length; i++) {
            if (alarmClockList.get(i).id == alarmClock.id) {
                // Replaces the entry with the caller's object. id is left out of the values
                // because it is the row key, and an unknown id returns -1 without inserting.
                alarmClockList.set(i, alarmClock);
                ContentValues cv = new ContentValues();
                cv.put("who", alarmClock.who);
                cv.put("info", alarmClock.info);
                cv.put("when1", alarmClock.datetime.getTime());
                cv.put("enable", alarmClock.enable?1:0);
                String whereClause = "id=?";
                String[] whereArgs = { Integer.toString(alarmClock.id)};
                GlobalData.AppDb.update("clock", cv, whereClause, whereArgs);
                return alarmClock.id;
            }
        }
        return -1;
    }

    public static int SetAlarmClockEnable(int id,boolean enable) {
        if (alarmClockList == null) {
            InitAlarmClockList();
        }
        int length = alarmClockList.size();
        for (int i= 0; i < length; i++) {
            AlarmClock alarmClock = alarmClockList.get(i);
            if (alarmClock.id == id) {
                alarmClock.enable = enable;
                alarmClockList.set(i, alarmClock);
                ContentValues cv = new ContentValues();
                cv.put("enable", alarmClock.enable?1:0);
                String whereClause = "id=?";
                String[] whereArgs = { Integer.toString(id)};
                GlobalData.AppDb.update("clock", cv, whereClause, whereArgs);
                return id;
            }
        }
        return -1;
    }

    // action below 2 schedules the alarm, any other action cancels it
    public static void SetAlarmClock(Context context,int action,AlarmClock alarmClock) {
        if (alarmClock != null) {
            // The receiver gets the id, who and info of the clock as extras.
            Intent intent = new Intent("com.gartato.presentapp.alarm.ALARMCLOCK_RING");
            Bundle bundle = new Bundle();
            bundle.putInt("id", alarmClock.id);
            bundle.putInt("who", alarmClock.who);
            bundle.putString("info", alarmClock.info);
            intent.putExtras(bundle);
            if(action < 2) {
                // Using the clock id as request code gives each clock its own PendingIntent, since
                // extras are ignored when intents are matched. FLAG_UPDATE_CURRENT swaps in the
                // new extras when that intent already exists.
                PendingIntent sender = PendingIntent.getBroadcast(context,
                        alarmClock.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // From KitKat on, set may be delivered late or batched, and setExact keeps the
                // exact trigger time.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    am.set(AlarmManager.RTC_WAKEUP, alarmClock.datetime.getTime(), sender);
                }
                else
                {
                    am.setExact(AlarmManager.RTC_WAKEUP, alarmClock.datetime.getTime(), sender);
                }
            }
            else
            {
                // AlarmManager.cancel matches the same action and request code, so it removes the
                // alarm scheduled for this clock id.
                PendingIntent sender = PendingIntent.getBroadcast(context, alarmClock.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);
            }
        }
    }
}
