/*
 * Shows a two-column grid of products recommended for the answers gathered earlier. InitData
 * stores the answers and product info, then requests the list from the question service. The
 * callback adds one ClassItem per entry, swaps the loading view for the scroll view, enables the
 * not-good button and loads the first pictures. Further pictures load in batches near the scroll
 * position each time a touch ends, and taps either open GoodsActivity or report back to the
 * hosting WhatActivity.
 */
package com.gartato.presentapp.what;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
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

public class GoodsPage extends LinearLayout {
	private Context ActivityContext;
	private LinearLayout unload;
	private ScrollView loaded;
	private RelativeLayout container;
	private Button not_good_button;
	private int Gender;
	private int Age;
	private int Relate;
	private String ProductInfo;
	private int ItemWidth;
	private int ItemCount;
	
	public GoodsPage(Context context) {
		super(context);
		ActivityContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.page_what_goods, this, true);

		GetView();
		loaded.setOnTouchListener(TouchScrollView);
		// Each column is half of the screen width less 30 density-independent pixels of margin.
		// For example, 1080px at density 3 gives (1080-90)/2 = 495.
		ItemWidth = (int)((GlobalData.ScreenWidth-30*GlobalData.ScreenDensity)/2);
		ItemCount = 0;
		not_good_button.setOnClickListener(ClickNotGoodButton);
	}
		
	private void GetView(){
		unload = (LinearLayout) findViewById(R.id.unload);
		loaded = (ScrollView) findViewById(R.id.loaded);
		container = (RelativeLayout) findViewById(R.id.container);
		not_good_button = (Button) findViewById(R.id.not_good_button);
	}	
	
	public void InitData(int gender,int age,int relate,String info){
		Gender = gender;
		Age  = age;
		Relate = relate;
		ProductInfo = info;
		LoadContent();
	}
	
	private void LoadContent(){
		ServiceInterface si = new ServiceInterface(){
			public void HandleData(JSONObject JsonData){
				try{
					// Entries use short keys: i id, n name, p price, l like count, k keyword and c
					// class id. A missing key throws and ends the loop, which leaves the loading
					// view visible.
					JSONArray list = JsonData.getJSONArray("List");
					for (int i=0;i<list.length();i++){
						JSONObject obj = (JSONObject)list.get(i);						
						String ItemID = obj.getString("i");
						String ItemName = obj.getString("n");
						String ItemPrice = obj.getString("p");
						String ItemLike = obj.getString("l");
						String Keyword = obj.getString("k");
						int ClassID = obj.getInt("c");
						AddElement(ItemID,ItemName,ItemPrice,ItemLike,Keyword,ClassID);
					}							
					unload.setVisibility(View.INVISIBLE);
					loaded.setVisibility(View.VISIBLE);
					not_good_button.setEnabled(true);
					// Only the first batch, children 0 through 10, loads here; the rest wait for
					// scroll touches.
					LoadPicture(0);
				}catch(Exception e){
					Log.e("GoodsPage 1532",e.toString());
				}							
			}
			
			public void HandleException(){
				Toast.makeText(ActivityContext, "无法加载数据", Toast.LENGTH_LONG).show();						
			}			
		};
		
		ServiceManager sm = new ServiceManager("Services/QuestionService.ashx","GetQusProduct",si);
		sm.AddParam("g", String.valueOf(Gender));
		sm.AddParam("a", String.valueOf(Age));  
		sm.AddParam("p", ProductInfo);   
		sm.run();		
	}

	/**
	 * ItemCount is the item's position in the grid, which ClassItem receives along with the column
	 * width; it grows by one for each item added.
	 */
	private void AddElement(String id,String name,String price,String like,String keyword,int classid) {
		ClassItem ci = new ClassItem(ActivityContext);
		container.addView(ci);
		ci.InitData(ItemCount, name, price, like, id, ItemWidth, classid,keyword);
   		ci.setOnClickListener(ClickClassItem);
   		ItemCount++;
	}
	
	/**
	 * Loads children from start through start+10 inclusive, clamped to the last child; start 4
	 * with 8 children loads 4..7. A negative start is raised to 0 only after end is computed, so
	 * start -2 loads 0..8. An empty container gives end -1 and loads nothing.
	 */
	private void LoadPicture(int start){
		int end = start+10;
		if (start<0) start = 0;
		
		int total = container.getChildCount();
		if (end>total-1) end = total-1;
		
		for (int i=start;i<=end;i++){
			ClassItem ci = (ClassItem) container.getChildAt(i);
			ci.LoadPicture();
		}
	}
	
	private View.OnTouchListener TouchScrollView = new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_UP){
				// Turns the scroll offset into a row index, assuming rows about 224 dp tall and
				// rounding to the nearest row, then backs up one row of two items. For example,
				// scrollY 672 at density 3 gives row 1 and start 0.
				int row = (int)(loaded.getScrollY()/224f/GlobalData.ScreenDensity+0.5f);
				int start = row*2-2;
				LoadPicture(start);
				ScrollWatcher.FollowFling(v, this, event);
			}
			// Returning false lets the ScrollView still handle the touch and scroll as usual.
			return false;
		}
	};
	
	private OnClickListener ClickClassItem = new OnClickListener(){
		public void onClick(View v) {
			// The cast on ActivityContext below requires the page to be hosted by WhatActivity.
			ClassItem ci = (ClassItem)v;
			String GoodsID = ci.GetGoodsID();
   			Intent intent = new Intent(ActivityContext, GoodsActivity.class);
   			intent.putExtra("GoodsID", GoodsID);						
   			ActivityContext.startActivity(intent);
   	    	((WhatActivity)ActivityContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}                							
	};
	
	private OnClickListener ClickNotGoodButton = new OnClickListener(){
		public void onClick(View v) {
			((WhatActivity)ActivityContext).GoodsNotGood();	
		}
	};
}
