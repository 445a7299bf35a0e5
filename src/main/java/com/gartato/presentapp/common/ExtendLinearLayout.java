package com.gartato.presentapp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout inflated from a layout that carries the data of the item it shows.
 */
public class ExtendLinearLayout extends LinearLayout {
    public int DataID;
    public String DataName;

    public ExtendLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
