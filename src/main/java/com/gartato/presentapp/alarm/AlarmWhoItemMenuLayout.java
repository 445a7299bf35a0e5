/*
 * Builds one menu button for a "who" entry: it inflates its layout into itself, shows the icon and
 * text of the AlarmWho found by the given id, and reports clicks back to the owning activity with
 * that id. The context must be an AlarmEditActivity, because the constructor casts it to one.
 */
package com.gartato.presentapp.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartato.presentapp.R;

public class AlarmWhoItemMenuLayout extends LinearLayout {

    private int whoID;
    /**
     * Kept so the click listener can call back into the activity that built this button.
     */
    private AlarmEditActivity alarmEditActivity;

    public AlarmWhoItemMenuLayout(Context context, int id) {
        super(context);
        alarmEditActivity = (AlarmEditActivity)context;
        LayoutInflater.from(context).inflate(
                R.layout.alarm_whoitem_menubtn, this, true);
        whoID = id;

        AlarmWho alarmWho = AlarmWhoHelper.GetElemByID(id);
        ImageView iconImg = (ImageView)findViewById(R.id.alarm_edit_whoitem_menubtn_icon);
        iconImg.setImageResource(alarmWho.icon);

        TextView textView = (TextView)findViewById(R.id.alarm_edit_whoitem_menubtn_call);
        textView.setText(alarmWho.call);

        LinearLayout btnContainer =
                (LinearLayout)findViewById(R.id.alarm_edit_whoitem_menubtn);
        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // whoID is stored in a field, so each button reports the id it was built for.
                alarmEditActivity.WhoMenuBtnClick(whoID);
            }
        });
    }
}
