/*
 * Shows the user's liked goods. The activity reads up to 100 GoodsIDs from the local like_goods
 * table, newest first, and sends them joined with 'a' to GoodsService. The response is turned into
 * ClassItem views that open GoodsActivity when clicked. While the request runs the "unload" view
 * is shown, and afterwards the list or the "no_content" view replaces it. Item pictures load in a
 * window around the scroll position each time the finger lifts.
 */
package com.gartato.presentapp.main.me;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class LikeGoodsActivity extends AppCompatActivity {
    
    private Button return_button;
    private RelativeLayout container;
    private LinearLayout unload, no_content;
    private ScrollView loaded;
    
    /**
     * ItemWidth is computed once in onCreate. ItemCount is the number of items added so far and
     * the index given to the next one.
     */
    private int ItemWidth, ItemCount;
    
    private View.OnTouchListener TouchScrollView = new View.OnTouchListener(){
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                // Rounds the scroll offset to a row index, treating each row as 224 dp tall. For
                // example, with density 3 and scrollY 2000: 2000/224/3 + 0.5 = 3.48, so row 3.
                int row = (int) (loaded.getScrollY()/224/GlobalData.ScreenDensity+0.5F);
                // Each row holds two items, so row 3 starts at item 4 after backing up one row.
                // That call loads items 4 to 14.
                int start = row*2 - 2;
                LoadPicture(start);
                ScrollWatcher.FollowFling(v, this, event);
            }
            // Returning false lets the ScrollView handle the touch itself.
            return false;
        }
    };
    
    private View.OnClickListener ClickClassItem = new View.OnClickListener(){
        public void onClick(View v) {
            // The cast holds because this listener is attached only to ClassItem views in
            // AddElement.
            ClassItem ci = (ClassItem) v;
            String GoodsID = ci.GetGoodsID();
            Intent intent = new Intent(LikeGoodsActivity.this, GoodsActivity.class);
            intent.putExtra("GoodsID", GoodsID);
            LikeGoodsActivity.this.startActivity(intent);
            LikeGoodsActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };
    
    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            HandleReturn();
        }
    };
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_goods);
        
        // Must run right after setContentView and before the listeners are attached, otherwise the
        // view fields are null.
        GetView();
        
        return_button.setOnClickListener(ReturnButtonClickListener);
        loaded.setOnTouchListener(TouchScrollView);
        
        // Splits the screen width minus 30 dp between two columns. For example, width 1080 at
        // density 3 gives (1080-90)/2 = 495 px.
        ItemWidth = (int)((GlobalData.ScreenWidth - 30*GlobalData.ScreenDensity)/2);
        ItemCount = 0;
        
        LoadContent();
    }
    
    private void GetView(){
        return_button = (Button) findViewById(R.id.return_button);
        container = (RelativeLayout) findViewById(R.id.container);
        unload = (LinearLayout) findViewById(R.id.unload);
        loaded = (ScrollView) findViewById(R.id.loaded);
        no_content = (LinearLayout) findViewById(R.id.no_content);
    }
    
    private void LoadContent(){
        ServiceInterface si = new ServiceInterface(){

            @Override
            public void HandleData(JSONObject JsonData) {
                try{
                    JSONArray list = JsonData.getJSONArray("List");
                    for (int i = 0; i < list.length(); i++) {
                        // {'i':'40','n':'年轻女性送什么？','l':'9999','k':'小礼物', 'c':'12', 'p':'999'}
                        JSONObject obj = (JSONObject) list.get(i);
                        String ItemID = obj.getString("i");
                        String ItemName = obj.getString("n");
                        String ItemPrice = obj.getString("p");
                        String ItemLike = obj.getString("l");
                        String Keyword = obj.getString("k");
                        // Unlike the other fields, "c" is read as an int.
                        int ClassID = obj.getInt("c");
                        AddElement(ItemID, ItemName, ItemPrice, ItemLike, Keyword, ClassID);
                    }
                    // Hidden only after every item parsed. If parsing throws earlier, the
                    // exception is logged and "unload" stays visible.
                    unload.setVisibility(View.INVISIBLE);
                    if(list.length() != 0){
                        loaded.setVisibility(View.VISIBLE);
                        LoadPicture(0);
                    }else{
                        no_content.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e){
                    Log.e("LikeGoodsActivity 1358", e.toString());
                }
            }

            @Override
            public void HandleException() {
                // Runs when the request fails, and shows a long load-failure toast.
                Toast.makeText(LikeGoodsActivity.this, "无法加载数据", Toast.LENGTH_LONG).show();
            }
            
        };
        
        // Returns at most 100 IDs, with the most recently liked first.
        Cursor c = GlobalData.AppDb.rawQuery("SELECT GoodsID FROM like_goods ORDER BY LikeTime DESC LIMIT 100", new String[]{});
        
        // liked goods IDs, joined with 'a'
        StringBuilder sb = new StringBuilder();
        int count = 0;
        
        // Puts 'a' only between IDs, so the IDs 12, 7 and 40 become "12a7a40".
        while(c.moveToNext()){
            String GoodsID= c.getString(c.getColumnIndex("GoodsID"));
            if(count != 0){
                sb.append('a');
            }
            sb.append(GoodsID);
            ++count;
        }
        c.close();
        
        // With no liked goods the network request is skipped and the empty view is shown at once.
        if(count != 0){
            ServiceManager sm = new ServiceManager("Services/GoodsService.ashx", "GetGoodsByID", si);
            sm.AddParam("i", sb.toString());
            sm.run();
        }else{
            unload.setVisibility(View.INVISIBLE);
            no_content.setVisibility(View.VISIBLE);
        }
        
    }
    
    private void AddElement(String id, String name, String price, String like, String keyword, int classid){
        ClassItem ci = new ClassItem(LikeGoodsActivity.this);
        
        container.addView(ci);
        // Gives each item its position, counting 0, 1, 2 and so on in response order.
        ci.InitData(ItemCount, name, price, like, id, ItemWidth, classid, keyword);
        ci.setOnClickListener(ClickClassItem);
        
        ItemCount++;
    }

    private void LoadPicture(int start){
        // Covers 11 items from the requested start. The end is computed before start is clamped to
        // 0 and is capped at the last child.
        int end = start + 10;
        if(start < 0)
            start = 0;
        int total = container.getChildCount();
        if(end > total-1)
            end = total-1;
        for(int i=start;i<=end;i++){
            ClassItem ci = (ClassItem) container.getChildAt(i);
            ci.LoadPicture();
        }
    }
    
    /**
     * Back goes through HandleReturn so it plays the same reverse slide animation as the on-screen
     * return button. Every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            HandleReturn();
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true marks the back key as consumed.
        return true;
    }
    
    private void HandleReturn(){
        finish();
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
