/*
 * Shows one question with its answer options and reports the chosen option IDs back to the hosting
 * WhatActivity. The constructor inflates the layout and wires the Next button, then InitData fills
 * one of two containers: a radio group for single-choice questions or a plain layout of check
 * boxes for multi-choice ones. Click listeners on the options enable or disable Next, and a shared
 * check listener keeps options with result 2 exclusive of all others. On Next, GetSelection reads
 * the same container that OnlyOne selected and passes the IDs to ClickNext together with PageCode.
 */
package com.gartato.presentapp.what;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.ExtendCheckBox;
import com.gartato.presentapp.common.ExtendRadioButton;
import com.gartato.presentapp.common.IDNameStruct;

import java.util.ArrayList;
import java.util.Random;

public class QuestionPage extends LinearLayout {

    /**
     * Kept to inflate option rows and to reach the hosting activity on Next; the click handler
     * casts it to WhatActivity, so the page must be created with a WhatActivity as its context.
     */
    private Context ActivityContext;
    private TextView qus_text;
    /**
     * Check boxes for multi-choice questions go in option_container1 and radio buttons for
     * single-choice ones in option_container2; InitData fills only one of them, and GetSelection
     * reads the same one, chosen by OnlyOne.
     */
    private LinearLayout option_container1;
    private RadioGroup option_container2;
    private Button next_button;

    /**
     * Passed back unchanged to ClickNext so the activity knows which kind of question was
     * answered: 1 for the opening questions, 2 for the later ones.
     */
    private int PageCode;
    private boolean OnlyOne;

