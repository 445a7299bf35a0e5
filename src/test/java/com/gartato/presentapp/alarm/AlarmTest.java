/*
 * Drives the alarm screens under Robolectric: the list, the editor and the ring screen. Each step
 * is checked against three things: the clock table, the scheduled AlarmManager alarms, and the
 * result codes the editor returns. Clock rows are inserted directly through Clock and read back
 * through Row as "info,enable". The helpers Editor, Return and PickDatetime stand in for the
 * system: they start the editor the list asked for, hand its result back, and work the two picker
 * dialogs. Result codes used: 0 for a new clock, RESULT_OK (-1) for no change or a discard, 1 for
 * an edit, 2 for a delete.
 */
package com.gartato.presentapp.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTestBase {

    static final long DAY = 86400000L;
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Writes the clock table's columns directly. when1 is in epoch milliseconds and enable is
     * stored as 1 or 0.
     */
    private void Clock(int id, int who, String info, long when, boolean enable) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("who", who);
        cv.put("info", info);
        cv.put("when1", when);
        cv.put("enable", enable ? 1 : 0);
        GlobalData.AppDb.insert("clock", null, cv);
    }

    /** The clock row's info and enable, or null when there is no such row. */
    private String Row(int id) {
        Cursor c = GlobalData.AppDb.query("clock", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        // For example, "旧提醒,0" means the row exists but is disabled.
        String row = c.moveToFirst() ? c.getString(c.getColumnIndex("info")) + "," + c.getInt(c.getColumnIndex("enable")) : null;
        c.close();
        return row;
    }

    private List<ScheduledAlarm> Alarms() {
        return shadowOf((AlarmManager) App.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Opens the editor the list started, with window focus as the system gives it. */
    private AlarmEditActivity Editor(AlarmActivity list) {
        // Only peeks, so Return can take the same request later and pair it with the editor's
        // result.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(AlarmEditActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmEditActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /** Hands the finished editor's result back to the list. */
    private void Return(AlarmActivity list, Activity editor) {
        assertTrue(editor.isFinishing());
        // Replays the request intent together with the editor's code and data, as the system does
        // when a started-for-result activity finishes.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Lets any work the list posts while handling the result run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog Alert(String title) {
        // Only the most recently shown dialog is checked, so each action must be followed by its
        // own Alert call.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(title, shadowOf(alert).getTitle().toString());
        return alert;
    }

    private static void Press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the date and then the time in the editor's two dialogs. */
    private void PickDatetime(AlarmEditActivity editor, Calendar cal, int hour, int minute) {
        ClickText(editor, "提醒时间");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Pressing OK on the date dialog is what opens the time dialog, so the time dialog is
        // fetched only after this.
        Press(date, Dialog.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        Press(time, Dialog.BUTTON_POSITIVE);
    }

    private static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void AddedClockIsListedAndScheduledAndItsAlarmStartsTheRingScreen() throws Exception {
        InitData();
        AlarmActivity list = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.alarm_empty).getVisibility());

        ClickText(list, "添加");
        AlarmEditActivity editor = Editor(list);
        // -1 marks a new clock. A stored clock's id is passed instead, as in the last test.
        assertEquals(-1, editor.getIntent().getIntExtra("ClockID", 0));
        ViewGroup menu = editor.findViewById(R.id.alarm_edit_whoitem_menu);
        assertEquals(12, menu.getChildCount());
        ClickText(editor, "提醒对象");
        // Gives the opening menu a second to expand. The next check compares the item's height
        // with the bottom of the twelfth entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.findViewById(R.id.alarm_edit_whoitem).getHeight() > menu.getChildAt(11).getBottom());
        assertNotNull(FindText(menu, "某人"));
        ClickText(editor, "好朋友");
        assertEquals("好朋友", Text(editor, R.id.alarm_edit_whoitem_call));
        ((EditText) editor.findViewById(R.id.alarm_edit_infoitem_text)).setText("妈妈生日");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 2);
        PickDatetime(editor, cal, 9, 30);
        // Mirrors the picked 9:30 on the calendar so that the expected text matches, for example
        // "yyyy/MM/dd 09:30" two days ahead.
        cal.set(Calendar.HOUR_OF_DAY, 9);
        cal.set(Calendar.MINUTE, 30);
        String when = sdf.format(cal.getTime());
        assertEquals(when, Text(editor, R.id.alarm_edit_datetimeitem_datetime));
        ClickText(editor, "保存");
        // A new clock is returned with code 0, which the list handles as an addition.
        assertEquals(0, shadowOf(editor).getResultCode());
        Return(list, editor);

        assertEquals(View.GONE, list.findViewById(R.id.alarm_empty).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.alarm_noempty).getVisibility());
        View item = ((ViewGroup) list.findViewById(R.id.alarm_list)).getChildAt(0);
        assertEquals("好朋友", ((TextView) item.findViewById(R.id.alarm_item_who_text)).getText().toString());
        assertEquals("妈妈生日", ((TextView) item.findViewById(R.id.alarm_item_info)).getText().toString());
        assertEquals(when, ((TextView) item.findViewById(R.id.alarm_item_datetime)).getText().toString());
        // The first clock in an empty table gets id 0, and a new clock starts enabled.
        assertEquals("妈妈生日,1", Row(0));

        assertEquals(1, Alarms().size());
        ScheduledAlarm alarm = Alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A zero window means the alarm was set as an exact alarm.
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals(when, sdf.format(new Date(alarm.triggerAtTime)));

        // The alarm fires: its broadcast reaches AlarmReceiver, which opens the ring screen.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(App).getNextStartedActivity();
        assertEquals(AlarmRingActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(0, ring.getIntExtra("id", -1));
        // 2 is the who value behind the choice made in the editor; the ring intent carries it
        // together with id and info.
        assertEquals(2, ring.getIntExtra("who", -1));
        assertEquals("妈妈生日", ring.getStringExtra("info"));
    }

    @Test
    public void RingScreenShowsClockDisablesItAndRingsByRingerMode() {
        InitData();
        AudioManager audio = (AudioManager) App.getSystemService(Context.AUDIO_SERVICE);
        // The ring volume is set to a nonzero value before the ringer modes are tried.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The phone has a default notification sound; record the players the ringtone makes.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source gets a default MediaInfo, so the shadow players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = (Vibrator) App.getSystemService(Context.VIBRATOR_SERVICE);

        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        // One clock per ringer mode (ids 0 to 2), all enabled and due now.
        for (int i = 0; i < modes.length; i++) Clock(i, 4, "结婚纪念日" + i, System.currentTimeMillis(), true);
        for (int i = 0; i < modes.length; i++) {
            audio.setRingerMode(modes[i]);
            players.clear();
            ShadowVibrator.reset();
            Intent intent = new Intent(App, AlarmRingActivity.class)
                    .putExtra("id", i).putExtra("who", 4).putExtra("info", "结婚纪念日" + i);
            AlarmRingActivity ring = Robolectric.buildActivity(AlarmRingActivity.class, intent).setup().get();
            assertEquals("父母", Text(ring, R.id.alarm_ring_who_text));
            assertEquals("父母", Text(ring, R.id.alarm_ring_who_text2));
            // The info text is shown after two U+3000 ideographic spaces.
            assertEquals("\u3000\u3000结婚纪念日" + i, Text(ring, R.id.alarm_ring_info));
            // Opening the ring screen stores the clock as disabled.
            assertEquals("结婚纪念日" + i + ",0", Row(i));
            // For i=0 (normal) and i=1 (vibrate) the phone vibrates. Only normal mode creates a
            // player, so the counts are 1, 0, 0.
            assertEquals(i < 2, shadowOf(vibrator).isVibrating());
            assertEquals(i == 0 ? 1 : 0, players.size());
            if (i == 0) {
                assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
                // The 去挑礼物 button opens MainActivity. The 关闭 button on the other path opens
                // nothing; both paths finish the screen.
                ClickText(ring, "去挑礼物");
                assertEquals(MainActivity.class.getName(), shadowOf(ring).getNextStartedActivity().getComponent().getClassName());
            } else {
                ClickText(ring, "关闭");
                assertNull(shadowOf(ring).getNextStartedActivity());
            }
            assertTrue(ring.isFinishing());
        }
    }

    @Test
    public void AfterBootOnlyEnabledClocksAreScheduledAgain() throws Exception {
        InitData();
        long when = System.currentTimeMillis() + DAY;
        Clock(3, 1, "情人节", when, true);
        // Disabled, and a day after clock 3, so it must not be scheduled.
        Clock(4, 2, "聚会", when + DAY, false);
        // The phone restarts: a fresh process whose database is already there.
        GlobalData.AppDb.close();
        ResetApp();
        // A boot start has no screen, so the context is cleared as it would be in that fresh
        // process.
        GlobalData.AppContext = null;
        App.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, Alarms().size());
        ScheduledAlarm alarm = Alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The stored time is used unchanged.
        assertEquals(when, alarm.triggerAtTime);
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.gartato.presentapp.alarm.ALARMCLOCK_RING", ring.getAction());
        assertEquals(3, ring.getIntExtra("id", -1));
        assertEquals("情人节", ring.getStringExtra("info"));
    }

    @Test
    public void EditorRefusesEmptyInfoAndPastTimeAndAsksBeforeDiscarding() {
        InitData();
        AlarmActivity list = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ClickText(list, "添加");
        AlarmEditActivity editor = Editor(list);
        // The text shown when the editor opens. The test checks it is unchanged after the refused
        // time.
        String now = Text(editor, R.id.alarm_edit_datetimeitem_datetime);
        ClickText(editor, "保存");
        Press(Alert("提醒内容是空的"), Dialog.BUTTON_POSITIVE);
        ((EditText) editor.findViewById(R.id.alarm_edit_infoitem_text)).setText("毕业");
        // The new clock starts at the moment the editor opened, which is past by now.
        ClickText(editor, "保存");
        Press(Alert("时间已过时"), Dialog.BUTTON_POSITIVE);
        // Midnight of today is already past, so the picked time is refused as well and the old
        // text remains.
        PickDatetime(editor, Calendar.getInstance(), 0, 0);
        Press(Alert("时间已过时"), Dialog.BUTTON_POSITIVE);
        assertEquals(now, Text(editor, R.id.alarm_edit_datetimeitem_datetime));
        assertFalse(editor.isFinishing());

        // The back key asks the same question as the 返回 button. Pressing the negative button keeps
        // the editor open.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Press(Alert("放弃编辑？"), Dialog.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        ClickText(editor, "返回");
        Press(Alert("放弃编辑？"), Dialog.BUTTON_POSITIVE);
        // A discarded edit returns RESULT_OK, so the list adds nothing.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Return(list, editor);
        assertEquals(0, AlarmClockHelper.GetAllList().size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.alarm_empty).getVisibility());
    }

    @Test
    public void ListDisablesPastClocksAndAppliesEditSwitchAddAndDelete() {
        InitData();
        long when = System.currentTimeMillis() + DAY;
        // Already due, so building the list marks it disabled in both the row and its switch.
        Clock(2, 0, "旧提醒", System.currentTimeMillis() - DAY, true);
        Clock(7, 4, "纪念日", when, true);
        AlarmActivity list = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ViewGroup rows = list.findViewById(R.id.alarm_list);
        assertEquals("旧提醒,0", Row(2));
        assertFalse(((Switch) rows.getChildAt(0).findViewById(R.id.alarm_item_enable)).isChecked());
        Switch enable = rows.getChildAt(1).findViewById(R.id.alarm_item_enable);
        assertTrue(enable.isChecked());

        // Saving without a change returns RESULT_OK, and nothing is scheduled.
        ClickText(list, "纪念日");
        AlarmEditActivity editor = Editor(list);
        assertEquals(7, editor.getIntent().getIntExtra("ClockID", -1));
        assertEquals("父母", Text(editor, R.id.alarm_edit_whoitem_call));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.alarm_edit_deletebtn).getVisibility());
        ClickText(editor, "保存");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Return(list, editor);
        // An unchanged save schedules nothing, not even the still-enabled clock 7.
        assertEquals(0, Alarms().size());

        // An edited clock: result 1 updates the row, the table and schedules it.
        ClickText(list, "纪念日");
        editor = Editor(list);
        ((EditText) editor.findViewById(R.id.alarm_edit_infoitem_text)).setText("结婚纪念日");
        ClickText(editor, "保存");
        assertEquals(1, shadowOf(editor).getResultCode());
        Return(list, editor);
        assertEquals("结婚纪念日,1", Row(7));
        assertEquals(when, Alarms().get(0).triggerAtTime);
        enable = rows.getChildAt(1).findViewById(R.id.alarm_item_enable);
        enable.performClick();
        // Switching off updates the row and cancels the alarm; switching on below schedules it
        // again at the same time.
        assertEquals("结婚纪念日,0", Row(7));
        assertEquals(0, Alarms().size());
        // Saving a switched-off clock from the editor keeps it off and schedules nothing.
        ClickText(list, "结婚纪念日");
        editor = Editor(list);
        ((EditText) editor.findViewById(R.id.alarm_edit_infoitem_text)).setText("结婚纪念日");
        ClickText(editor, "保存");
        assertEquals(1, shadowOf(editor).getResultCode());
        Return(list, editor);
        // The editor keeps the clock's enable flag, so an edit to a disabled clock does not turn
        // it back on.
        assertEquals("结婚纪念日,0", Row(7));
        assertEquals(0, Alarms().size());
        enable = rows.getChildAt(1).findViewById(R.id.alarm_item_enable);
        enable.performClick();
        assertEquals("结婚纪念日,1", Row(7));
        assertEquals(when, Alarms().get(0).triggerAtTime);

        // A new clock takes the largest id + 1.
        ClickText(list, "添加");
        editor = Editor(list);
        ((EditText) editor.findViewById(R.id.alarm_edit_infoitem_text)).setText("圣诞");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 3);
        PickDatetime(editor, cal, 20, 0);
        ClickText(editor, "保存");
        Return(list, editor);
        // Ids 2 and 7 exist, so the new clock gets 7 + 1 = 8.
        assertEquals("圣诞,1", Row(8));
        assertEquals(3, rows.getChildCount());
        // Clocks 7 and 8 are scheduled; clock 2 is past and disabled.
        assertEquals(2, Alarms().size());

        // Delete asks first; result 2 removes the clock everywhere and cancels its alarm.
        for (int id : new int[]{8, 7, 2}) {
            // Each pass opens the last row shown. The expected ids 8, 7 and 2 follow the order in
            // which the list shows the clocks.
            rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.alarm_item_content).performClick();
            editor = Editor(list);
            ClickText(editor, "删除");
            // Pressing the negative button keeps both the clock and the editor.
            Press(Alert("删除闹钟？"), Dialog.BUTTON_NEGATIVE);
            assertFalse(editor.isFinishing());
            ClickText(editor, "删除");
            Press(Alert("删除闹钟？"), Dialog.BUTTON_POSITIVE);
            assertEquals(2, shadowOf(editor).getResultCode());
            Return(list, editor);
            assertNull(Row(id));
        }
        // Each delete also cancelled its alarm, so none are left.
        assertEquals(0, Alarms().size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.alarm_empty).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.alarm_noempty).getVisibility());
    }
}
