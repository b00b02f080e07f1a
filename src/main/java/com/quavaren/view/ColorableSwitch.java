/*
 * Material switch whose colors are set by passing it, with its context and a FeatureColors object,
 * to FeatureColors.applyToSwitch.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quavaren.wallaby.feature.FeatureColors;

/**
 * A switch that takes a feature's colors.
 */
public class ColorableSwitch extends SwitchMaterial {

    public ColorableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        FeatureColors.applyToSwitch(getContext(), this, colors);
    }
}
