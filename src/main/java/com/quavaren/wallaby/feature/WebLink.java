/*
 * Opens a configured web address either in an outside app through ACTION_VIEW or in-app through
 * WebLinkFragment. The constructor takes the address from "url_android", falling back to "url",
 * and also reads colors, a hide-nav-buttons flag and a row height. Both onSelected and
 * fragmentForContainer first pass the address through the registration client when one is
 * available, and otherwise use it unchanged.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.talvetix.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class WebLink extends Feature {

    private final String _url;
    private final String _foregroundColor;
    private final String _backgroundColor;
    private final boolean _hideNavButtons;
    private final int _rowHeight;

    public WebLink(int id, String name, DisplayType displayType, String logo, List<String> iconUrls, String url,
                   int requestCode, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
        super(id, name, FeatureType.WEB_LINK, displayType, logo, iconUrls, url, requestCode, detailDisplayType, sortOrder, settings);

        String webLink = getSettingString("url_android");
        if (webLink == null || webLink.isEmpty()) {
            webLink = getSettingString("url");
        }
        _url = webLink;
        _foregroundColor = getSettingString("section_text");
        _backgroundColor = getSettingString("section_color");
        _hideNavButtons = getSettingBoolean("hide_nav_buttons");
        _rowHeight = getSettingInt("row_height");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        RegistrationClient regClient = featureSupport.getRegistrationClient();
        String url;
        if (regClient != null) {
            url = regClient.processWebLink(_url);
        } else {
            url = _url;
        }
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If no installed app can handle the URI, the ActivityNotFoundException is caught and
            // an alert dialog is shown instead.
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment f = AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false);
                featureSupport.showFeatureDialogFragment(this, f);
            }
        } else {
            Fragment f = WebLinkFragment.newInstance(url, _backgroundColor, _foregroundColor, _hideNavButtons, _rowHeight);
            featureSupport.showFeatureFragment(this, f);
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean hasContentP1) {
        RegistrationClient regClient = featureSupport.getRegistrationClient();
        String url;
        if (regClient != null) {
            url = regClient.processWebLink(_url);
        } else {
            url = _url;
        }

        // When hiding the nav bar, we reuse the WebLinkFragment
        if (hasContentP1) {
            if (_hideNavButtons) {
                // Any nonpositive height becomes 50, e.g. -1 gives 50 while 80 stays 80.
                int rowHeight = _rowHeight > 0 ? _rowHeight : 50;
                return WebLinkFragment.newInstance(url, _backgroundColor, _foregroundColor, true, rowHeight);
            }

            else {
                return EmptyFeatureFragment.newInstance(this);
            }
        } else {
            // Without hasContentP1 the stored values pass through unchanged, and the row height is
            // not defaulted.
            return WebLinkFragment.newInstance(url, _backgroundColor, _foregroundColor, _hideNavButtons, _rowHeight);
        }
    }
}
