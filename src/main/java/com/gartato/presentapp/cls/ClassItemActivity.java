/*
 * Lists the goods of one category as a grid of ClassItem tiles. onCreate reads ClassID from the
 * intent, takes the category name from the local database for the title, then requests the item
 * list from the server. The response callback adds one tile per entry, swaps the loading view for
 * the scroll view and starts pictures for the first tiles. Later pictures load when a touch on the
 * scroll view ends, for the rows around the current position. Tapping a tile opens GoodsActivity,
 * and both the return button and back finish with a reverse slide.
 */
package com.gartato.presentapp.cls;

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
import android.widget.TextView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.ScrollWatcher;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassItemActivity extends AppCompatActivity {

    private Button return_button;
    private TextView title_text;
    private RelativeLayout container;
    private LinearLayout unload;
    private ScrollView loaded;
    private int ItemWidth;
    private int ItemCount;
    private int ClassID;

    private View.OnTouchListener TouchScrollView = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Converts the scroll offset to the nearest row of 224dp by adding 0.5 before
                // truncating. Offset 1000 at density 2 gives 2.73, so row 2.
                int row = (int)(loaded.getScrollY() / 224.0F / GlobalData.ScreenDensity + 0.5F);

                // Starts one row above the visible one at two items per row, so row 2 gives start
                // 2. Row 0 gives -2, which LoadPicture raises to 0.
                int start = row * 2 - 2;
                LoadPicture(start);
                ScrollWatcher.FollowFling(v, this, event);
            }
            // Returning false leaves the touch to the ScrollView's own scrolling.
            return false;
        }
    };

    private View.OnClickListener ClickClassItem = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // The cast holds because AddElement attaches this listener only to ClassItem views.
            ClassItem ci = (ClassItem)view;
            String GoodsID = ci.GetGoodsID();
            Intent intent = new Intent(ClassItemActivity.this, GoodsActivity.class);
            intent.putExtra("GoodsID", GoodsID);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            HandleReturn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_item);

        GetView();

        // Get ClassID
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras. A missing ClassID key reads as 0.
        ClassID = bundle.getInt("ClassID");

        // The title stays empty when no row matches the id.
        String ClassName = "";
        Cursor c = GlobalData.AppDb.rawQuery("SELECT ClassName FROM liwu_class WHERE ClassID=?",
                new String[]{String.valueOf(ClassID)});
        if (c.moveToNext())
        {
            ClassName = c.getString(c.getColumnIndex("ClassName"));
        }
        c.close();

        title_text.setText(ClassName);
        loaded.setOnTouchListener(TouchScrollView);
        return_button.setOnClickListener(ReturnButtonClickListener);
        // Screen width minus 30dp of outer margins and the gap between columns, halved. For
        // example, 1080 px at density 3 gives 495 px per tile.
        ItemWidth = (int)((GlobalData.ScreenWidth - 30 * GlobalData.ScreenDensity) / 2);
        // ItemCount is the next tile's index, which fixes its row and column.
        ItemCount = 0;
        LoadContent();
    }

    private void GetView()
    {
        return_button = (Button)findViewById(R.id.return_button);
        title_text = (TextView)findViewById(R.id.title_text);
        container = (RelativeLayout)findViewById(R.id.container);
        unload = (LinearLayout)findViewById(R.id.unload);
        loaded = (ScrollView)findViewById(R.id.loaded);
    }

    private void LoadContent()
    {
        ServiceInterface si = new ServiceInterface() {
            @Override
            public void HandleData(JSONObject JsonData) {

                try
                {
                    // Each entry must have the keys i, n, p, l and k. A missing key stops the
                    // loop, keeps the tiles already added and leaves the loading view showing.
                    JSONArray list = JsonData.getJSONArray("List");
                    for (int i = 0; i < list.length(); i++)
                    {
                        JSONObject obj = (JSONObject)list.get(i);
                        String ItemID = obj.getString("i");
                        String ItemName = obj.getString("n");
                        String ItemPrice = obj.getString("p");
                        String ItemLike = obj.getString("l");
                        String Keyword = obj.getString("k");
                        AddElement(ItemID, ItemName, ItemPrice, ItemLike, Keyword);
                    }
                    unload.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.VISIBLE);
                    // Loads the first 11 tiles, which cover the opening rows.
                    LoadPicture(0);
                }
                catch (Exception e)
                {
                    Log.e("ClassItemActivity 1030", e.toString());
                }
            }

            @Override
            public void HandleException() {
                // Shows a long toast when the request fails.
                Toast.makeText(ClassItemActivity.this, "无法加载数据", Toast.LENGTH_LONG).show();
            }
        };

        ServiceManager sm = new ServiceManager("Services/GoodsService.ashx", "GetClassItems", si);
        // The server receives the category as parameter "i".
        sm.AddParam("i", String.valueOf(ClassID));
        sm.run();
    }

    private void AddElement(String id, String name, String price, String like, String keyword)
    {
        ClassItem ci = new ClassItem(this);
        // The tile is added before InitData, so getLayoutParams returns the RelativeLayout params
        // that InitData casts and edits.
        container.addView(ci);
        ci.InitData(ItemCount, name, price, like, id, ItemWidth, ClassID, keyword);
        ci.setOnClickListener(ClickClassItem);
        ItemCount++;
    }

    private void LoadPicture(int start)
    {
        // Loads positions start through start + 10 inclusive, so up to 11 items, clamped to the
        // existing children. With no children end is -1 and nothing runs. Items already loaded
        // return at once.
        int end = start + 10;
        if (start < 0)
            start = 0;
        int total = container.getChildCount();
        if (end > total - 1)
            end = total - 1;

        for (int i = start; i <= end; i++)
        {
            ClassItem ci = (ClassItem)container.getChildAt(i);
            ci.LoadPicture();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back gets the same reverse slide as the on-screen return button.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            HandleReturn();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void HandleReturn()
    {
        finish();
        // Called after finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
