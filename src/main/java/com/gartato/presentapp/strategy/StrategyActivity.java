/*
 * Lists the strategies of one group. onCreate reads the group id and name from the intent and
 * requests the list from the strategy service, and the reply adds one StrategyItem per entry to a
 * vertical container. The reply then swaps the placeholder for the scroll view and loads pictures
 * for the first rows. After that, each finger lift picks a window of rows near the scroll position
 * and loads their pictures. Tapping a row opens StrategyItemActivity with its id, and back or the
 * return button finish with a reverse slide.
 */
package com.gartato.presentapp.strategy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.ScrollWatcher;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrategyActivity extends AppCompatActivity {

    private int GroupID;
    private String GroupName;
    private LinearLayout container;
    private LinearLayout unload;
    private ScrollView loaded;
    private TextView title_text;
    private Button return_button;

    /**
     * Returning false leaves the touch unconsumed, so the ScrollView still scrolls normally; this
     * listener only acts on the finger lift.
     */
    private View.OnTouchListener TouchScrollView = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP )
            {
                // The scroll offset is divided by 196 times the density and rounded to the nearest
                // row. At density 2.0 with scrollY 1960, 1960/196/2 = 5, plus 0.5 truncates to 5,
                // so start is 3.
                int row = (int) (loaded.getScrollY() / 196.0f / GlobalData.ScreenDensity + 0.5f);
                int start = row - 2;
                LoadPicture(start);
                ScrollWatcher.FollowFling(view, this, event);
            }
            return false;
        }
    };

    private View.OnClickListener ClickStrategyItem = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast holds because AddElement attaches this listener only to StrategyItem views.
            StrategyItem si = (StrategyItem)view;
            String id = si.GetStrategyID();
            Intent intent = new Intent(StrategyActivity.this,StrategyItemActivity.class);
            intent.putExtra("StrategyID", id);
            StrategyActivity.this.startActivity(intent);
            StrategyActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        }
    };

    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            HandleReturn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategy);

        // The intent must carry extras holding GroupID and GroupName; if getExtras returns null,
        // this line throws.
        Bundle extras = this.getIntent().getExtras();
        GroupID = extras.getInt("GroupID");
        GroupName = extras.getString("GroupName");

        GetView();

        title_text.setText(GroupName);
        return_button.setOnClickListener(ReturnButtonClickListener);
        loaded.setOnTouchListener(TouchScrollView);

        LoadData(GroupName);
    }

    private void GetView()
    {
        title_text = (TextView) findViewById(R.id.title_text);
        return_button = (Button) findViewById(R.id.return_button);
        container = (LinearLayout) findViewById(R.id.container);
        unload = (LinearLayout) findViewById(R.id.unload);
        loaded  =(ScrollView) findViewById(R.id.loaded);
    }

    private void LoadData(String GroupName)
    {
        ServiceInterface si = new ServiceInterface()
        {
            @Override
            public void HandleData(JSONObject JsonData) {

                try {
                    // Each entry needs the string fields i, n and l. A missing field throws: the
                    // rows already added stay, and the placeholder stays visible.
                    JSONArray list = JsonData.getJSONArray("List");
                    for(int i=0; i<list.length();++i)
                    {
                        JSONObject obj = (JSONObject) list.get(i);
                        String StrategyID = obj.getString("i");
                        String StrategyName = obj.getString("n");
                        String LikeNum = obj.getString("l");

                        AddElement(StrategyID,StrategyName,LikeNum);
                    }

                    unload.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.VISIBLE);
                    // Loads the first window, rows 0 to 6, because no touch has yet triggered
                    // LoadPicture.
                    LoadPicture(0);

                }
                catch(Exception e)
                {
                    Log.e("StrategyActivity 0850",e.toString());
                }

            }

            @Override
            public void HandleException()
            {
                Toast.makeText(StrategyActivity.this,"无法加载数据", Toast.LENGTH_LONG).show();
            }
        };

        ServiceManager sm = new ServiceManager("Services/StrategyService.ashx","GetStrategyList",si);
        sm.AddParam("i",String.valueOf(GroupID));
        sm.run();
    }

    private void AddElement(String id,String name,String like)
    {
        StrategyItem si = new StrategyItem(this);
        // The row's id is set here, before LoadPicture runs after the loop, so every row has its
        // id when its picture path is built.
        container.addView(si);
        si.setOnClickListener(ClickStrategyItem);
        si.InitData(id,name,like);
    }

    private void LoadPicture(int start)
    {
        // The window runs from start through start + 6. end is computed before start is clamped,
        // so start -2 loads rows 0 to 4. With 3 children, end clamps to 2; with none, end is -1
        // and the loop never runs.
        int end = start + 6;
        if(start < 0) start = 0;

        int total = container.getChildCount();
        if(end > total - 1) end = total - 1;

        for(int i=start;i<=end;++i) {
            StrategyItem si = (StrategyItem) container.getChildAt(i);
            si.LoadPicture();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            HandleReturn();
            // Returning true stops the default back handling, so the activity closes only through
            // HandleReturn and its animation.
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    private void HandleReturn()
    {
        this.finish();
        // This must follow finish. The left-in, right-out pair mirrors the transition used when a
        // row was opened.
        this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
