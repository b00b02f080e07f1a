/*
 * Styles an AppCompat toolbar from stored theme settings: colours, an optional tall gradient
 * background, a remote logo image and up-button tinting. The two public overloads read colours
 * from SharedPreferences or from AppConfig.Settings, then call the full overload, which does all
 * the view work. Each overload then calls configureUpNavigation, which replaces the up arrow after
 * home-as-up has been enabled. Throughout, a colour value of 0 means "leave the default in place".
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public class ActionBarConfigurator {

    private ActionBarConfigurator() {}

    /**
     * Any colour key missing from the preferences stays 0, so the full overload skips that part of
     * the styling. A null settings argument falls back to the private "settings" preference file.
     */
    public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, SharedPreferences settings) {
        int mainTextColor = 0, headerColor = 0, headerSecondColor = 0;
        String logo = null;
        boolean tall = false;

        if (settings == null)
            settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (settings.contains("main_text"))
            mainTextColor = settings.getInt("main_text", Color.WHITE);
        if (settings.contains("header"))
            headerColor = settings.getInt("header", Color.BLACK);
        // The second header colour falls back to the first, so a stored header with no second
        // colour gives a tall background in one solid colour.
        if (settings.contains("header_secont"))
            headerSecondColor = settings.getInt("header_secont", headerColor);
        else
            headerSecondColor = headerColor;
        if (settings.contains("logo"))
            logo = settings.getString("logo", "");
        tall = settings.getBoolean("tall_header", false);

        configureToolbar(activity, toolbar, tall, false, imageLoader, mainTextColor, headerColor, headerSecondColor, logo,
                v -> NavUtils.navigateUpFromSameTask(activity));

        configureUpNavigation(activity, R.drawable.ic_action_back, mainTextColor);
    }

    /**
     * The colours are stored as hex strings without the leading '#', so one is prepended before
     * parsing; "FF0000" becomes "#FF0000".
     */
    public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, AppConfig.Settings settings) {
        int mainTextColor = Color.WHITE, headerColor = Color.BLACK, headerSecondColor = Color.BLACK;

        try {
            mainTextColor = Color.parseColor('#' + settings.mainText);
            headerColor = Color.parseColor('#' + settings.header);
            headerSecondColor = (settings.headerSecond == null || settings.headerSecond.isEmpty())
                    ? headerColor : Color.parseColor('#' + settings.headerSecond);
        }
        catch (IllegalArgumentException ignore) {
            headerColor = Color.BLACK;
            mainTextColor = Color.WHITE;
        }

        configureToolbar(activity, toolbar, settings.tallHeader, false, imageLoader, mainTextColor, headerColor, headerSecondColor, settings.logo,
                v -> NavUtils.navigateUpFromSameTask(activity));

        configureUpNavigation(activity, R.drawable.ic_action_back, mainTextColor);
    }

    /**
     * permanent means the toolbar has no up button, so the logo also gets a start margin.
     * onLogoClick is attached to the new logo view; both public overloads pass
     * navigate-up-to-parent.
     */
    public static void configureToolbar(final AppCompatActivity activity, Toolbar toolbar, boolean tall, boolean permanent, ImageLoader imageLoader, int mainTextColor, int headerColor, int headerSecondColor, String logo, View.OnClickListener onLogoClick) {
        // Configure up button navigation.
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (permanent) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
            else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            // Hide title since we'll replace it with an image
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Tall height is the theme's actionBarSize plus the extra dimension. For example, 56dp at
        // density 2 gives 112px, plus 32px extra, for 144px. If the attribute can't be resolved,
        // the height becomes twice the extra.
        if (tall) {
            int heightExtra = activity.getResources().getDimensionPixelSize(R.dimen.tall_toolbar_extra_height);
            TypedValue typedValue = new TypedValue();
            // Falls back to the extra height when the action bar size can't be resolved
            int baseHeight = heightExtra;
            if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true))
                baseHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, baseHeight + heightExtra);
            }
            else
                params.height = baseHeight + heightExtra;

            toolbar.setLayoutParams(params);

            // Both colours must be nonzero, because a zero would tint a layer fully transparent.
            // Note that opaque black (0xFF000000) is nonzero and still applies.
            if (headerColor != 0 && headerSecondColor != 0) {
                // Each named layer of the layer-list drawable is tinted separately, giving a
                // two-colour background.
                LayerDrawable background = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.background_tall_toolbar);
                if (background != null) {
                    background.findDrawableByLayerId(R.id.tallToolbarMain).setTint(headerColor);
                    background.findDrawableByLayerId(R.id.tallToolbarSecond).setTint(headerSecondColor);
                    toolbar.setBackground(background);
                }
            }
        }
        else {
            if (headerColor != 0)
                toolbar.setBackgroundColor(headerColor);
        }

        // Tints the toolbar's ImageButton children, such as the navigation button, with MULTIPLY,
        // so white artwork takes on the text colour.
        if (mainTextColor != 0) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof ImageButton)
                    ((ImageButton) child).setColorFilter(mainTextColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Add logo
        NetworkImageView logoView = new NetworkImageView(activity);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setImageUrl(logo, imageLoader);
        logoView.setOnClickListener(onLogoClick);

        // Remove the existing logo, if there is one
        for (int i = 0, count = toolbar.getChildCount(); i < count; i++) {
            if (toolbar.getChildAt(i) instanceof NetworkImageView) {
                toolbar.removeViewAt(i);
                break;
            }
        }

        int margin = activity.getResources().getDimensionPixelSize(R.dimen.toolbar_logo_margin);
        // The logo fills the space left by other toolbar children and is centred; the end margin
        // keeps it off the trailing edge.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        params.setMarginEnd(margin);
        if (permanent)
            params.setMarginStart(margin);
        toolbar.addView(logoView, params);
    }

    /**
     * Loads the indicator drawable and applies the same MULTIPLY filter as the toolbar buttons.
     * This must run after the full overload, which enables home-as-up.
     */
    private static void configureUpNavigation(AppCompatActivity activity, @DrawableRes int resId, int mainTextColor) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
            return;

        Drawable upIndicator = ResourcesCompat.getDrawable(activity.getResources(), resId, null);
        if (upIndicator != null) {
            if (mainTextColor != 0)
                upIndicator.setColorFilter(mainTextColor, PorterDuff.Mode.MULTIPLY);
            actionBar.setHomeAsUpIndicator(upIndicator);
        }
    }
}
