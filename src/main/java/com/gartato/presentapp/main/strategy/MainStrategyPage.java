/*
 * Builds a strategy page as a LinearLayout whose buttons are created on the first Init call, not
 * in the constructor. Init lays out three hard-coded groups. Each group is a header plus a
 * RelativeLayout of buttons placed by absolute margins, four per row, with sizes derived from the
 * screen width and density. Each button stores its id and name, and the shared click handler sends
 * these to StrategyActivity as the GroupID and GroupName extras.
 */
package com.gartato.presentapp.main.strategy;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.ExtendLinearLayout;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.strategy.StrategyActivity;

public class MainStrategyPage extends LinearLayout {
    private Context ActivityContext;
    private LinearLayout group_container;
    /**
     * Guards Init so that repeated calls do not add the groups a second time.
     */
    private boolean has_loaded;
    /**
     * Shared by every strategy button. The cast to ExtendLinearLayout holds because only buttons
     * inflated from main_strategy_btn get this listener, and the context must be a MainActivity
     * for the transition call.
     */
    private View.OnClickListener ClickStrategyButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ExtendLinearLayout btn = (ExtendLinearLayout) v;
            int id = btn.DataID;
            String name = btn.DataName;
            Intent intent = new Intent(ActivityContext,StrategyActivity.class);
            intent.putExtra("GroupID",id);
            intent.putExtra("GroupName",name);

            ActivityContext.startActivity(intent);
            ((MainActivity) ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };

    /**
     * Only inflates the empty page; Init must be called before any groups appear.
     */
    public MainStrategyPage(Context context) {
        super(context);
        this.ActivityContext = context;
        LayoutInflater.from(context).inflate(R.layout.page_main_strategy,this,true);
        GetView();
    }


    private void GetView(){
        group_container = (LinearLayout) findViewById(R.id.group_container);
    }


    public void Init(){
        if(!has_loaded) {
            has_loaded = true;
            // Usable width is the screen width minus 20dp, and the column gap calculation below
            // spreads it around four buttons.
            float width = GlobalData.ScreenWidth - 20*GlobalData.ScreenDensity;

            String[] group_names = {"节日","对象","场合"};
            // Parallel arrays indexed by [group][position]. Names, icons and ids must have the
            // same length within each group, because the loop walks names[i].length and reads the
            // other two at the same index. The outer length must match group_names. Ids are the
            // group number times 100 plus the position plus one, so ids[1][7] is 208.
            String[][] names = new String[3][];
            int[][] icons = new int[3][];
            int[][] ids = new int[3][];

            names[0] = new String[5];
            icons[0] = new int[5];
            ids[0] = new int[5];
            names[0][0] = "情人节";
            icons[0][0] = R.mipmap.strategy_love;
            ids[0][0] = 101;
            names[0][1] = "生日";
            icons[0][1] = R.mipmap.strategy_birth;
            ids[0][1] = 102;
            names[0][2] = "纪念日";
            icons[0][2] = R.mipmap.strategy_memory;
            ids[0][2] = 103;
            names[0][3] = "春节";
            icons[0][3] = R.mipmap.strategy_spring;
            ids[0][3] = 104;
            names[0][4] = "中秋节";
            icons[0][4] = R.mipmap.strategy_midautumn;
            ids[0][4] = 105;

            names[1] = new String[9];
            icons[1] = new int[9];
            ids[1] = new int[9];
            names[1][0] = "父母亲";
            icons[1][0] = R.mipmap.strategy_parent;
            ids[1][0] = 201;
            names[1][1] = "男/女朋友";
            icons[1][1] = R.mipmap.strategy_lover;
            ids[1][1] = 202;
            names[1][2] = "丈夫/妻子";
            icons[1][2] = R.mipmap.strategy_couple;
            ids[1][2] = 203;
            names[1][3] = "领导";
            icons[1][3] = R.mipmap.strategy_leader;
            ids[1][3] = 204;
            names[1][4] = "老师";
            icons[1][4] = R.mipmap.strategy_teacher;
            ids[1][4] = 205;
            names[1][5] = "小孩";
            icons[1][5] = R.mipmap.strategy_child;
            ids[1][5] = 206;
            names[1][6] = "好朋友";
            icons[1][6] = R.mipmap.strategy_friend;
            ids[1][6] = 207;
            names[1][7] = "老人";
            icons[1][7] = R.mipmap.strategy_old;
            ids[1][7] = 208;
            names[1][8] = "客户";
            icons[1][8] = R.mipmap.strategy_business;
            ids[1][8] = 209;

            names[2] = new String[5];
            icons[2] = new int[5];
            ids[2] = new int[5];
            names[2][0] = "结婚";
            icons[2][0] = R.mipmap.strategy_marry;
            ids[2][0] = 301;
            names[2][1] = "乔迁";
            icons[2][1] = R.mipmap.strategy_home;
            ids[2][1] = 302;
            names[2][2] = "开业";
            icons[2][2] = R.mipmap.strategy_shop;
            ids[2][2] = 303;
            names[2][3] = "生育孩子";
            icons[2][3] = R.mipmap.strategy_baby;
            ids[2][3] = 304;
            names[2][4] = "升学";
            icons[2][4] = R.mipmap.strategy_school;
            ids[2][4] = 305;


            float item_width = 80 * GlobalData.ScreenDensity;
            float item_height = 90 * GlobalData.ScreenDensity;
            // Three gaps share the space left after four buttons. With ScreenWidth 1080 and
            // density 3, width is 1020 and item_width is 240, so x_divide is (1020 - 960) / 3 =
            // 20.
            float x_divide = (width - 4 * item_width) / 3;
            float y_divide = 20 * GlobalData.ScreenDensity;

            for(int i = 0 ; i < group_names.length;i++){
                // Each group gets its own inflated container, which holds the header text and the
                // RelativeLayout for its buttons.
                LinearLayout ll = (LinearLayout) LayoutInflater.from(ActivityContext).inflate(R.layout.main_strategy_btn_container,group_container,false);
                group_container.addView(ll);

                TextView tv = ll.findViewById(R.id.parent_name);
                tv.setText(group_names[i]);

                RelativeLayout rl = (RelativeLayout) ll.findViewById(R.id.container);

                for (int j = 0; j < names[i].length; j++) {
                    String name = names[i][j];
                    int icon = icons[i][j];
                    int id = ids[i][j];

                    // Inflated with rl as parent but not attached, so its layout params are
                    // RelativeLayout.LayoutParams, which the margin cast below needs.
                    ExtendLinearLayout btn = (ExtendLinearLayout) LayoutInflater.from(ActivityContext).inflate(R.layout.main_strategy_btn, rl, false);
                    rl.addView(btn);
                    btn.DataID = id;
                    btn.DataName = name;
                    btn.setOnClickListener(ClickStrategyButton);

                    View display_img = btn.findViewById(R.id.display_img);
                    display_img.setBackgroundResource(icon);
                    TextView display_text = btn.findViewById(R.id.display_text);
                    display_text.setText(name);

                    // Four buttons per row
                    int row = j / 4;
                    int col = j % 4;

                    // Position comes from margins alone. At width 1080 and density 3, item_height
                    // is 270 and y_divide is 60, so j = 5 (row 1, col 1) sits at left 260 and top
                    // 330.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                    params.leftMargin = (int) ((item_width + x_divide) * col);
                    params.topMargin = (int) ((item_height + y_divide) * row);
                    btn.setLayoutParams(params);
                }


            }




        }
    }
}