    public QuestionPage(Context context) {
        super(context);

        ActivityContext = context;

        // Attaching to this (true) makes the inflated layout a child of the page, so findViewById
        // in GetView can reach its views.
        LayoutInflater.from(context).inflate(R.layout.page_what_question, this, true);

        GetView();

        next_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WhatActivity) ActivityContext).ClickNext(PageCode, GetSelection());
            }
        });


        Random r = new Random();
        // nextInt(5) yields 0 to 4. Four values pick a waiting line that stays until InitData
        // replaces it, and 4 falls to default, leaving the layout's own text.
        int ans = r.nextInt(5);
        switch (ans) {
            case 0:
                qus_text.setText("让我来想想……");
                break;
            case 1:
                qus_text.setText("这样的话……");
                break;
            case 2:
                qus_text.setText("给我片刻思考的时间……");
                break;
            case 3:
                qus_text.setText("先让我想想……");
                break;
            default:
                break;
        }
    }

    private void GetView() {
        qus_text = (TextView) findViewById(R.id.qus_text);
        option_container1 = (LinearLayout) findViewById(R.id.option_container1);
        option_container2 = (RadioGroup) findViewById(R.id.option_container2);
        next_button = (Button) findViewById(R.id.next_button);
    }

    /**
     * Call once per page after construction: options are appended, not cleared, so a second call
     * would add a second set. Each option row copies the ID, name and result of its IDNameStruct.
     */
    public void InitData(int pagecode, String qus, ArrayList<IDNameStruct> ans, boolean onlyone) {
        PageCode = pagecode;
        OnlyOne = onlyone;

        qus_text.setText(qus);

        final int size = ans.size();
        if (onlyone) {
            for (int i = 0; i < size; i++) {
                IDNameStruct ins = ans.get(i);

                // Inflated with attachToRoot false so the group supplies the layout params but the
                // row itself is returned for the cast; it is then added by hand.
                final ExtendRadioButton erb = (ExtendRadioButton) LayoutInflater
                        .from(ActivityContext).inflate(R.layout.qus_ans_item2, option_container2, false);
                option_container2.addView(erb);

                erb.DataID = ins.ID;
                erb.DataName = ins.Name;
                erb.DataResult = ins.Result;
                erb.setText(ins.Name);
                erb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 按钮经过选择，此时不可能为空，必定是有一个按钮已经被修改了。
                        // 而且是单选，那么现在必然有被选中的按钮，使能下一步按钮
                        next_button.setEnabled(true);
                    }
                });
            }
        } else {
            for (int i = 0; i < size; i++) {
                IDNameStruct ins = ans.get(i);

                final ExtendCheckBox ecb = (ExtendCheckBox) LayoutInflater
                        .from(ActivityContext).inflate(R.layout.qus_ans_item1, option_container1, false);
                option_container1.addView(ecb);
                // This listener fires on the check state change, which happens before the onClick
                // below runs, so the scan in onClick sees the state after any other boxes were
                // cleared.
                ecb.setOnCheckedChangeListener(CheckBoxChange);

                ecb.DataID = ins.ID;
                ecb.DataName = ins.Name;
                ecb.DataResult = ins.Result;
                ecb.setText(ins.Name);
                ecb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 无法确定哪一个或几个按钮被选中，需要手动判断
                        boolean ok = false;
                        // Scans every box rather than only the clicked one, because unchecking
                        // this box can leave others checked and checking it may have cleared
                        // others; Next is enabled only while at least one box stays checked.
                        for (int j = option_container1.getChildCount() - 1; j >= 0; j--) {
                            ExtendCheckBox ecb = (ExtendCheckBox) option_container1.getChildAt(j);
                            if (ecb.isChecked()) {
                                ok = true;
                                break;
                            }
                        }
                        if (ok) {
                            next_button.setEnabled(true);
                        } else {
                            next_button.setEnabled(false);
                        }
                    }
                });
            }
        }
    }

    // 结果为2的选项与其他选项互斥
    private CompoundButton.OnCheckedChangeListener CheckBoxChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ExtendCheckBox ecb = (ExtendCheckBox) buttonView;
            // Clearing a box from here fires this listener again with isChecked false, which
            // matches neither branch, so the cascade stops after one pass. Example: with boxes of
            // result 1, 1 and 2, checking the result-2 box clears both others; checking a result-1
            // box then clears only the result-2 box.
            if (ecb.DataResult == 2 && ecb.isChecked()) {
                // 选中了结果为2的按钮，需要将其他所有按钮取消选中
                for (int i = option_container1.getChildCount() - 1; i >= 0; i--) {
                    ExtendCheckBox ecbi = (ExtendCheckBox) option_container1.getChildAt(i);
                    if (!ecbi.equals(ecb)) {
                        ecbi.setChecked(false);
                    }
                }
            } else if (ecb.DataResult != 2 && ecb.isChecked()) {
                // 此时，所有被选中的按钮结果，有可能是2，如果有，则取消选中
                for (int i = option_container1.getChildCount() - 1; i >= 0; i--) {
                    ExtendCheckBox ecbi = (ExtendCheckBox) option_container1.getChildAt(i);
                    if (!ecbi.equals(ecb) && ecbi.DataResult == 2) {
                        ecbi.setChecked(false);
                    }
                }
            }

        }
    };

    /**
     * Returns the DataID of each checked option: at most one for radio buttons, since a RadioGroup
     * keeps only one checked, and in display order for check boxes. The list is empty when nothing
     * is checked.
     */
    private ArrayList<Integer> GetSelection() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (OnlyOne) {
            // 当只能选一个时
            for (int i = option_container2.getChildCount() - 1; i >= 0; i--) {
                ExtendRadioButton erb = (ExtendRadioButton) option_container2.getChildAt(i);
                if (erb.isChecked()) {
                    list.add(erb.DataID);
                    break;
                }
            }
        } else {
            // 可以选择多个时
            int count = option_container1.getChildCount();
            for (int i = 0; i < count; i++) {
                ExtendCheckBox ecb = (ExtendCheckBox) option_container1.getChildAt(i);
                if (ecb.isChecked()) {
                    list.add(ecb.DataID);
                }
            }
        }


        return list;
    }

    /**
     * Used when no question is left: shows the closing message and disables Next, so this page can
     * no longer call ClickNext.
     */
    public void ShowOut() {
        qus_text.setText("唉呀，专家我都想不到还能送点什么好了。不如这样吧，看看相关的礼物攻略好了。");
        next_button.setEnabled(false);
    }
}
