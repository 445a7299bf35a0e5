package com.gartato.presentapp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton inflated from a layout that carries the data of the item it shows.
 */
public class ExtendRadioButton extends RadioButton {
    public int DataID;
    public String DataName;
    public int DataResult;

    public ExtendRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
