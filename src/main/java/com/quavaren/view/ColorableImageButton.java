/*
 * Image button with a setColors method that tints its icon from a FeatureColors object. The tint
 * list is built by FeatureColors.createColorStateList from the normal, disabled, pressed and
 * selected button colors and is applied through ImageViewCompat.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button whose icon takes a feature's button colors (normal, pressed, selected, disabled).
 */
public class ColorableImageButton extends AppCompatImageButton {

    public ColorableImageButton(Context context) {
        super(context);
    }

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        ImageViewCompat.setImageTintList(this, FeatureColors.createColorStateList(colors.getButtonNormal(),
                colors.getButtonDisabled(), colors.getButtonPressed(), colors.getButtonSelected()));
    }
}
