/*
 * Builds the home page of MainActivity as an inflated layout with four navigation buttons in two
 * sets, a scrolling list of strategy items and a top bar that appears once the header has scrolled
 * away. Construction inflates the layout, looks up the views, wires the listeners and then
 * requests the latest strategies from StrategyService. Each item in the response becomes a
 * StrategyItem appended to the container, and pictures are loaded for the first few items. After
 * that, touch events on the scroller decide which items load pictures and keep the top bar's
 * visibility in step with the scroll position. The `show` flag is shared between the scroll
 * handler and the top bar.
 */
package com.gartato.presentapp.main.home;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.alarm.AlarmActivity;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.ScrollWatcher;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;
import com.gartato.presentapp.discover.DiscoverActivity;
import com.gartato.presentapp.main.MainActivity;
import com.gartato.presentapp.need.NeedActivity;
import com.gartato.presentapp.strategy.StrategyItem;
import com.gartato.presentapp.strategy.StrategyItemActivity;
import com.gartato.presentapp.what.WhatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainHomePage extends LinearLayout{
    
    /**
     * Must be a MainActivity, because every click listener casts it to call
     * overridePendingTransition after starting the next screen.
     */
    private Context ActivityContext; // The MainActivity
    
    /**
     * Button N and button 1N share one listener each, so both sets open the same four screens.
     */
    private Button top_button1, top_button2, top_button3, top_button4;
    private Button top_button11, top_button12, top_button13, top_button14;
    private ScrollView scroller;
    private LinearLayout container, top_bar;
    
    /**
     * Tracks whether top_bar is currently visible, so HandleScrollStop calls setVisibility only
     * when the state actually changes.
     */
    private boolean show = false;
    
    /**
     * Opens WhatActivity with a slide-in-from-right animation; the next three listeners differ
     * only in the activity they start.
     */
    private View.OnClickListener ClickTopButton1 = new View.OnClickListener(){
        public void onClick(View v) {
            Intent intent = new Intent(ActivityContext, WhatActivity.class);
            ActivityContext.startActivity(intent);
            ((MainActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };
    
    private View.OnClickListener ClickTopButton2 = new View.OnClickListener(){
        public void onClick(View v) {
            Intent intent = new Intent(ActivityContext, AlarmActivity.class);
            ActivityContext.startActivity(intent);
            ((MainActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };
    
    private View.OnClickListener ClickTopButton3 = new View.OnClickListener(){
        public void onClick(View v) {
            Intent intent = new Intent(ActivityContext, DiscoverActivity.class);
            ActivityContext.startActivity(intent);
            ((MainActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };
    
    private View.OnClickListener ClickTopButton4 = new View.OnClickListener(){
        public void onClick(View v) {
            Intent intent = new Intent(ActivityContext, NeedActivity.class);
            ActivityContext.startActivity(intent);
            ((MainActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };
    
    /**
     * Loads pictures around the visible rows when the finger lifts, and keeps the top bar updated
     * during drags and until a fling settles.
     */
    private View.OnTouchListener TouchScrollView = new View.OnTouchListener(){
        // Scroll position recorded at the previous poll; it starts at 0.
        private int lastY = 0;
        // The handler acts only on messages whose `what` equals this code.
        private int touchEventId = -9983761;
        
        // Polls the scroller every 30 ms. Each message compares the current scroll position with
        // lastY and posts another message only if the position changed, so polling stops after two
        // readings in a row match.
        Handler WaitScrollStopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == touchEventId){
                    if(lastY != scroller.getScrollY()){
                        WaitScrollStopHandler.sendMessageDelayed(
                                WaitScrollStopHandler.obtainMessage(touchEventId, scroller)
                                , 30);
                        lastY = scroller.getScrollY();
                    }
                    // Runs on every poll, including the last one, so the bar ends up matching the
                    // final resting position.
                    HandleScrollStop();
                }
            }
        };
        
        // Show the top bar once the header area has been scrolled past
        private void HandleScrollStop(){
            // Uses a threshold in pixels. For example, with density 2 the bar shows once scrollY
            // exceeds 104 and hides again at 104 or below.
            if(scroller.getScrollY() > 50*GlobalData.ScreenDensity+4){
                if(!show){
                    show = true;
                    top_bar.setVisibility(View.VISIBLE);
                }
            }else{
                if(show){
                    show = false;
                    top_bar.setVisibility(View.INVISIBLE);
                }
            }
        }
        
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                // Converts the scroll offset past the header into a rounded row index, treating
                // each item as 196 dp tall. For example, with density 2 and scrollY 2000:
                // (2000-104)/196/2 + 0.5 = 5.34, so row 5.
                int row = (int) ((scroller.getScrollY()-50*GlobalData.ScreenDensity-4)
                        /196/GlobalData.ScreenDensity+0.5F);
                // Starts two rows above the computed row, so items just above the viewport also
                // get their pictures. For example, row 5 gives a start of 3, which loads items 3
                // to 8.
                int start = row - 2;
                LoadPicture(start);
                
                // keep polling until the scroller stops, updating the top bar
                WaitScrollStopHandler.sendMessageDelayed(
                        WaitScrollStopHandler.obtainMessage(touchEventId, v)
                        , 30);
                // The view, this listener and the event are passed to ScrollWatcher.FollowFling as
                // well.
                ScrollWatcher.FollowFling(v, this, event);
                
            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                HandleScrollStop();
            }
            // Returning false leaves the event unconsumed, so the ScrollView still performs its
            // own scrolling.
            return false;
        }
    };
    
    private View.OnClickListener ClickStrategyItem = new View.OnClickListener(){
        public void onClick(View v) {
            // The cast holds because AddElement attaches this listener only to StrategyItem views.
            StrategyItem si = (StrategyItem) v;
            String id = si.GetStrategyID();
            Intent intent = new Intent(ActivityContext, StrategyItemActivity.class);
            intent.putExtra("StrategyID", id);
            ActivityContext.startActivity(intent);
            ((MainActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        }
    };
    
    public MainHomePage(Context context) {
        super(context);
        
        ActivityContext = context;
        
        LayoutInflater factory = LayoutInflater.from(context);
        // Attaching the inflated layout to this view lets the later findViewById calls find its
        // children.
        factory.inflate(R.layout.page_main_home, this, true);
        
        // Must run before any listener is set, because the button and scroller fields stay null
        // until it does.
        GetView();
        
        top_button1.setOnClickListener(ClickTopButton1);
        top_button11.setOnClickListener(ClickTopButton1);
        
        top_button2.setOnClickListener(ClickTopButton2);
        top_button12.setOnClickListener(ClickTopButton2);
        
        top_button3.setOnClickListener(ClickTopButton3);
        top_button13.setOnClickListener(ClickTopButton3);
        
        top_button4.setOnClickListener(ClickTopButton4);
        top_button14.setOnClickListener(ClickTopButton4);
        
        scroller.setOnTouchListener(TouchScrollView);
        
        LoadData();
    }
    
    private void GetView(){
        top_button1 = (Button) findViewById(R.id.top_button1);
        top_button2 = (Button) findViewById(R.id.top_button2);
        top_button3 = (Button) findViewById(R.id.top_button3);
        top_button4 = (Button) findViewById(R.id.top_button4);
        
        top_button11 = (Button) findViewById(R.id.top_button11);
        top_button12 = (Button) findViewById(R.id.top_button12);
        top_button13 = (Button) findViewById(R.id.top_button13);
        top_button14 = (Button) findViewById(R.id.top_button14);
        
        scroller = (ScrollView) findViewById(R.id.scroller);
        container = (LinearLayout) findViewById(R.id.container);
        
        top_bar = (LinearLayout) findViewById(R.id.top_bar);
    }
    
    private void LoadData(){
        ServiceInterface si = new ServiceInterface(){
            
            @Override
            public void HandleData(JSONObject JsonData) {
                try{
                    // Expects a "List" array of objects with "i", "n" and "l" fields. A missing
                    // key throws, the error is logged, and any items added before the failure stay
                    // in the list.
                    JSONArray list = JsonData.getJSONArray("List");
                    for (int i = 0; i < list.length(); i++) {
                        // {'i':'40','n':'年轻女性送什么？','l':'9999'}
                        JSONObject obj = (JSONObject) list.get(i);
                        String StrategyID = obj.getString("i");
                        String StrategyName = obj.getString("n");
                        String LikeNum = obj.getString("l");
                        AddElement(StrategyID, StrategyName, LikeNum);
                    }
                    // Starting at 0 loads pictures for items 0 to 5, or fewer if the list is
                    // shorter.
                    LoadPicture(0);
                }catch(Exception e){
                    Log.e("MainHomePage 0939", e.toString());
                }
                
            }
            
            @Override
            public void HandleException() {
                // Called when the request fails, and shows a long toast with a load-failure
                // message.
                Toast.makeText(ActivityContext, "无法加载数据", Toast.LENGTH_LONG).show();
            }
        };
        
        ServiceManager sm = new ServiceManager("Services/StrategyService.ashx", "GetLatestStrategy", si);
        sm.run();
        
    }
    
    private void AddElement(String id, String name, String like){
        StrategyItem si = new StrategyItem(ActivityContext);
        // Items are appended in response order, so a child's index equals its position in the
        // list, which LoadPicture relies on.
        container.addView(si);
        si.setOnClickListener(ClickStrategyItem);
        si.InitData(id, name, like);
    }
    
    // Load pictures of the items from start to start + 5
    private void LoadPicture(int start){
        // The end is computed before start is clamped. For example, start -2 gives end 3, so only
        // items 0 to 3 load. With an empty container, end becomes -1 and nothing loads.
        int end = start + 5;
        if(start < 0) start = 0;
        int total = container.getChildCount();
        if(end > total-1) end = total-1;
        for(int i=start;i<=end;i++){
            StrategyItem si = (StrategyItem)container.getChildAt(i);
            si.LoadPicture();
        }
    }
}
