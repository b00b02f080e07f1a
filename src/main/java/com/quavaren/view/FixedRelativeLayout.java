/*
 * Replaces an UNSPECIFIED height constraint with an AT_MOST bound during RelativeLayout
 * measurement, while EXACTLY and AT_MOST specs pass through unchanged.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that measures an UNSPECIFIED height as AT_MOST with a very large size.
 */
public class FixedRelativeLayout extends RelativeLayout {

    /**
     * (1 << 30) - 1 is the largest size that fits in the 30 bits below a MeasureSpec's two mode
     * bits.
     */
    private static final int AT_MOST_UNSPECIFIED = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);

    public FixedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? AT_MOST_UNSPECIFIED : heightMeasureSpec);
    }
}
