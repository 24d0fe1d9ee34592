/*
 * A ViewPager that lets its page adapter ask for a new layout pass.
 */
package com.lordevo.huawei.btmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomPager extends ViewPager {

    public CustomPager(Context context) {
        super(context);
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * The passed view is ignored; only the pager's own layout is requested.
     */
    public void relayout(View v){
        requestLayout();
    }
}
