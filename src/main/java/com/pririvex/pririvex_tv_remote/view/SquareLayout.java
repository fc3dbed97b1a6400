/*
 * Measures a RelativeLayout whose height follows its width, so its children are laid out in a
 * square whose side comes from the width the parent offers.
 */
package com.pririvex.pririvex_tv_remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height constraint is ignored: with an exact width of 300 and an exact
        // height of 500 this view measures 300 by 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec); // use the width for both sides to keep this view square
    }
}
