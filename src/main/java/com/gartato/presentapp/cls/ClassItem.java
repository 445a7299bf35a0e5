/*
 * One tile in a two-column product grid that shows a name, price, like text and a picture fetched
 * over HTTP. InitData places the tile by its index and fills the text, and LoadPicture downloads
 * the image on a background thread. The worker stores the decoded bitmap in a shared field and
 * posts a message, and the handler puts that bitmap into the image view on the thread that created
 * it. InitData must run after the tile has been added to a RelativeLayout parent, because it casts
 * and edits the existing layout params.
 */
package com.gartato.presentapp.cls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClassItem extends RelativeLayout {

    private Context ActivityContext;
    private int ClassID;
    private TextView name;
    private TextView price;
    private TextView like;
    private String GoodsID;
    private ImageView display_img;
    private boolean PictureLoaded = false;
    private String PicPath;
    private Bitmap ShowBitmap;
    private String Keyword;

    /**
     * Bound to the looper of the constructing thread. Only what == 1 shows the bitmap, and -1 from
     * a failed download is ignored.
     */
    private Handler RunHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try
            {
                if (msg.what == 1)
                {
                    // If decodeStream could not decode the data, ShowBitmap is null here and the
                    // image is cleared.
                    display_img.setImageBitmap(ShowBitmap);
                    // Dropping the field releases the bitmap once the view holds it.
                    ShowBitmap = null;
                }
            }
            catch (Exception e)
            {
                Log.e("ClassItem 1017", e.toString());
            }
        }
    };

    public ClassItem(Context context) {
        super(context);
        this.ActivityContext = context;
        LayoutInflater.from(context).inflate(
                R.layout.class_item, this, true);
        GetView();
    }

    private void GetView()
    {
        display_img = (ImageView)findViewById(R.id.display_img);
        name = (TextView)findViewById(R.id.name);
        price = (TextView)findViewById(R.id.price);
        like = (TextView)findViewById(R.id.like);
    }

    public void InitData(int Element, String _name, String _price, String _like, String _id,
                         int ItemWidth, int classid, String keyword)
    {
        GoodsID = _id;
        Keyword = keyword;
        ClassID = classid;
        // The price arrives in hundredths, so "1990" becomes 19.9 and is shown as "￥19.9". Text
        // that is not a number throws NumberFormatException.
        String moneyPrice = String.valueOf(Float.parseFloat(_price) / 100);
        // Index 5 gives row 2 and column 1.
        int row = Element / 2;
        int col = Element % 2;
        RelativeLayout.LayoutParams Params =  (RelativeLayout.LayoutParams)getLayoutParams();
        Params.width = ItemWidth;
        if (col == 0)
            Params.leftMargin = 0;
        else
            Params.leftMargin = (int)(ItemWidth + 10 * GlobalData.ScreenDensity);
        // Rows are 224dp apart, so row 2 at density 2 starts 896 px down.
        Params.topMargin = (int)(224.0F * GlobalData.ScreenDensity * row);
        setLayoutParams(Params);

        name.setText(_name);
        price.setText("￥" + moneyPrice);
        like.setText(_like);
    }

    public void LoadPicture()
    {
        // The flag is set while a download runs and kept after it succeeds, so only one thread
        // fills ShowBitmap at a time, and a failed load is tried again on the next call.
        if (PictureLoaded)
            return;
        PictureLoaded = true;

        // Class id, keyword and goods id are joined with slashes and encoded as one segment, so
        // each slash becomes %2F.
        PicPath = GlobalData.ServerHost + "p-1-" +
                Uri.encode(ClassID + "/" + Keyword + "/" + GoodsID);

        new Thread()
        {
            public void run()
            {
                Message msg = new Message();
                // The message assumes success. The catch block changes it to -1.
                msg.what = 1;

                try
                {
                    URL url = new URL(PicPath);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    // The stream is closed and the connection let go on failure too.
                    try (InputStream is = conn.getInputStream())
                    {
                        ShowBitmap = BitmapFactory.decodeStream(is);
                    }
                    finally
                    {
                        conn.disconnect();
                    }
                }
                catch (Exception e)
                {
                    // Clearing the flag lets a later LoadPicture call try again.
                    PictureLoaded = false;
                    msg.what = -1;
                    Log.e("ClassItem 1016", e.toString());
                }
                // The message is sent on success and on failure, but only success updates the
                // view.
                RunHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The activity's click listener reads this to open the goods page.
     */
    public String GetGoodsID() { return GoodsID; }
}
