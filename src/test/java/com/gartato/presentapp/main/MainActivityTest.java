package com.gartato.presentapp.main;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.common.GlobalData;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    /** The unload overlay: the last child of the activity's root (the class page has one too). */
    static View Overlay(MainActivity main) {
        return ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void BaseDataFillsWebSettingsAndHidesOverlayEvenWhenServerIsDown() {
        SetIdentity(1, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Until(() -> Overlay(main).getVisibility() == View.GONE);
        assertEquals("3", GlobalData.WebSettingMap.get(1));
        assertEquals("2", GlobalData.WebSettingMap.get(4));
        assertEquals("1002", GlobalData.WebSettingMap.get(5));

        Server.Stop();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        Until(() -> Overlay(offline).getVisibility() == View.GONE);
    }
}
