/*
 * Opens the user's choice of email app with a new message to the address from the settings,
 * optionally prefilled with a subject and body.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SendEmail extends EmptyFeature {
    protected String _address;
    protected String _subject;
    protected String _message;

    public SendEmail(int id, String title, @NonNull DisplayType displayType, String image, @Nullable List<String> categories, String description, int parent, @Nullable DetailDisplayType detailDisplayType, int position, @NonNull JsonObject settings) {
        super(id, title, FeatureType.SEND_EMAIL, displayType, image, categories, description, parent, detailDisplayType, position, settings);

        _address = getSettingString("email");
        _subject = getSettingString("subject");
        _message = getSettingString("message");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // ACTION_SENDTO with a mailto URI limits the matching apps to those that handle email
        // addresses.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _address));
        // Extras are added only when the setting exists, so a missing subject or message leaves
        // that field unset.
        if (_subject != null) {
            email.putExtra(Intent.EXTRA_SUBJECT, _subject);
        }
        if (_message != null) {
            email.putExtra(Intent.EXTRA_TEXT, _message);
        }

        // A chooser titled from a string resource is shown instead of starting a default app
        // directly.
        context.startActivity(Intent.createChooser(email, context.getString(R.string.feature_send_email_choose)));
    }
}
