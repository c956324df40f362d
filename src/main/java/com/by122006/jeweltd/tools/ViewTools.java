package com.by122006.jeweltd.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ViewTools {
    /**
     * 给控件盖上半透明遮罩，返回包住控件与遮罩的新布局；点击仍由原控件处理
     */
    public static ViewGroup addMask(ViewGroup view) {
        FrameLayout frame = new FrameLayout(view.getContext());
        // The frame takes the row's place in its parent, so it takes over the row's layout params.
        frame.setLayoutParams(view.getLayoutParams());
        // Both children match the frame's height, so the frame measures the mask again to the row's.
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The mask is neither clickable nor focusable, so touches fall through to the row below
        // and its click listener runs.
        View mask = new View(view.getContext());
        mask.setBackgroundColor(0x99000000);
        mask.setClickable(false);
        mask.setFocusable(false);
        frame.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }
}
