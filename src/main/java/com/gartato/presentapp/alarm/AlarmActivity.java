/*
 * Lists the stored alarm clocks and passes edits through to storage and the system alarm service.
 * On creation it disables every alarm whose time has passed, then shows either the empty layout or
 * one AlarmItem row per clock. The add button and the rows open AlarmEditActivity with a clock id.
 * Its result holds the edited fields, which are saved through AlarmClockHelper, scheduled or
 * cancelled, and then the list is redrawn. Row switches change the enabled flag directly, and
 * back, by key or button, finishes with a slide animation.
 */
package com.gartato.presentapp.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gartato.presentapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmActivity extends AppCompatActivity {

    /**
     * emptyLayout and noemptyLayout are shown alternately; alarmListLayout holds the rows inside
     * noemptyLayout.
     */
    LinearLayout emptyLayout;
    RelativeLayout noemptyLayout;
    LinearLayout alarmListLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        GetView();
        // Passing the current time disables each clock set before now, in memory and in the clock
        // table, before the list is read.
        AlarmClockHelper.ClearOldAlarmClock(new Date());
        ArrayList<AlarmClock> alarmClockList = AlarmClockHelper.GetAllList();
        // Only a non-empty list swaps the layouts here; otherwise the layout's initial visibility
        // stays.
        if (alarmClockList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            noemptyLayout.setVisibility(View.VISIBLE);
            FillListView(alarmClockList);
        }
    }

    public void GetView()
    {
        emptyLayout = (LinearLayout)findViewById(R.id.alarm_empty);
        noemptyLayout = (RelativeLayout)findViewById(R.id.alarm_noempty);
        alarmListLayout = (LinearLayout)findViewById(R.id.alarm_list);
    }

    public void FillListView(ArrayList<AlarmClock> alarmClockList) {
        // Clearing first keeps a refill after an edit from adding the rows a second time.
        alarmListLayout.removeAllViews();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        for (AlarmClock alarmClock : alarmClockList) {
            // Each row takes its icon and call text from the AlarmWho that matches the clock's who
            // code.
            AlarmWho alarmWho = AlarmWhoHelper.GetElemByID(alarmClock.who);
            AlarmItem item = new AlarmItem(this, alarmClock.id, alarmWho.icon, alarmWho.call,
                    alarmClock.info, sdf.format(alarmClock.datetime), alarmClock.enable);
            alarmListLayout.addView(item);
        }
    }

    public void AddBtnClick(View view) {
        // -1 marks a new alarm, an id no stored clock has, because AddAlarmClock numbers clocks
        // from 0.
        AlarmItemClick(-1);
    }

    public void AlarmItemClick(int alarmID) {
        Intent intent = new Intent(AlarmActivity.this, AlarmEditActivity.class);
        intent.putExtra("ClockID", alarmID);
        // The request code 0 is not checked in onActivityResult; only resultCode selects the
        // action.
        startActivityForResult(intent, 0);
    }

    public void AlarmItemSwitchClick(int alarmID,boolean alarmEnable) {
        // SetAlarmClockEnable returns -1 when no clock has the id. Otherwise a copy of the clock
        // is read back and scheduled (action 1) or cancelled (action 3).
        int alarmClockID = AlarmClockHelper.SetAlarmClockEnable(alarmID, alarmEnable);
        if (alarmClockID > -1) {
            AlarmClock alarmClock = AlarmClockHelper.GetAlarmClockByID(alarmClockID);
            if (alarmEnable) {
                AlarmClockHelper.SetAlarmClock(this, 1, alarmClock);
            }
            else {
                AlarmClockHelper.SetAlarmClock(this, 3, alarmClock);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes of 0 and above carry an edited alarm; a negative code leaves
        // everything as it is.
        if (resultCode > -1) {
            int alarmClockID = -1;
            // The clock is rebuilt from the result extras; any missing extra falls back to id -1,
            // who 0, time 0 ms or disabled.
            AlarmClock alarmClock = new AlarmClock(data.getIntExtra("id", -1),
                    data.getIntExtra("who", 0),
                    data.getStringExtra("info"), new Date(data.getLongExtra("datetime", 0)),
                    data.getBooleanExtra("enable", false));
            // resultCode: 0 = add, 1 = update, 2 = delete
            switch (resultCode) {
                case 0:
                    alarmClockID = AlarmClockHelper.AddAlarmClock(alarmClock);
                    alarmClock.id = alarmClockID;
                    break;
                case 1:
                    alarmClockID = AlarmClockHelper.UpdateAlarmClock(alarmClock);
                    break;
                case 2:
                    // Delete returns a copy of the removed clock, or null for an unknown id. In
                    // that case alarmClockID stays -1, so nothing is scheduled or cancelled below.
                    alarmClock = AlarmClockHelper.DeleteAlarmClock(alarmClock.id);
                    if (alarmClock != null) {
                        alarmClockID = alarmClock.id;
                    }
                    break;
            }
            // resultCode is reused as the action: 0 and 1 schedule an enabled alarm; a disabled
            // one, and 2, cancel it.
            if (alarmClockID > -1) {
                AlarmClockHelper.SetAlarmClock(this, alarmClock.enable ? resultCode : 2, alarmClock);
            }

            // Both branches are needed because a delete can leave the list empty, which brings
            // back the empty layout.
            ArrayList<AlarmClock> alarmClockList = AlarmClockHelper.GetAllList();
            if (alarmClockList.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                noemptyLayout.setVisibility(View.VISIBLE);
                FillListView(alarmClockList);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                noemptyLayout.setVisibility(View.GONE);
            }
        }
    }

    public void AlarmBackBtnClick(View view) {
        HandleReturn();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HandleReturn();
            // Returning true consumes the key, so only HandleReturn finishes the activity.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void HandleReturn() {
        AlarmActivity.this.finish();
        // Called after finish so the slide-out animation applies to closing this screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
