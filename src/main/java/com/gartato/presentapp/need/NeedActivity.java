/*
 * Shows the items of one of three categories, picked by radio buttons, as a grid of ClassItem
 * views filled from the goods service's GetClassItems reply. Each pick clears the grid, shows the
 * loading view and sends a new request. LoadNum is shared between requests and their callbacks, so
 * an older reply that arrives late is dropped. Pictures load in batches: the first batch after
 * data arrives, later batches when a touch on the scroll view ends, counted from the row scrolled
 * to. Clicking an item opens GoodsActivity with its goods ID.
 */
package com.gartato.presentapp.need;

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

public class NeedActivity extends AppCompatActivity {

    private Button return_button;
    private LinearLayout unload;
    private ScrollView loaded;
    private RelativeLayout container;

    private RadioButton most1;
    private RadioButton most2;
    private RadioButton most3;

    /**
     * ClassID holds the category of the latest request, ItemCount the number of items added since
     * the grid was last cleared, and LoadNum the number of requests made so far.
     */
    private int ClassID;
    private int ItemCount;
    private int ItemWidth;
    private int LoadNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need);

        GetView();
        return_button.setOnClickListener(ReturnButtonClickListener);
        loaded.setOnTouchListener(TouchScrollView);

        // Half the screen width after 30 dp of margins, in pixels; at 1080 px and density 3 this
        // gives (1080 - 90) / 2 = 495.
        ItemWidth = (int)((GlobalData.ScreenWidth-30 * GlobalData.ScreenDensity)/2);

        // The first category is checked and loaded at start; clicking a button loads its category
        // again even if it is already checked.
        most1.setChecked(true);
        LoadContent(5201);

        most1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadContent(5201);
            }
        });
        most2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadContent(5202);
            }
        });
        most3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadContent(5203);
            }
        });
    }

    private void GetView(){
        return_button = (Button)findViewById(R.id.return_button);
        container = (RelativeLayout)findViewById(R.id.container);
        unload = (LinearLayout)findViewById(R.id.unload);
        loaded = (ScrollView)findViewById(R.id.loaded);
        most1 = (RadioButton)findViewById(R.id.most1);
        most2 = (RadioButton)findViewById(R.id.most2);
        most3 = (RadioButton)findViewById(R.id.most3);
    }

    /**
     * Each call clears the grid and shows the loading view until the response arrives. ClassID is
     * kept in a field because the callback passes it on to each item. Only the reply to the latest
     * call is shown.
     */
    private void LoadContent(int classid){
        // Incremented before it is captured, so each request gets its own number to compare with
        // LoadNum.
        final int load = ++LoadNum;
        ClassID = classid;
        unload.setVisibility(View.VISIBLE);
        loaded.setVisibility(View.INVISIBLE);
        container.removeAllViews();
        // Reset so the new items are numbered from 0 again.
        ItemCount = 0;

        ServiceInterface si = new ServiceInterface() {
            @Override
            public void HandleData(JSONObject JsonData) {
                if (load != LoadNum) return;
                try{
                    // Each entry needs the keys i, n, p, l and k. A missing key throws, which
                    // stops adding items, leaves the loading view showing and shows the error.
                    JSONArray list = JsonData.getJSONArray("List");
                    for (int i=0;i<list.length();i++){
                        JSONObject obj = (JSONObject)list.get(i);
                        String ItemID = obj.getString("i");
                        String ItemName = obj.getString("n");
                        String ItemPrice = obj.getString("p");
                        String ItemLike = obj.getString("l");
                        String Keyword = obj.getString("k");
                        // Reading the field is correct here because a newer request would have
                        // changed LoadNum and made this reply return early.
                        AddElement(ItemID, ItemName, ItemPrice, ItemLike, Keyword, ClassID);
                    }

                    unload.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.VISIBLE);

                    // Only the first batch, items 0 to 10, gets pictures now; the rest wait for
                    // scrolling.
                    LoadPicture(0);

                }catch (Exception ex){
                    Log.e("NeedActivity 1048",ex.toString());
                    HandleException();
                }
            }

            @Override
            public void HandleException() {
                Toast.makeText(NeedActivity.this,"无法加载数据",Toast.LENGTH_LONG).show();
            }
        };
        ServiceManager sm = new ServiceManager("Services/GoodsService.ashx","GetClassItems",si);
        sm.AddParam("i",String.valueOf(ClassID));
        sm.run();
    }

    private void AddElement(String id,String name,String price,String like,String keyword,int classid){
        ClassItem ci = new ClassItem(this);
        container.addView(ci);
        ci.InitData(ItemCount,name,price,like,id,ItemWidth,classid,keyword);
        ci.setOnClickListener(ClickClassItem);
        ItemCount++;
    }

    /**
     * Loads pictures for items start to start + 10 inclusive, clipped to the children present; end
     * is computed before start is clamped, so start -2 covers items 0 to 8. With an empty grid,
     * end is -1 and the loop does not run.
     */
    private void LoadPicture(int start){
        int end = start + 10;
        if (start < 0) start = 0;

        int total = container.getChildCount();
        if (end > total - 1) end = total - 1;

        for (int i = start;i <= end;i++){
            ClassItem ci = (ClassItem)container.getChildAt(i);
            ci.LoadPicture();
        }
    }

    private View.OnTouchListener TouchScrollView = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP){
                // Rounds the scroll offset to a row of 224 dp. At density 2, scrollY 1344 gives
                // 1344 / 224 / 2 + 0.5 = 3.5, so row 3; start is then 4, one row of two items
                // before the row scrolled to.
                int row = (int)(loaded.getScrollY() / 224.0f / GlobalData.ScreenDensity + 0.5f);
                int start = row * 2 - 2;
                LoadPicture(start);
                ScrollWatcher.FollowFling(v, this, event);
            }
            // Returning false lets the ScrollView handle the touch and keep scrolling.
            return false;
        }
    };

    private View.OnClickListener ClickClassItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClassItem ci = (ClassItem)v;
            String GoodsID = ci.GetGoodsID();
            Intent intent=new Intent(NeedActivity.this, GoodsActivity.class);
            intent.putExtra("GoodsID", GoodsID);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same exit as the return button, so the slide-out animation plays.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            HandleReturn();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HandleReturn();
        }
    };

    private void HandleReturn(){
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
