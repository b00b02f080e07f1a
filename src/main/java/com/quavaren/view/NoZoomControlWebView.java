/*
 * WebView that keeps pinch zoom but hides the on-screen zoom buttons, and reports every touch
 * event as handled.
 */
package com.quavaren.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

public class NoZoomControlWebView extends WebView {

    private ZoomButtonsController _zoomController;

    public NoZoomControlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableControls();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (_zoomController != null) {
            _zoomController.setVisible(false);
        }
        // Returns true whatever the superclass returned, so touches are never passed on to parent
        // views.
        return true;
    }

    @TargetApi(11)
    private void disableControls() {
        // Skipped in the layout editor preview.
        if (isInEditMode()) return;

        // Built-in zoom must be on for pinch gestures to work; the next line hides only the
        // buttons.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }
}
