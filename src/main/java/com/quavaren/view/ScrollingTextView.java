/*
 * Scrolls its text horizontally across the view with a linear Scroller installed as the TextView's
 * scroller, which moves the content. A layout starts a pass when none is running. The view then
 * reposts itself as a Runnable until the scroller finishes, notifies the listener, and starts the
 * next pass if continuous scrolling is on.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class ScrollingTextView extends TextView implements Runnable {
    private Scroller _scroller;
    private ScrollingTextViewListener _listener;
    /**
     * Milliseconds per pixel travelled; a change applies from the next pass.
     */
    private float _speed = 15;
    private boolean _continuousScrolling = true;

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeScrollingTextView(context);
    }

    public void setListener(ScrollingTextViewListener listener) {
        _listener = listener;
    }

    public void setContinuousScrolling(boolean isScolling) {
        _continuousScrolling = isScolling;
    }

    public void setSpeed(float speed) {
        _speed = speed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only starts a pass when none is running, so a relayout does not restart it, but a
        // finished non-continuous scroll is restarted by the next layout.
        if (_scroller.isFinished() == true) {
            scroll();
        }
    }

    @Override
    public void run() {
        if (_scroller.isFinished() == true) {
            if (_listener != null) {
                _listener.onScrollFinished(this);
            }
            if (_continuousScrolling) {
                scroll();
            }
        } else {
            // Polls for completion by reposting, because the scroll offsets themselves are applied
            // by the TextView.
            post(this);
        }
    }

    private void scroll() {
        int viewWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int length = viewWidth + (int) this.getPaint().measureText(this.getText().toString());

        // For example, a 300 px view and 500 px of text give 800 px, which takes 12000 ms at speed
        // 15.
        int scrollTime = (int) (length * _speed);

        // Starting at -viewWidth puts the text just past the right edge, and moving by length ends
        // with its last character past the left edge.
        _scroller.startScroll(-viewWidth, 0, length, 0, scrollTime);
        post(this);
    }

    private void initializeScrollingTextView(Context context) {
        _scroller = new Scroller(context, new LinearInterpolator());
        setScroller(_scroller);
    }

    public interface ScrollingTextViewListener {

        void onScrollFinished(ScrollingTextView view);
    }
}
