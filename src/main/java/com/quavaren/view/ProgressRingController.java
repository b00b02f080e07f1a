/*
 * Binds a ProgressBar and a TextView label inside a container view, keeps the label in step with
 * progress, and forwards container clicks to its own listener type, passing itself. The
 * constructor registers the controller as the container's click listener and fills the label from
 * the bar's current progress. setProgress updates both bar and label, but setMax updates only the
 * bar, so a percentage label reflects a new max only after the next setProgress call.
 */
package com.quavaren.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;

import java.util.Locale;

/**
 * Controller for progress ring views
 */
public class ProgressRingController implements View.OnClickListener {

    /**
     * Captured once when the class loads, so label formatting ignores later changes to the default
     * locale.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private final View _container;
    private final ProgressBar _progressBar;
    private final TextView _label;
    private final boolean _showPercentage;
    private OnClickListener _onClickListener;
    /**
     * Caller data that lets one listener tell several rings apart.
     */
    private Object _tag;

    /**
     * Controller for progress ring views
     *
     * @param container       Progress ring container
     * @param progressBarId   ID for ring progress bar
     * @param labelId         ID for TextView label
     * @param showPercentage  True to show percentage, false to show the raw progress value
     */
    public ProgressRingController(View container, @IdRes int progressBarId, @IdRes int labelId, boolean showPercentage) {
        this(container,
                container.<ProgressBar>findViewById(progressBarId),
                container.<TextView>findViewById(labelId),
                showPercentage);
    }

    public ProgressRingController(View container, ProgressBar progressBar, TextView label, boolean showPercentage) {
        _container = container;
        container.setOnClickListener(this);
        _progressBar = progressBar;
        _label = label;
        _showPercentage = showPercentage;
        // -1 makes updateLabel read whatever progress the bar already holds.
        updateLabel(-1);
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        _onClickListener = onClickListener;
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    public void setProgressColors(int progressColor, int backgroundColor) {
        Drawable progressDrawable = _progressBar.getProgressDrawable();
        // A layered drawable has its background and progress layers tinted separately, and a layer
        // missing from the drawable is left alone; any other drawable is tinted entirely with the
        // progress colour. MULTIPLY scales the drawable's pixels by the colour, so white artwork
        // takes the colour exactly.
        if (progressDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;

            Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }
            Drawable progressLayer = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (progressLayer != null) {
                progressLayer.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setMax(int max) {
        _progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        _progressBar.setProgress(progress);
        updateLabel(progress);
    }

    public void show() {
        _container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the container's layout space, so surrounding views do not shift.
        _container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (_onClickListener != null) {
            // Passes the controller rather than the view, so the listener can read its tag.
            _onClickListener.onClick(this);
        }
    }

    private void updateLabel(int progress) {
        // A negative argument means "use the bar's own value", so a negative progress is never
        // displayed as given.
        if (progress < 0) {
            progress = _progressBar.getProgress();
        }

        if (_showPercentage) {
            // Float division then rounding to no decimals: progress 45 of max 60 shows "75%", and
            // 1 of 3 shows "33%"; a max of 0 gives a non-finite value rather than an exception.
            float percent = ((float) progress / (float) _progressBar.getMax()) * 100;
            _label.setText(String.format(DEFAULT_LOCALE, "%1.0f%%", percent));
        } else {
            _label.setText(String.valueOf(progress));
        }
    }

    /**
     * Callback for ring clicks
     */
    public interface OnClickListener {

        /**
         * Ring clicked
         *
         * @param controller Clicked controller
         */
        void onClick(ProgressRingController controller);
    }
}
