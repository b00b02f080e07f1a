/*
 * Extends Volley's network image view so each bitmap passed to setImageBitmap is shown by the
 * parent, then reported with the view to an optional listener.
 */
package com.quavaren.wallaby.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView {
    private NotifyNetworkImageViewListener _listener;

    public interface NotifyNetworkImageViewListener {
        void onBitmapLoaded(NotifyNetworkImageView view, Bitmap loadedBitmap);
    }

    protected NotifyNetworkImageView() {
        super(null);
    }

    public NotifyNetworkImageView(Context context) {
        super(context);
    }

    public NotifyNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops notifications.
     */
    public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
        _listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // One read of the field keeps the null check and the call on the same listener.
        NotifyNetworkImageViewListener listener = _listener;
        if (listener != null) {
            listener.onBitmapLoaded(this, bm);
        }
    }
}
