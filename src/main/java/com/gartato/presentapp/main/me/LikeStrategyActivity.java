/*
 * Lists the user's liked strategies. The activity reads up to 50 StrategyIDs from the local
 * like_strategy table, newest first, and sends them joined with 'a' to StrategyService's
 * GetStrategyByID. It turns the "List" array it gets back into StrategyItem views that open
 * StrategyItemActivity, switching from the "unload" view to either the list or "no_content".
 * Whenever a touch lifts, pictures load for a window of items around the current scroll position.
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
import android.widget.ScrollView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.ScrollWatcher;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;
import com.gartato.presentapp.strategy.StrategyItem;
import com.gartato.presentapp.strategy.StrategyItemActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeStrategyActivity extends AppCompatActivity {
    
    private Button return_button;
    private LinearLayout container, unload, no_content;
    private ScrollView loaded;
    
    private View.OnTouchListener TouchScrollView = new View.OnTouchListener(){
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                // Treats each item as a 196 dp row and rounds. For example, with density 2 and
                // scrollY 1500: 1500/196/2 + 0.5 = 4.33, so row 4.
                int row = (int) (loaded.getScrollY()/196/GlobalData.ScreenDensity+0.5F);
                // Begins two items before the computed row. Row 4 therefore loads items 2 to 8.
                int start = row - 2;
                LoadPicture(start);
                ScrollWatcher.FollowFling(v, this, event);
            }
            // The listener never consumes the event, so normal scrolling continues.
            return false;
        }
    };
    
    private View.OnClickListener ClickStrategyItem = new View.OnClickListener(){
        public void onClick(View v) {
            // Only StrategyItem views receive this listener, as set in AddElement.
            StrategyItem si = (StrategyItem) v;
            String StrategyID = si.GetStrategyID();
            Intent intent = new Intent(LikeStrategyActivity.this, StrategyItemActivity.class);
            intent.putExtra("StrategyID", StrategyID);
            LikeStrategyActivity.this.startActivity(intent);
            LikeStrategyActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };
    
    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            HandleReturn();
        }
    };
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_strategy);
        
        // findViewById needs the content view set above, and the listeners below need these fields
        // filled.
        GetView();
        
        return_button.setOnClickListener(ReturnButtonClickListener);
        loaded.setOnTouchListener(TouchScrollView);
        
        LoadContent();
    }

    private void GetView(){
        return_button = (Button) findViewById(R.id.return_button);
        container = (LinearLayout) findViewById(R.id.container);
        unload = (LinearLayout) findViewById(R.id.unload);
        loaded = (ScrollView) findViewById(R.id.loaded);
        no_content = (LinearLayout) findViewById(R.id.no_content);
    }
    
    private void LoadContent(){
        ServiceInterface si = new ServiceInterface(){

            @Override
            public void HandleData(JSONObject JsonData) {
                try{
                    // Each entry needs "i", "n" and "l" fields. A missing one throws, and the
                    // exception is logged with "unload" still showing.
                    JSONArray list = JsonData.getJSONArray("List");
                    for (int i = 0; i < list.length(); i++) {
                        // {'i':'40','n':'年轻女性送什么？','l':'9999'}
                        JSONObject obj = (JSONObject) list.get(i);
                        String StrategyID = obj.getString("i");
                        String StrategyName = obj.getString("n");
                        String LikeNum = obj.getString("l");
                        AddElement(StrategyID, StrategyName, LikeNum);
                    }
                    // Once parsing finishes, the loading view always hides, and either the list or
                    // the empty view takes its place.
                    unload.setVisibility(View.INVISIBLE);
                    if(list.length() != 0){
                        loaded.setVisibility(View.VISIBLE);
                        LoadPicture(0);
                    }else{
                        no_content.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e){
                    Log.e("LikeStrategyActivity 09", e.toString());
                }
            }

            @Override
            public void HandleException() {
                Toast.makeText(LikeStrategyActivity.this, "无法加载数据", Toast.LENGTH_LONG).show();
            }
            
        };
        
        // Returns at most 50 IDs, most recently liked first.
        Cursor c = GlobalData.AppDb.rawQuery("SELECT StrategyID FROM like_strategy ORDER BY LikeTime DESC LIMIT 50", new String[]{});
        
        // liked strategy IDs, joined with 'a'
        StringBuilder sb = new StringBuilder();
        int count = 0;
        
        while(c.moveToNext()){
            // IDs are read as ints, so they are sent as plain decimal numbers.
            int StrategyID = c.getInt(c.getColumnIndex("StrategyID"));
            // The separator goes only between IDs, so the IDs 40 and 9 become "40a9".
            if(count != 0){
                sb.append('a');
            }
            sb.append(StrategyID);
            ++count;
        }
        c.close();
        
        // If nothing has been liked, no request is made and the empty view appears right away.
        if(count != 0){
            ServiceManager sm = new ServiceManager("Services/StrategyService.ashx", "GetStrategyByID", si);
            sm.AddParam("i", sb.toString());
            sm.run();
        }else{
            unload.setVisibility(View.INVISIBLE);
            no_content.setVisibility(View.VISIBLE);
        }
        
    }
    
    private void AddElement(String id, String name, String like){
        
        StrategyItem si = new StrategyItem(LikeStrategyActivity.this);
        
        // Children are appended in response order, so their indices match the positions that
        // LoadPicture computes.
        container.addView(si);
        
        si.InitData(id, name, like);
        
        si.setOnClickListener(ClickStrategyItem);
    }

    private void LoadPicture(int start){
        // Loads up to 7 items from the given start. A negative start is clamped to 0 after the end
        // is fixed, and the end is capped at the last child.
        int end = start + 6;
        if(start < 0)
            start = 0;
        int total = container.getChildCount();
        if(end > total-1)
            end = total-1;
        for(int i=start;i<=end;i++){
            StrategyItem si = (StrategyItem) container.getChildAt(i);
            si.LoadPicture();
        }
    }
    
    /**
     * Back finishes the activity through HandleReturn and is consumed. Other keys fall through to
     * the default behaviour.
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
        return true;
    }
    
    private void HandleReturn(){
        finish();
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
