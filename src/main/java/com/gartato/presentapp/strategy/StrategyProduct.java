/*
 * Shows one product card: it inflates a layout, fills the price and like-count text in InitData,
 * then fetches the product picture on a background thread and hands it to the UI through a
 * Handler. Tapping the card's button opens GoodsActivity for the stored GoodsID and plays a slide
 * transition. InitData has to run before LoadPicture, because the picture URL is built from the
 * class ID, keyword and goods ID that InitData stores.
 */
package com.gartato.presentapp.strategy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.cls.GoodsActivity;
import com.gartato.presentapp.common.GlobalData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StrategyProduct extends LinearLayout {
	private Context ActivityContext;
	private String GoodsID;
	private int ClassID;
	private String Keyword;
	private Button check_button;
	private TextView price_text;
	private TextView like_text;
	private String PicPath;
	private ImageView display_img;
	private Bitmap ShowBitmap;
	
	public StrategyProduct(Context context) {
		super(context);
		ActivityContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.strategy_product_block, this, true);
		// Views are looked up once here, and every later method uses these fields, so the IDs must
		// exist in the inflated layout.
		GetView();
		
		check_button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	   			// Passes the GoodsID set by InitData, which is still null before that call. The
	   			// transition call that follows casts the constructor's context to
	   			// StrategyItemActivity, so the card must be hosted by that activity.
	   			Intent intent = new Intent(ActivityContext, GoodsActivity.class);
	   			intent.putExtra("GoodsID", GoodsID);						
	   			ActivityContext.startActivity(intent);
	   	    	((StrategyItemActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}                   						
		});
	}
	
    private void GetView(){
		display_img = (ImageView) findViewById(R.id.display_img);
		price_text = (TextView) findViewById(R.id.price_text);
		like_text = (TextView) findViewById(R.id.like_text);
		check_button = (Button) findViewById(R.id.check_button);
    }
    
    public void InitData(String _GoodsID,int _ClassID,String _Keyword,float Price,int LikeNum){
    	GoodsID = _GoodsID;
    	ClassID = _ClassID;
    	Keyword = _Keyword;

		// The float is concatenated as is, so 12.5f shows as "￥12.5" and 12f shows as "￥12.0".
		price_text.setText("￥"+Price);
		like_text.setText(LikeNum+"人喜欢");
		LoadPicture();
    }
    
    public void LoadPicture(){
		// Uri.encode also escapes the slashes. For example, ClassID 3, keyword "a" and id "7" give
		// "p-1-3%2Fa%2F7" after the host.
		PicPath = GlobalData.ServerHost+"p-1-"+Uri.encode(ClassID+"/"+Keyword+"/"+GoodsID);
    	new Thread(){
        	public void run(){
        		// what stays 1 on success and becomes -1 on any exception; the message is sent in
        		// both cases.
        		Message msg = new Message();
    			msg.what = 1;
        		try
        		{
        			URL url=new URL(PicPath);
        			HttpURLConnection conn=(HttpURLConnection)url.openConnection();
        			conn.setDoInput(true);
        			conn.connect();
        			InputStream is=conn.getInputStream();
        			// The bitmap goes into a field rather than into the message, and the handler
        			// reads it back when what is 1.
        			ShowBitmap=BitmapFactory.decodeStream(is);
        			is.close();        		 	
        		}catch(Exception e){
        			msg.what = -1;
        			Log.e("StrategyProduct 1447",e.toString());
        		}
            	RunHandler.sendMessage(msg);                  			
        	}
        }.start();    			
    }	
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view. Only what==1 updates the image; -1 is ignored.
     */
    private Handler RunHandler = new Handler(){
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		try
    		{
    			if (msg.what==1){
    				display_img.setImageBitmap(ShowBitmap);
    			}
    		}catch(Exception e){
    			Log.e("StrategyProduct 1448",e.toString());
    		}
    	}
    };    
}
