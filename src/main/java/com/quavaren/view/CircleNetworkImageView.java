/*
 * Draws a Volley NetworkImageView's image clipped to a circle centered in the padded content area,
 * with an optional ring stroked on top. The constructor reads border width, overlay flag and color
 * from XML attributes once. onDraw renders the image into an offscreen layer, masks it with a
 * circle, then strokes the border over the result. setBorderColor is the only state that changes
 * later.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

/**
 * A NetworkImageView drawn as a circle with a border. The border goes around the image, or over its
 * edge if {@code cniv_border_overlay} is set.
 */
public class CircleNetworkImageView extends NetworkImageView {
    private final Paint _maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int _borderWidth;
    private final boolean _borderOverlay;

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleNetworkImageView);
        _borderWidth = a.getDimensionPixelSize(R.styleable.CircleNetworkImageView_cniv_border_width, 0);
        _borderOverlay = a.getBoolean(R.styleable.CircleNetworkImageView_cniv_border_overlay, false);
        _borderPaint.setColor(a.getColor(R.styleable.CircleNetworkImageView_cniv_border_color, Color.BLACK));
        a.recycle();

        // DST_IN keeps the already drawn image only where the mask circle is painted and clears it
        // everywhere else.
        _maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setStrokeWidth(_borderWidth);
    }

    public void setBorderColor(int color) {
        _borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The circle fits the shorter side: a 100 by 80 content area with no padding gives radius
        // 40 centered at (50, 40).
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        // Draw the image, then keep only its circle
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // The image is painted into the layer opened above, so the mask clears only this image and
        // not what lies beneath the view.
        super.onDraw(canvas);
        // Without overlay the image shrinks by the border width so the ring surrounds it: radius
        // 40 and border 4 keep a circle of radius 36.
        canvas.drawCircle(cx, cy, _borderOverlay ? radius : radius - _borderWidth, _maskPaint);
        canvas.restoreToCount(saveCount);

        if (_borderWidth > 0) {
            // A stroke is centered on its path, so radius 38 with width 4 covers 36 to 40,
            // reaching the circle's outer edge.
            canvas.drawCircle(cx, cy, radius - _borderWidth / 2f, _borderPaint);
        }
    }
}
