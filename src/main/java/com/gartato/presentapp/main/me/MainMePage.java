/*
 * Builds a profile page as a LinearLayout. It inflates page_main_me and adds three rows from
 * main_set_list_item to the container. Each row holds its number, 1 to 3, in id_text, and the
 * shared click handler parses that number to choose which activity to open. The public Update
 * methods fill each row's right-hand text from GlobalData and find the row by its child index, so
 * the rows must stay in order 1, 2, 3. Both click handlers cast the context to MainActivity.
 */
package com.gartato.presentapp.main.me;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.setting.AgeAndSexActivity;
import com.gartato.presentapp.setting.SetActivity;

public class MainMePage extends LinearLayout{
    private Context ActivityContext;

    private Button setting;
    private LinearLayout container;

    /**
     * Shared by all three rows. It reads the clicked row's id_text, so parseInt throws if that
     * text is not a number. The value picks the target activity and a request code: 1 gives 401, 2
     * gives 402 and 3 gives 403.
     */
    private View.OnClickListener ClickSetItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = v.findViewById(R.id.id_text);
            int id = Integer.parseInt(tv.getText().toString());
            Intent intent = null;
            int requestCode = 0;

            switch (id){
                case 1:
                    intent = new Intent(ActivityContext,AgeAndSexActivity.class);
                    intent.putExtra("IsStart",false);
                    requestCode = 401;
                break;
                case 2:
                    intent = new Intent(ActivityContext,LikeGoodsActivity.class);
                    requestCode = 402;
                break;
                case 3:
                    intent = new Intent(ActivityContext,LikeStrategyActivity.class);
                    requestCode = 403;
                break;
            }
            // Any id other than 1, 2 or 3 leaves intent null, so the click does nothing.
            if(intent != null){
                ((MainActivity)ActivityContext).startActivityForResult(intent,requestCode);
                ((MainActivity) ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);

            }

        }
    };




    public MainMePage(Context context) {
        super(context);
        this.ActivityContext = context;
        LayoutInflater.from(context).inflate(R.layout.page_main_me,this,true);
        GetView();

        // The settings button uses plain startActivity, so unlike the list rows, no result comes
        // back to MainActivity from SetActivity.
        setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityContext, SetActivity.class);
                ActivityContext.startActivity(intent);
                ((MainActivity) ActivityContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // Inflating with container as parent but not attaching gives the row
        // LinearLayout.LayoutParams, which InitSetListItem relies on when it casts them to set a
        // top margin.
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(ActivityContext).inflate(R.layout.main_set_list_item,container,false);
        container.addView(rl);

        // Each row is added before its Update call, because the Update methods look rows up by
        // child index 0, 1 and 2.
        InitSetListItem(rl,"1","我的身份",true,true,true);
        UpdateSexAge();
        rl.setOnClickListener(ClickSetItem);

        rl = (RelativeLayout) LayoutInflater.from(ActivityContext).inflate(R.layout.main_set_list_item,container,false);
        container.addView(rl);

        InitSetListItem(rl,"2","我喜欢的礼物",true,true,false);
        UpdateLikeGoods();
        rl.setOnClickListener(ClickSetItem);

        rl = (RelativeLayout) LayoutInflater.from(ActivityContext).inflate(R.layout.main_set_list_item,container,false);
        container.addView(rl);

        InitSetListItem(rl,"3","我喜欢的攻略",true,false,true);
        UpdateLikeStrategy();
        rl.setOnClickListener(ClickSetItem);

    }

    private void GetView(){
        setting = (Button) findViewById(R.id.setting);
        container = (LinearLayout) findViewById(R.id.container);
    }



    /**
     * Sets the row's id text and label. If has_arrow is false, it hides the arrow and gives the
     * right text a 10dp right margin instead. If is_first is true, it adds a 20dp top margin. If
     * is_last is false, it hides the bottom divider.
     */
    private void InitSetListItem(RelativeLayout rl , String id , String left_text, boolean has_arrow , boolean is_first , boolean is_last){
        TextView id_text = rl.findViewById(R.id.id_text);
        TextView left_text_view = rl.findViewById(R.id.left_text);
        TextView right_text = rl.findViewById(R.id.right_text);
        View right_arrow = rl.findViewById(R.id.right_arrow);
        View divide_bottom = rl.findViewById(R.id.divide_bottom);

        id_text.setText(id);
        if(!has_arrow){
            right_arrow.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) right_text.getLayoutParams();
            // Margins are dp times GlobalData.ScreenDensity, truncated to int; at density 2.75,
            // 10dp becomes 27 pixels.
            params.rightMargin = (int)(10*GlobalData.ScreenDensity);
            right_text.setLayoutParams(params);
        }
        if(is_first){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl.getLayoutParams();
            params.topMargin = (int) (20*GlobalData.ScreenDensity);
            rl.setLayoutParams(params);
        }
        if(!is_last){
            divide_bottom.setVisibility(View.GONE);
        }


        left_text_view.setText(left_text);

    }
    private void SetListItemRightText(RelativeLayout rl,String text ){
        TextView right_text = rl.findViewById(R.id.right_text);
        right_text.setText(text);
    }

    /**
     * Reads setting keys 2 and 3 as 1-based indexes into GenderType and AgeType. A missing or
     * non-numeric value throws in parseInt, and a value of 0 gives index -1.
     */
    public void UpdateSexAge(){

        int gender = Integer.parseInt(GlobalData.LocalSettingMap.get(2));
        int age = Integer.parseInt(GlobalData.LocalSettingMap.get(3));

        RelativeLayout rl = (RelativeLayout) container.getChildAt(0);
        // For example, gender 1 and age 3 join GenderType[0] and AgeType[2] with a plus sign
        // between them.
        SetListItemRightText(rl,GlobalData.GenderType[gender-1]+"+"+GlobalData.AgeType[age-1]);


    }

    public void UpdateLikeGoods(){
        int count = 0;
        // A COUNT query returns one row, and count stays 0 only if the cursor comes back empty.
        // The cursor is closed before the view is updated.
        Cursor c = GlobalData.AppDb.rawQuery("SELECT COUNT(GoodsID) FROM like_goods",new String[]{});
        if(c.moveToFirst()){
            count = c.getInt(0);
        }
        c.close();
        RelativeLayout rl = (RelativeLayout) container.getChildAt(1);
        SetListItemRightText(rl,String.valueOf(count));
    }

    public void UpdateLikeStrategy(){
        int count = 0;
        Cursor c = GlobalData.AppDb.rawQuery("SELECT COUNT(StrategyID) FROM like_strategy",new String[]{});
        if(c.moveToFirst()){
            count = c.getInt(0);
        }
        c.close();
        RelativeLayout rl = (RelativeLayout) container.getChildAt(2);
        SetListItemRightText(rl,String.valueOf(count));
    }
}
