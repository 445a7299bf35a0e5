/*
 * Shows goods ranked by one of three sort choices and opens a goods page when one is tapped. Each
 * radio button calls LoadContent with its sort number, which clears the list and sends a
 * GetMostGoods request. On reply it adds one ClassItem per entry, then loads pictures for the
 * first items. Pictures for further items load only when a touch on the scroll view ends, based on
 * how far it is scrolled. The back key and the return button both close the screen with a
 * slide-out animation.
 */
package com.gartato.presentapp.discover;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.ClassItem;
import com.gartato.presentapp.cls.GoodsActivity;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.ScrollWatcher;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverActivity extends AppCompatActivity {
    private Button return_button;
    private RelativeLayout container;
    private LinearLayout unload;
    private ScrollView loaded;
    private RadioButton most1;
    private RadioButton most2;
    private RadioButton most3;
    /**
     * Width of one item: half of what is left after 30 density units, e.g. a 1080 px screen at
     * density 3 gives (1080 - 90) / 2 = 495.
     */
    private int ItemWidth;
    private int ItemCount;
    /**
     * Counts LoadContent calls; a reply whose captured count differs is dropped.
     */
    private int LoadNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        GetView();
        return_button.setOnClickListener(ReturnButtonClickListener);
        loaded.setOnTouchListener(TouchScrollView);
        ItemWidth= (int) ((GlobalData.ScreenWidth-30*GlobalData.ScreenDensity)/2);
        most1.setChecked(true);
        LoadContent(1);
        most1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadContent(1);
            }
        });
        most2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadContent(2);
            }
        });
        most3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadContent(3);
            }
        });
    }

    private void GetView(){
        return_button= (Button) findViewById(R.id.return_button);
        container= (RelativeLayout) findViewById(R.id.container);
        unload= (LinearLayout) findViewById(R.id.unload);
        loaded= (ScrollView) findViewById(R.id.loaded);
        most1= (RadioButton) findViewById(R.id.most1);
        most2= (RadioButton) findViewById(R.id.most2);
        most3= (RadioButton) findViewById(R.id.most3);
    }

    //region Discover list
    private void LoadContent(int SortMethod){
        // Only the reply to the latest call is shown.
        final int load=++LoadNum;
        unload.setVisibility(View.VISIBLE);
        loaded.setVisibility(View.INVISIBLE);
        container.removeAllViews();
        ItemCount=0;
        ServiceInterface si=new ServiceInterface() {
            @Override
            public void HandleData(JSONObject JsonData) {
                if(load!=LoadNum) return;
                try {
                    // Expects a List array whose entries carry string fields i, n, p, l, k and an
                    // int c. Any missing field jumps to the catch, leaving the items added so far
                    // in the hidden list and the loading view shown.
                    JSONArray list=JsonData.getJSONArray("List");
                    for(int i=0;i<list.length();i++){
                        JSONObject obj=(JSONObject)list.get(i);
                        String ItemID=obj.getString("i");
                        String ItemName=obj.getString("n");
                        String ItemPrice=obj.getString("p");
                        String ItemLike=obj.getString("l");
                        String Keyword=obj.getString("k");
                        int ClassID=obj.getInt("c");
                        AddElement(ItemID,ItemName,ItemPrice,ItemLike,Keyword,ClassID);
                    }
                    unload.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.VISIBLE);
                    LoadPicture(0);
                }
                catch (Exception e){
                    Log.e("DiscoverActivity 1021",e.toString());
                    HandleException();
                }
            }

            @Override
            public void HandleException() {
                Toast.makeText(DiscoverActivity.this,"无法加载数据",Toast.LENGTH_LONG).show();
            }
        };
        ServiceManager sm=new ServiceManager("Services/GoodsService.ashx","GetMostGoods",si);
        sm.AddParam("t",String.valueOf(SortMethod));
        sm.run();
    }

    private void AddElement(String GoodsID,String NewName,String Price,String LikeNum,String Keyword,int ClassID){
        ClassItem ci=new ClassItem(this);
        container.addView(ci);
        // ItemCount is the item's position in the list, passed before it is incremented and reset
        // to 0 by LoadContent.
        ci.InitData(ItemCount, NewName, Price, LikeNum,GoodsID,ItemWidth,ClassID,Keyword);
        ci.setOnClickListener(ClickClassItem);
        ItemCount++;
    }

    private void LoadPicture(int start){
        // Loads up to eleven items, start through start + 10 inclusive, clamped to the list: with
        // 6 items and start 0, end becomes 5; with no items end is -1 and nothing loads.
        int end=start+10;
        if(start<0){
            start=0;
        }
        int total=container.getChildCount();
        if(end>total-1){
            end=total-1;
        }
        for(int i=start;i<=end;i++){
            ClassItem ci=(ClassItem)container.getChildAt(i);
            ci.LoadPicture();
        }
    }

    private View.OnTouchListener TouchScrollView=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_UP){
                // Rounds the scroll offset to a row number, then starts two items per row back
                // from it: scrollY 1344 at density 3 gives 1344 / 224 / 3 = 2.0, row 2, item 2;
                // row 0 gives -2, which LoadPicture clamps to 0.
                int row_num=(int)(loaded.getScrollY()/224.0f/ GlobalData.ScreenDensity+0.5f);
                int item_num=(row_num-1)*2;
                LoadPicture(item_num);
                ScrollWatcher.FollowFling(v, this, event);
            }
            // Returning false leaves the ScrollView to handle the touch and scroll as usual.
            return  false;
        }
    };

    private View.OnClickListener ClickClassItem=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only ClassItems get this listener, so the cast holds.
            ClassItem ci=(ClassItem)v;
            String GoodsID=ci.GetGoodsID();
            Intent intent=new Intent(DiscoverActivity.this, GoodsActivity.class);
            intent.putExtra("GoodsID",GoodsID);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };
    //endregion

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HandleReturn();
            // The back key is consumed so the return goes through HandleReturn and its slide
            // animation.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HandleReturn();
        }
    };

    private void HandleReturn() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
