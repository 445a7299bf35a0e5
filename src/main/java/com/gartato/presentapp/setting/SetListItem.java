/*
 * Builds one row of a settings list from the main_set_list_item layout. The constructor inflates
 * the layout and caches its child views. Init sets the label, the arrow, the divider and the
 * margins from the row's position, and SetData fills the right-hand text. The stored type lets a
 * caller tell rows apart through GetItemType.
 */
package com.gartato.presentapp.setting;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.GlobalData;

public class SetListItem extends RelativeLayout implements View.OnClickListener
{
    private int ItemType;
    private TextView left_text,right_text;
    private View right_arrow,divide_bottom;
     public SetListItem(Context context)
     {
         super(context);
         LayoutInflater.from(context).inflate(R.layout.main_set_list_item, this, true);
         GetView();

        setClickable(true);
        setFocusable(true);

     }
    private void GetView()
    {
        left_text = (TextView) findViewById(R.id.left_text);
        right_text = (TextView)  findViewById(R.id.right_text);
        right_arrow = findViewById(R.id.right_arrow);
        divide_bottom  = findViewById(R.id.divide_bottom);
    }

    /**
     * Call this after the row has been added to a LinearLayout. The isFirst branch casts
     * getLayoutParams to LinearLayout.LayoutParams, which fails on null or on another parent's
     * params.
     */
    public void Init(boolean _right_arrow,boolean isFirst,boolean isLast,int type,String leftText)
    {
        ItemType = type;

        if(!_right_arrow)
        {
            right_arrow.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) right_text.getLayoutParams();
            // Without the arrow, the right text is pulled in to a margin of 10 scaled by density,
            // for example 20 pixels at density 2.0.
            params.rightMargin = (int)(10 * GlobalData.ScreenDensity);
            right_text.setLayoutParams(params);
        }

        if(isFirst)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            params.topMargin = (int)(20 * GlobalData.ScreenDensity);
            this.setLayoutParams(params);
        }

        // Only the last row keeps its bottom divider; every other row hides it.
        if(!isLast)
        {
            divide_bottom.setVisibility(View.GONE);
        }

        left_text.setText(leftText);
    }

    public void SetData(String _right_text)
    {
        right_text.setText(_right_text);
    }

    public int GetItemType()
    {
        return ItemType;
    }

    @Override
    public void onClick(View view) {
        Log.i("test","click");
    }
}
