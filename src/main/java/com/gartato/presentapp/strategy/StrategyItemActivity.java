/*
 * Shows one strategy in full and lets the user like it. onCreate reads the strategy id and marks
 * the like box from the local like_strategy table. It then starts two independent loads: the info
 * request, which fills the like count, a goods map and the body, and a background download of the
 * header picture delivered through a Handler. HandleContent splits the tagged body into sections,
 * and AddContentItem turns each one into a heading, a subheading, text or a product view. Toggling
 * the box sends the change to the service; on success the change is mirrored in the local table
 * and the count.
 */
package com.gartato.presentapp.strategy;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.GoodsInfoStruct;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrategyItemActivity extends AppCompatActivity {

    private String StrategyID;
    private Button return_button;
    private ImageView top_img;
    private TextView title_text;
    private LinearLayout container;
    /**
     * Numbers the H1 headings in order, starting at 1. AddContentItem increments it after each
     * heading, so three headings show 1, 2 and 3.
     */
    private int TitleIndex = 1;
    private String PicPath;
    private CheckBox love_button;
    /**
     * Holds "1" to add a like or "2" to remove it; both reply callbacks read it to decide which
     * result to apply.
     */
    private String AddOrRemove;
    /**
     * Stays zero until the info reply sets it from LikeNum; each accepted like or unlike then
     * moves it by one.
     */
    private int CurrentLikeNum;

    /**
     * Keyed by the goods ids in the reply's GoodsList; P sections of the body look up their text
     * here.
     */
    private HashMap<String,GoodsInfoStruct> GoodsMap = new HashMap<String,GoodsInfoStruct>();

    /**
     * With no Looper argument, it binds to the thread that constructs the activity, so the bitmap
     * is set there and not on the download thread. Results marked -1 are ignored.
     */
    private Handler RunHandler =new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    Bitmap ShowBitmap = (Bitmap) msg.obj;
                    top_img.setImageBitmap(ShowBitmap);
                }
            }
            catch(Exception e)
            {
                Log.e("StrategyItemActivity 11",e.toString());
            }
        }
    };

    private View.OnClickListener ClickLoveButton = new View.OnClickListener(){
        @Override
        public void onClick(View v) {


            // The button stays disabled until the reply, which blocks a second request while one
            // is pending.
            love_button.setEnabled(false);

            // A CheckBox flips its checked state before the click listener runs, so isChecked
            // already shows the state the user asked for.
            if(love_button.isChecked())
                AddOrRemove = "1";
            else
                AddOrRemove = "2";

            ServiceInterface si = new ServiceInterface() {
                @Override
                public void HandleData(JSONObject JsonData) {
                    try
                    {
                        if(AddOrRemove.equals("1"))
                        {
                            Timestamp ts = new Timestamp(new Date().getTime());
                            // The local row is written only after the service accepts the change,
                            // so CheckLike on a later visit shows the accepted state.
                            GlobalData.AppDb.execSQL("INSERT INTO like_strategy (StrategyID,LikeTime) VALUES (?,?)",
                                    new Object[]{StrategyID,ts});
                            Toast.makeText(StrategyItemActivity.this, "喜欢攻略成功", Toast.LENGTH_SHORT).show();
                            // CurrentLikeNum follows each accepted change, so with 12 the label
                            // shows 13 after a like and 12 again after an unlike.
                            love_button.setText((++CurrentLikeNum) + "人喜欢，您已喜欢");
                        }
                        else
                        {
                            // Deletes by id, which matches the row that CheckLike looks for.
                            GlobalData.AppDb.execSQL("DELETE FROM like_strategy WHERE StrategyID=?",new String[]{StrategyID});
                            Toast.makeText(StrategyItemActivity.this, "取消喜欢攻略成功", Toast.LENGTH_SHORT).show();
                            love_button.setText((--CurrentLikeNum) + "人喜欢");
                        }
                        // Re-enabled only after the table and the label are updated. If a step
                        // above throws, the catch logs the error and the box stays disabled.
                        love_button.setEnabled(true);
                    }
                    catch(Exception e)
                    {
                        Log.e("StrategyItemActivity 17",e.toString());
                    }
                }

                @Override
                public void HandleException() {

                    if(AddOrRemove.equals("1"))
                        Toast.makeText(StrategyItemActivity.this,"喜欢攻略出现问题", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(StrategyItemActivity.this,"取消喜欢攻略出现问题", Toast.LENGTH_LONG).show();
                    // The box goes back to the state the table still holds.
                    love_button.setChecked(!love_button.isChecked());
                    love_button.setEnabled(true);
                }
            };

            // The o parameter carries AddOrRemove, so the service applies the same direction that
            // the callbacks later act on.
            ServiceManager sm = new ServiceManager("Services/StrategyService.ashx","ChangeLikeStrategy",si);
            sm.AddParam("i",StrategyID);
            sm.AddParam("o",AddOrRemove);
            sm.run();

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
        setContentView(R.layout.activity_strategy_item);

        // The launching intent must carry StrategyID, which StrategyActivity's click handler puts
        // there.
        Bundle extras = this.getIntent().getExtras();
        StrategyID = extras.getString("StrategyID");

        GetView();

        return_button.setOnClickListener(ReturnButtonClickListener);
        love_button.setOnClickListener(ClickLoveButton);

        // CheckLike queries the local database synchronously, so the box shows the stored state
        // before either network load starts.
        CheckLike();
        LoadData(StrategyID);
        LoadPicture();


    }


    private void GetView()
    {
        return_button= (Button)findViewById(R.id.return_button);
        top_img= (ImageView)findViewById(R.id.top_img);
        title_text= (TextView)findViewById(R.id.title_text);
        container = (LinearLayout)findViewById(R.id.container);
        love_button = (CheckBox) findViewById(R.id.love_button);
    }

    private void LoadData(String id)
    {
        ServiceInterface si = new ServiceInterface()
        {
            @Override
            public void HandleData(JSONObject JsonData) {

                try {
                    String StrategyName = JsonData.getString("StrategyName");
                    String LikeNum = JsonData.getString("LikeNum");
                    String StrategyContent = JsonData.getString("StrategyContent");

                    // All fields are read before anything is shown. A missing array or a
                    // non-numeric LikeNum throws into the catch and leaves the title and the body
                    // empty.
                    JSONArray GoodsList = JsonData.getJSONArray("GoodsList");

                    CurrentLikeNum = Integer.parseInt(LikeNum);
                    love_button.setText(LikeNum + "人喜欢");

                    for(int i=0;i<GoodsList.length();++i)
                    {
                        JSONObject obj = (JSONObject) GoodsList.get(i);
                        String GoodsID = obj.getString("i");
                        String NewName = obj.getString("n");
                        String Keyword = obj.getString("k");
                        int Price = obj.getInt("p");
                        int _LikeNum = obj.getInt("l");
                        int ClassID = obj.getInt("c");
                        GoodsInfoStruct gis = new GoodsInfoStruct();
                        gis.Init(NewName,Keyword,ClassID,Price,_LikeNum);
                        GoodsMap.put(GoodsID,gis);
                    }

                    title_text.setText(StrategyName);

                    // The goods are stored first because the P sections in the body are matched
                    // against GoodsMap as they are added.
                    HandleContent(StrategyContent);

                }
                catch(Exception e)
                {
                    Log.e("StrategyItemActivity 10",e.toString());
                }

            }

            @Override
            public void HandleException()
            {
                Toast.makeText(StrategyItemActivity.this,"无法加载数据", Toast.LENGTH_LONG).show();
            }
        };

        ServiceManager sm = new ServiceManager("Services/StrategyService.ashx","GetStrategyInfo",si);
        sm.AddParam("i",StrategyID);
        sm.run();
    }

    public void LoadPicture()
    {
        // Uses the same path scheme as the list rows. Unlike the row, there is no loaded flag
        // here; onCreate calls this once.
        PicPath = GlobalData.ServerHost + "/strategy/" + StrategyID + ".jpg";

        new Thread()
        {
            @Override
            public void run()
            {

                Message msg = new Message();
                msg.what = 1;
                try
                {
                    URL url = new URL(PicPath);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    //将输入流转化为Bitmap
                    Bitmap ShowBitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    msg.obj = ShowBitmap;
                }
                catch(Exception e)
                {
                    msg.what = -1;
                    Log.e("StrategyItemActivity 12",e.toString());
                }

                RunHandler.sendMessage(msg);

            }
        }.start();


    }


    private void CheckLike()
    {
        Cursor c = GlobalData.AppDb.rawQuery("SELECT StrategyID FROM like_strategy WHERE StrategyID=?",
                new String[]{StrategyID});
        // moveToFirst is true when at least one row matches; with none, the box keeps its state
        // from the layout.
        if (c.moveToFirst())
            love_button.setChecked(true);
        c.close();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            HandleReturn();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    private void HandleReturn()
    {
        this.finish();
        this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }

    /**
     * Scans the text once while keeping a current section type. '[' flushes the gathered text
     * under that type, ']' turns the gathered tag name into a type, and any other character
     * accumulates. For "[H1]Intro[N]Body", H1 sets type 2, the next '[' adds "Intro" as type 2, N
     * sets type 4, and the final character adds "Body" as type 4. An unknown tag name is dropped
     * and the type stays unchanged.
     */
    private void HandleContent(String str)
    {
        int len = str.length();
        StringBuilder sb = new StringBuilder();
        int type = 0;

        for (int i=0;i<len;++i)
        {
            char c = str.charAt(i);
            if(c == '[')
            {
                // Whitespace-only text between tags adds no item.
                if(sb.toString().trim().length() != 0)
                    AddContentItem(type,sb.toString().trim());
                sb.delete(0,sb.length());
            }
            else if(c == ']')
            {
                String t = sb.toString();
                if(t.equals("H")) type = 1;
                else if(t.equals("H1")) type = 2;
                else if(t.equals("H2")) type = 3;
                else if(t.equals("N")) type = 4;
                else if(t.equals("P")) type = 5;
                sb.delete(0,sb.length());
            }
            else
                sb.append(c);
            // The last segment has no following '[' and is flushed on the final character. If the
            // content ends with a tag, or is empty, nothing is added.
            if(i == len - 1 && sb.toString().trim().length() != 0)
            {
                AddContentItem(type,sb.toString().trim());
            }
        }
    }

    /**
     * Appends one view for a section by type: 2 gives a numbered title row, 3 a second-level
     * title, 4 plain text and 5 a product view. Type 0, used for text before the first tag,
     * matches no branch and adds nothing.
     */
    private void AddContentItem(int type,String str)
    {
        if(type == 1)
        {
            // "H" sections are not displayed
        }
        else if(type == 2)
        {

            // Inflating with container as the parent but attachToRoot false gives the row the
            // container's layout params; addView then attaches it once.
            LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.strategy_title_text, container, false);
            container.addView(ll);

            TextView order_text =(TextView) ll.findViewById(R.id.order_text);
            order_text.setText(String.valueOf(TitleIndex));

            TextView main_text =(TextView) ll.findViewById(R.id.main_text);
            main_text.setText(str);

            ++TitleIndex;
        }
        else if(type == 3)
        {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.strategy_title_text2, container, false);
            container.addView(tv);
            tv.setText(str);
        }
        else if(type == 4)
        {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.strategy_normal_text, container, false);
            container.addView(tv);
            tv.setText(str);
        }
        else if(type == 5)
        {
            StrategyProduct sp = new StrategyProduct(this);
            container.addView(sp);
            // The product view is added even when the text is not a known goods id; in that case
            // InitData is never called on it.
            if(GoodsMap.containsKey(str))
            {
                GoodsInfoStruct gis = GoodsMap.get(str);
                sp.InitData(str,gis.ClassID,gis.Keyword,gis.Price,gis.LikeNum);
            }
        }
    }
}
