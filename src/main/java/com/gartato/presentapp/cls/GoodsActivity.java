/*
 * Shows one goods item, chosen by the "GoodsID" extra. onCreate wires the buttons, sizes the top
 * area, ticks the like box from the local like_goods table and asks GoodsService for the item's
 * details. When the details arrive, the text is filled in, one dot per top picture is added, and
 * the top pictures are downloaded one at a time. Each download runs on its own thread and posts
 * its result to a Handler, which starts the next download. After the last top picture the pager
 * gets its pages, and the content pictures are fetched by the same chain and stacked below. The
 * like box changes like_goods only after the service accepts the change.
 */
package com.gartato.presentapp.cls;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;
import com.gartato.presentapp.main.MainAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsActivity extends AppCompatActivity {

    private TextView goods_name;
    private TextView goods_price;
    private TextView goods_descrip;
    private CheckBox like_button;
    private Button buy_button;

    private RelativeLayout top_container;
    private ViewPager top_viewer;
    private RadioGroup viewer_page;
    private LinearLayout content_container;

    /**
     * URL of the top picture being fetched. It is written before its thread starts and read by
     * that thread, so it relies on the chain keeping one top download in flight at a time.
     */
    private String SPicPath;
    /**
     * Index into SList of the top picture being fetched. The handler advances it on success and on
     * failure alike, so the chain always moves forward.
     */
    private int CurrentSPic;
    /**
     * Pager pages in SList order, one per top picture, including empty ones for failed downloads.
     */
    private ArrayList<View> top_img_views;

    /**
     * Same roles as the two top-picture fields, for the content pictures listed in CList.
     */
    private String CPicPath;
    private int CurrentCPic;

    private LinearLayout unload;
    private LinearLayout loaded;

    private Button return_button;
    /**
     * what is 1 after a download that read to the end. obj can still be null if the bytes did not
     * decode, and then the page simply shows no image.
     */
    private Handler LoadSPictureOneHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    Bitmap SBitmap = (Bitmap) msg.obj;
                    ImageView iv = new ImageView(GoodsActivity.this);
                    iv.setImageBitmap(SBitmap);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    top_img_views.add(iv);
                    CurrentSPic++;
                    // The next download starts only here, after this result is stored. That keeps
                    // the pages in SList order.
                    LoadSPictureOne();
                } else {
                    // A failed download gets an empty page, so the pages still match the dots and
                    // the chain goes on.
                    top_img_views.add(new ImageView(GoodsActivity.this));
                    CurrentSPic++;
                    LoadSPictureOne();
                }
            } catch (Exception e) {
                Log.e("GoodsActivity 1025", e.toString());
            }
        }
    };
    /**
     * Needs a non-null bitmap, because the view's height is worked out from the bitmap's size.
     */
    private Handler LoadCPictureOneHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1 && msg.obj != null) {
                    Bitmap CBitmap = (Bitmap) msg.obj;
                    ImageView iv = new ImageView(GoodsActivity.this);
                    // The view is added before its layout params are read, since they are only set
                    // once it has a parent.
                    content_container.addView(iv);
                    iv.setImageBitmap(CBitmap);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
                    // Width is the screen minus 16 dp. On a 1080 px screen at density 3 that is
                    // 1080 − 48 = 1032. An 800×600 bitmap then gets a height of 600 × 1032 / 800 =
                    // 774, keeping its aspect ratio.
                    params.width = (int) (GlobalData.ScreenWidth - 16 * GlobalData.ScreenDensity);
                    params.height = CBitmap.getHeight() * params.width / CBitmap.getWidth();
                    iv.setLayoutParams(params);
                    CurrentCPic++;
                    LoadCPictureOne();
                } else {
                    // A picture that failed to download or decode is skipped, and the chain goes on.
                    CurrentCPic++;
                    LoadCPictureOne();
                }
            } catch (Exception e) {
                Log.e("GoodsActivity 1025", e.toString());
            }
        }
    };

    /**
     * File names of the top and content pictures, taken from the service reply and appended to the
     * URL path.
     */
    private ArrayList<String> SList;
    private ArrayList<String> CList;
    /**
     * ClassID and Keyword come from the service reply and form part of every picture path.
     */
    private int ClassID;
    private String Keyword;
    private String GoodsID;
    private String GoodsName;
    /**
     * Keeps the checked dot in step with the shown page. The bounds check stops a page index with
     * no matching dot from reaching the cast.
     */
    private ViewPager.OnPageChangeListener TopViewerPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position < viewer_page.getChildCount()) {
                ((RadioButton) viewer_page.getChildAt(position)).setChecked(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    /**
     * "1" means like and "2" means unlike. It is sent as parameter "o" and read again in the
     * callbacks to choose the table change and the message.
     */
    private String AddOrRemove;
    private View.OnClickListener ClickLikeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The box stays disabled until the service answers, so a second tap cannot replace
            // AddOrRemove while a request is using it.
            like_button.setEnabled(false);
            // The CheckBox has already toggled when onClick runs, so isChecked is the state the
            // user asked for.
            if (like_button.isChecked()) {
                AddOrRemove = "1";
                like_button.setText("已喜欢");
            } else {
                AddOrRemove = "2";
                like_button.setText("喜欢");
            }
            ServiceInterface si = new ServiceInterface() {
                @Override
                public void HandleData(JSONObject JsonData) {
                    try {
                        // The local table is changed only once the service has accepted the
                        // change.
                        if (AddOrRemove.equals("1")) {
                            Timestamp ts = new Timestamp(new Date().getTime());
                            GlobalData.AppDb.execSQL("INSERT INTO like_goods (GoodsID,LikeTime) VALUES (?,?)", new Object[]{GoodsID, ts});
                            Toast.makeText(GoodsActivity.this, "喜欢商品成功", Toast.LENGTH_SHORT).show();
                        } else {
                            GlobalData.AppDb.execSQL("DELETE FROM like_goods WHERE GoodsID=?", new String[]{GoodsID});
                            Toast.makeText(GoodsActivity.this, "取消喜欢商品成功", Toast.LENGTH_SHORT).show();
                        }
                        like_button.setEnabled(true);
                    } catch (Exception e) {
                        Log.e("GoodsActivity 1447", e.toString());
                    }
                }

                @Override
                public void HandleException() {
                    if (AddOrRemove.equals("1")) {
                        Toast.makeText(GoodsActivity.this, "喜欢商品出现问题", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GoodsActivity.this, "取消喜欢商品出现问题", Toast.LENGTH_LONG).show();
                    }
                    // The box and its label go back to the state the table still holds.
                    like_button.setChecked(!like_button.isChecked());
                    like_button.setText(like_button.isChecked() ? "已喜欢" : "喜欢");
                    like_button.setEnabled(true);
                }
            };
            // Sends the goods id as "i" and the operation as "o".
            ServiceManager sm = new ServiceManager("Services/GoodsService.ashx", "ChangeLike", si);
            sm.AddParam("i", GoodsID);
            sm.AddParam("o", AddOrRemove);
            sm.run();
        }
    };
    private View.OnClickListener ClickBuyButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(GoodsActivity.this, ProductActivity.class);
            intent.putExtra("GoodsID", GoodsID);
            intent.putExtra("GoodsName", GoodsName);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };


    /**
     * The views must be found before the listeners are attached. CheckLike reads the local table
     * at once, while LoadData fills the page later, when the service answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);

        Bundle bundle = getIntent().getExtras();
        GoodsID = bundle.getString("GoodsID");

        GetView();

        return_button.setOnClickListener(ReturnButtonClickListener);
        like_button.setOnClickListener(ClickLikeButton);
        buy_button.setOnClickListener(ClickBuyButton);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) top_container.getLayoutParams();
        // Top area height is 7/8 of the screen width; a 1080 px wide screen gives 945 px.
        params.height = (int) (GlobalData.ScreenWidth * 7.0f / 8.0f);
        top_container.setLayoutParams(params);

        CheckLike();

        LoadData();
    }

    private void GetView() {
        return_button = (Button) findViewById(R.id.return_button);
        unload = (LinearLayout) findViewById(R.id.unload);
        loaded = (LinearLayout) findViewById(R.id.loaded);
        goods_name = (TextView) findViewById(R.id.goods_name);
        goods_price = (TextView) findViewById(R.id.goods_price);
        goods_descrip = (TextView) findViewById(R.id.goods_descrip);
        like_button = (CheckBox) findViewById(R.id.like_button);
        buy_button = (Button) findViewById(R.id.buy_button);

        top_container = (RelativeLayout) findViewById(R.id.top_container);
        top_viewer = (ViewPager) findViewById(R.id.top_viewer);
        viewer_page = (RadioGroup) findViewById(R.id.viewer_page);
        content_container = (LinearLayout) findViewById(R.id.content_container);
    }

    /**
     * Any row for this id ticks the box. With no row, the box keeps the state set by the layout.
     */
    private void CheckLike() {
        Cursor c = GlobalData.AppDb.rawQuery("SELECT GoodsID FROM like_goods WHERE GoodsID=?", new String[]{GoodsID});
        if (c.moveToFirst()) {
            like_button.setChecked(true);
            like_button.setText("已喜欢");
        }
        c.close();
    }

    /**
     * Parses the reply, builds the dots and picture lists, then starts the picture chain. A
     * missing key throws, so the page stays on its placeholder and the error is only logged.
     */
    private void LoadData() {
        ServiceInterface si = new ServiceInterface() {
            @Override
            public void HandleData(JSONObject JsonData) {
                try {
                    ClassID = JsonData.getInt("ClassID");
                    Keyword = JsonData.getString("Keyword");
                    GoodsName = JsonData.getString("NewName");
                    int Price = JsonData.getInt("Price");
                    String SubTitle = JsonData.getString("SubTitle");
                    JSONArray _SList = JsonData.getJSONArray("SList");
                    JSONArray _CList = JsonData.getJSONArray("CList");

                    goods_name.setText(GoodsName);
                    // Price is divided by 100.0, so 1999 shows as "￥19.99", while 2000 shows as
                    // "￥20.0".
                    goods_price.setText("￥" + Price / 100.0);
                    goods_descrip.setText(SubTitle);

                    SList = new ArrayList<String>();
                    int slen = _SList.length();
                    for (int i = 0; i < slen; i++) {
                        // The dot is inflated without attaching, then added, so it gets the
                        // group's layout params. Only the first dot starts checked.
                        RadioButton rb = (RadioButton) LayoutInflater.from(GoodsActivity.this).inflate(R.layout.goods_page_circle, viewer_page, false);
                        viewer_page.addView(rb);
                        if (i == 0) {
                            rb.setChecked(true);
                        }
                        SList.add(_SList.getString(i));
                    }

                    CList = new ArrayList<String>();
                    int clen = _CList.length();
                    for (int i = 0; i < clen; i++) {
                        CList.add(_CList.getString(i));
                    }

                    // Swaps the placeholder for the filled layout before any picture has arrived.
                    unload.setVisibility(View.INVISIBLE);
                    loaded.setVisibility(View.VISIBLE);

                    LoadSPicture();

                } catch (Exception e) {
                    Log.e("GoodsActivity 0901", e.toString());
                }
            }

            @Override
            public void HandleException() {
                Toast.makeText(GoodsActivity.this, "无法加载数据", Toast.LENGTH_LONG).show();
            }
        };
        ServiceManager sm = new ServiceManager("Services/GoodsService.ashx", "GetGoodsInfo", si);
        sm.AddParam("i", GoodsID);
        sm.run();
    }

    /**
     * Resets the index and page list; it must run after SList is built.
     */
    private void LoadSPicture() {
        CurrentSPic = 0;
        top_img_views = new ArrayList<View>();
        LoadSPictureOne();
    }

    private void LoadSPictureOne() {
        // The chain ends once the index passes the last entry. With an empty SList this happens at
        // once: the pager gets no pages and the content pictures start.
        if (CurrentSPic > SList.size() - 1) {
            top_viewer.setAdapter(new MainAdapter(top_img_views));
            top_viewer.setCurrentItem(0);
            top_viewer.addOnPageChangeListener(TopViewerPageChange);
            LoadCPicture();
        } else {
            // Uri.encode also escapes the slashes, so the whole ClassID/Keyword/GoodsID/name path
            // becomes one segment after "p-2-".
            SPicPath = GlobalData.ServerHost + "p-2-" + Uri.encode(ClassID + "/" + Keyword + "/" + GoodsID + "/" + SList.get(CurrentSPic));
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    try {
                        URL url = new URL(SPicPath);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        // The stream is closed and the connection let go on failure too.
                        try (InputStream is = conn.getInputStream()) {
                            msg.obj = BitmapFactory.decodeStream(is);
                        } finally {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        // -1 tells the handler to add an empty page instead.
                        msg.what = -1;
                        Log.e("GoodsActivity 1056", e.toString());
                    }
                    LoadSPictureOneHandler.sendMessage(msg);
                }
            }.start();
        }
    }


    private void LoadCPicture() {
        CurrentCPic = 0;
        LoadCPictureOne();
    }

    /**
     * Once the index passes the last entry nothing is started, which ends the content chain.
     */
    private void LoadCPictureOne() {
        if (CurrentCPic <= CList.size() - 1) {
            CPicPath = GlobalData.ServerHost + "p-2-" + Uri.encode(ClassID + "/" + Keyword + "/" + GoodsID + "/" + CList.get(CurrentCPic));
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    try {
                        URL url = new URL(CPicPath);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel instead of four and drops alpha, which
                        // halves the memory of these tall pictures.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        try (InputStream is = conn.getInputStream()) {
                            msg.obj = BitmapFactory.decodeStream(is, null, options);
                        } finally {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        msg.what = -1;
                        Log.e("GoodsActivity 1024", e.toString());
                    }
                    LoadCPictureOneHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * The back key goes through HandleReturn, so it closes with the same slide animation as the
     * on-screen button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                HandleReturn();
                return true;
            default:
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
        // Called right after finish so the closing slide replaces the default transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
