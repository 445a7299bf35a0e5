package com.gartato.presentapp.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * A fling goes on scrolling after the finger lifts. The lists load pictures for the scroll
 * position on ACTION_UP, so this hands the listener the same ACTION_UP again every 100 ms until
 * the view stops, and the pictures follow the list to where it rests.
 */
public class ScrollWatcher {

    public static void FollowFling(final View v, final View.OnTouchListener listener, MotionEvent up) {
        final int y = v.getScrollY();
        // The event is recycled once dispatched, so a copy is kept.
        final MotionEvent copy = MotionEvent.obtain(up);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v.getScrollY() != y) listener.onTouch(v, copy);
            }
        }, 100);
    }
}
