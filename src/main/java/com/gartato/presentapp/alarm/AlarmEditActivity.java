/*
 * Creates a new alarm or edits an existing one, then hands the result back to the screen that
 * started it. onCreate loads the alarm named by the "ClockID" extra, or builds a fresh one when
 * that extra is missing or unknown. The target menu, the date and time dialogs and the info box
 * all write into one working copy, tmpAlarmClock, and set isChanged. Saving checks that the info
 * is not empty and the time is in the future, then finishes with result 0 for an add, 1 for an
 * edit, or RESULT_OK when nothing changed. Confirmed deletion finishes with result 2.
 */
package com.gartato.presentapp.alarm;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gartato.presentapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmEditActivity extends AppCompatActivity {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Both dialogs are rebuilt on every DatetimeItemClick; tpDlg is opened only from the date
     * callback, so date and time are always picked as a pair.
     */
    DatePickerDialog dpDlg;
    TimePickerDialog tpDlg;

    LinearLayout whoItem;
    LinearLayout whoItem_btn;
    ImageView whoItem_icon;
    TextView whoItem_call;
    TextView datetimeItem_datetime;
    EditText infoItem_text;
    LinearLayout deleteBtn;
    RelativeLayout whoItem_menu;

    ValueAnimator showMenuAnimator;
    ValueAnimator hideMenuAnimator;

    /**
     * tmpAlarmClock is the working copy whose fields fill the result intent; tmpDate holds the
     * in-progress pick before the time check accepts it.
     */
    AlarmClock tmpAlarmClock;
    Date tmpDate;

    /**
     * isAddMode stays true unless an existing alarm loads; isChanged decides both the discard
     * prompt and whether data is returned; isMeasured makes the menu build run once.
     */
    boolean isAddMode = true;
    boolean isChanged = false;
    boolean isMeasured = false;

    // 选择日期dialog事件
    private DatePickerDialog.OnDateSetListener DateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Starts from tmpDate so its hour, minute and seconds survive while only year, month
            // and day are replaced.
            Calendar cal = Calendar.getInstance();
            cal.setTime(tmpDate);
            cal.set(year, monthOfYear, dayOfMonth);
            tmpDate = cal.getTime();

            // Chains straight into the time dialog, which commits the combined value.
            tpDlg.show();
        }
    };

    // 选择时间dialog事件
    private TimePickerDialog.OnTimeSetListener TimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(tmpDate);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            tmpDate = cal.getTime();

            // Only a strictly future time is copied into tmpAlarmClock; a rejected pick stays in
            // tmpDate, and the next DatetimeItemClick still starts from the last accepted time.
            if (tmpDate.getTime() > System.currentTimeMillis()) {
                tmpAlarmClock.datetime = tmpDate;
                datetimeItem_datetime.setText(sdf.format(tmpAlarmClock.datetime));
                isChanged = true;
            } else {
                AlertDialog alert = new AlertDialog.Builder(AlarmEditActivity.this).create();
                alert.setTitle("时间已过时");
                alert.setMessage("您选择的闹钟时间已过时，请重新选择");
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alert.show();
            }
        }
    };

    // 监控提醒内容输入框变化
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Copies the whole text on every edit; isChanged stays true even if the text is typed
            // back to its original value.
            tmpAlarmClock.info = s.toString();
            isChanged = true;
        }
    };

    // 初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_edit);
        GetView();

        // The default of -1 means add mode; a non-negative id that is not found also falls back to
        // add mode.
        int clockID = getIntent().getIntExtra("ClockID", -1);
        if (clockID >= 0) {
            tmpAlarmClock = AlarmClockHelper.GetAlarmClockByID(clockID);
            if (tmpAlarmClock != null) {
                isAddMode = false;
            }
        }

        if (isAddMode) {
            tmpDate = new Date();
            datetimeItem_datetime.setText(sdf.format(tmpDate));

            tmpAlarmClock = new AlarmClock(0, 0, "", tmpDate, true);
        } else {
            AlarmWho alarmWho = AlarmWhoHelper.GetElemByID(tmpAlarmClock.who);
            if (alarmWho != null) {
                whoItem_call.setText(alarmWho.call);
            }
            // tmpDate points at the stored Date, but the listeners only replace tmpDate with a new
            // Calendar result, so the loaded alarm's date is never changed in place.
            tmpDate = tmpAlarmClock.datetime;
            datetimeItem_datetime.setText(sdf.format(tmpAlarmClock.datetime));
            infoItem_text.setText(tmpAlarmClock.info);
            deleteBtn.setVisibility(View.VISIBLE);
        }

        // Attached after the setText above, so loading an existing alarm's info does not mark the
        // screen as changed.
        infoItem_text.addTextChangedListener(watcher);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View widths are zero until layout, so the menu is measured here on first focus; the flag
        // stops later focus changes from adding duplicate item views.
        if (!isMeasured) {
            isMeasured = true;
            final float scale = getResources().getDisplayMetrics().density;

            // Works in dp on a 100 dp grid with 20 dp gaps. For example, width 360 gives
            // countByColumn (340)/100 = 3 and borderWidth (360 - 280)/2 = 40, which centres the
            // columns.
            int menuWidth = (int) (whoItem_menu.getWidth() / scale);
            int countByColumn = (menuWidth - 20) / 100;
            int borderWidth = (menuWidth - (countByColumn * 100 - 20)) / 2;

            int length = AlarmWhoHelper.GetLength();
            // Rounds up: with 12 targets and 3 per row this is 4 rows, so menuHeight is 420 dp.
            int menuRows = length / countByColumn + (length % countByColumn > 0 ? 1 : 0);  //menu的行数

            int menuHeight = menuRows * 100 + 20;

            for(int i = 0; i < length; i++)
            {
                int row = i / countByColumn;
                int col = i % countByColumn;
                AlarmWhoItemMenuLayout alarmWhoItemMenuLayout = new AlarmWhoItemMenuLayout(this, i);
                whoItem_menu.addView(alarmWhoItemMenuLayout);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) alarmWhoItemMenuLayout.getLayoutParams();
                // Converts the dp grid position to pixels with scale; the first row sits 20 dp
                // below the top.
                lp.setMargins((int)((col * 100 + borderWidth) * scale), (int)((row * 100 + 20) * scale), 0, 0);
                alarmWhoItemMenuLayout.setLayoutParams(lp);
            }

            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)whoItem.getLayoutParams();
            // The collapsed height is the 60 dp header; the expanded height adds the menu, with 1
            // px added before truncating to int.
            final int hideMenuHeight = (int)(60.0f * scale);
            final int showMenuHeight = (int) ((menuHeight + 60) * scale + 1.0f);

            showMenuAnimator = ValueAnimator.ofInt(hideMenuHeight, showMenuHeight);
            showMenuAnimator.setTarget(whoItem);
            showMenuAnimator.setDuration(300);
            showMenuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // 回调函数中获得当前进度的值
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Both animators write the same params object, and the click handler reads its
                    // height to choose a direction.
                    params.height = (Integer) animation.getAnimatedValue();
                    whoItem.setLayoutParams(params);
                }
            });

            hideMenuAnimator = ValueAnimator.ofInt(showMenuHeight, hideMenuHeight);
            hideMenuAnimator.setTarget(whoItem);
            hideMenuAnimator.setDuration(300);
            hideMenuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.height = (Integer) animation.getAnimatedValue();
                    whoItem.setLayoutParams(params);
                }
            });

            whoItem_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu counts as collapsed only at exactly hideMenuHeight; any other
                    // height, including a value partway through expanding, starts a collapse.
                    if (params.height == hideMenuHeight) {
                        showMenuAnimator.start();
                        whoItem_icon.setImageResource(R.mipmap.alarm_edit_up);
                    } else {
                        hideMenuAnimator.start();
                        whoItem_icon.setImageResource(R.mipmap.alarm_edit_down);
                    }
                }
            });
        }
    }

    // 监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press goes through EditBackBtnClick, so unsaved edits are prompted;
        // auto-repeat events fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            EditBackBtnClick(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Must run after setContentView and before any field is used, since onCreate reads these views
     * right away.
     */
    public void GetView(){
        whoItem = (LinearLayout) this.findViewById(R.id.alarm_edit_whoitem);
        whoItem_btn = (LinearLayout) this.findViewById(R.id.alarm_edit_whoitem_btn);
        whoItem_icon = (ImageView) this.findViewById(R.id.alarm_edit_whoitem_icon);
        whoItem_call = (TextView) this.findViewById(R.id.alarm_edit_whoitem_call);
        datetimeItem_datetime = (TextView) this.findViewById(R.id.alarm_edit_datetimeitem_datetime);
        infoItem_text = (EditText) this.findViewById(R.id.alarm_edit_infoitem_text);
        deleteBtn = (LinearLayout) this.findViewById(R.id.alarm_edit_deletebtn);
        whoItem_menu = (RelativeLayout) this.findViewById(R.id.alarm_edit_whoitem_menu);
    }

    // 提醒对象菜单项点击回调
    public void WhoMenuBtnClick(int whoID){
        hideMenuAnimator.start();
        whoItem_icon.setImageResource(R.mipmap.alarm_edit_down);
        AlarmWho alarmWho = AlarmWhoHelper.GetElemByID(whoID);
        whoItem_call.setText(alarmWho.call);
        tmpAlarmClock.who = alarmWho.id;
        isChanged = true;
    }

    // 日期时间项点击事件
    public void DatetimeItemClick(View view){
        // Seeds both dialogs from the last accepted datetime, not from tmpDate.
        Calendar cal = Calendar.getInstance();
        cal.setTime(tmpAlarmClock.datetime);

        dpDlg = new DatePickerDialog(this, DateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        DatePicker dp = dpDlg.getDatePicker();
        // Setting the minimum one second in the past keeps today selectable; earlier times on
        // today are still caught by TimeListener.
        dp.setMinDate(System.currentTimeMillis() - 1000);
        tpDlg = new TimePickerDialog(this, TimeListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        dpDlg.show();
    }

    // 确定按钮点击
    public void SaveBtnClick(View view){
        if (tmpAlarmClock.info.isEmpty()) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("提醒内容是空的");
            alert.setMessage("提醒内容不能为空，请输入您需要提醒的内容");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alert.show();
        } else if (tmpAlarmClock.datetime.getTime() < System.currentTimeMillis()) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("时间已过时");
            alert.setMessage("您选择的闹钟时间已过时，请重新选择");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alert.show();
        } else {
            // An unchanged alarm returns RESULT_OK with no data, so the caller has nothing to
            // apply.
            if (isChanged) {
                Intent intent = new Intent(this, AlarmActivity.class);
                intent.putExtra("id", tmpAlarmClock.id);
                intent.putExtra("who", tmpAlarmClock.who);
                intent.putExtra("info", tmpAlarmClock.info);
                // The datetime travels as epoch milliseconds.
                intent.putExtra("datetime", tmpAlarmClock.datetime.getTime());
                intent.putExtra("enable", tmpAlarmClock.enable);
                if (isAddMode) {
                    this.setResult(0, intent);
                } else {
                    this.setResult(1, intent);
                }
            }
            else {
                this.setResult(RESULT_OK);
            }

            this.finish();
        }
    }

    // 删除按钮点击
    public void DeleteBtnClick(View view)
    {
        // deleteBtn is made visible only in edit mode, so this runs only for an alarm that was
        // loaded.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("删除闹钟？");
        alert.setMessage("您确定要删除这个闹钟吗？");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AlarmEditActivity.this, AlarmActivity.class);
                        intent.putExtra("id", tmpAlarmClock.id);
                        intent.putExtra("who", tmpAlarmClock.who);
                        intent.putExtra("info", tmpAlarmClock.info);
                        intent.putExtra("datetime", tmpAlarmClock.datetime.getTime());
                        intent.putExtra("enable", tmpAlarmClock.enable);
                        // Result 2 carries the full alarm so the caller can identify which one to
                        // remove.
                        AlarmEditActivity.this.setResult(2, intent);
                        AlarmEditActivity.this.finish();
                    }
                });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alert.show();
    }

    // 返回按钮点击
    public void EditBackBtnClick(View view)
    {
        // The discard prompt appears only when isChanged is set; otherwise it leaves at once with
        // RESULT_OK.
        if (isChanged) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("放弃编辑？");
            alert.setMessage("您确定要放弃编辑并返回吗？");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caller gets the same code as an unchanged save.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            alert.show();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
