package com.gartato.presentapp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox inflated from a layout that carries the data of the item it shows.
 */
public class ExtendCheckBox extends CheckBox {
    public int DataID;
    public String DataName;
    public int DataResult;

    public ExtendCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
