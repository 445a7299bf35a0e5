/*
 * Renders one strategy row with a name, a like count and a picture. InitData stores the id and
 * fills the text. LoadPicture then downloads the id's JPEG on a new thread and posts the decoded
 * bitmap through a Handler, which sets it on the image view. StrategyActivity reads the id back
 * through GetStrategyID when the row is tapped.
 */
package com.gartato.presentapp.strategy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class StrategyItem extends RelativeLayout {
    private String StrategyID;
    private TextView display_text,like_num;
    private ImageView display_img;
    private Context ActivityContext;
    private String PicPath;
    /**
     * Set only after a successful download, so a failed fetch leaves it false and a later
     * LoadPicture call tries again.
     */
    private boolean PictureLoaded = false;

    /**
     * With no Looper argument, the Handler binds to the looper of the thread that builds this
     * view, so handleMessage runs there and not on the download thread.
     */
    private Handler RunHandler =new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try {
                // Messages marked -1 by a failed download are ignored, and the image stays as it
                // was.
                if (msg.what == 1) {
                    Bitmap ShowBitmap = (Bitmap) msg.obj;
                    display_img.setImageBitmap(ShowBitmap);
                }
            }
            catch(Exception e)
            {
                Log.e("StrategyItem 0957",e.toString());
            }
        }
    };

    public StrategyItem(Context context)
    {
        super(context);
        ActivityContext = context;
        LayoutInflater.from(context).inflate(R.layout.strategy_item, this, true);
        GetView();
    }
    private void GetView()
    {

        display_img= (ImageView)findViewById(R.id.display_img);
        display_text= (TextView)findViewById(R.id.display_text);
        like_num= (TextView)findViewById(R.id.like_num);


    }

    public void InitData(String id, String name, String like)
    {
        StrategyID = id;
        display_text.setText(name);
        like_num.setText(like);
    }

    public void LoadPicture()
    {
        if(!PictureLoaded)
        {
            // InitData must run first, because the path is built from StrategyID.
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
                        PictureLoaded = true;

                        // If decodeStream cannot decode the data, the bitmap is null and the image
                        // view is cleared when the message arrives.
                        msg.obj = ShowBitmap;
                    }
                    catch(Exception e)
                    {
                        msg.what = -1;
                        Log.e("StrategyItem 0956",e.toString());
                    }

                    // The worker thread only sends the message; the view itself is changed on the
                    // Handler's thread.
                    RunHandler.sendMessage(msg);

                }
            }.start();

        }
    }

    public String GetStrategyID()
    {
        return StrategyID;
    }
}
