/*
 * Turns a configured phone number and optional message into an SMS compose request, reading both
 * once from the settings JSON at construction. On selection it hands the request to whichever
 * activity handles "sms:" URIs; if none exists, it shows an alert dialog through the feature
 * support, with the number as the text passed first.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.talvetix.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SmsPhoneNumber extends EmptyFeature {

    protected final String _phoneNumber;
    protected final String _message;

    public SmsPhoneNumber(int id, String name, DisplayType displayType, String title, List<String> tags, String subtitle, int sortOrder, Feature.DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, Feature.FeatureType.SMS_PHONE_NUMBER, displayType, title, tags, subtitle, sortOrder, detailDisplayType, parentId, settings);

        // Both values are read only here into final fields, so later changes to the settings
        // object do not reach onSelected.
        _phoneNumber = getSettingString("number");
        _message = getSettingString("message");
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport) {
        // ACTION_VIEW with an "sms:" URI asks the system for a messaging app addressed to the
        // number; the body travels separately as an extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + _phoneNumber));
        // The "sms_body" extra is attached only when a message was configured, so an absent
        // setting opens an empty compose screen.
        if (_message != null) {
            intent.putExtra("sms_body", _message);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If a device does not have a sms application, it will result in a exception.
            // Display a cannot send message alert.
            featureSupport.showFeatureDialogFragment(this,
                    AlertDialogFragment.newInstance(_phoneNumber,
                            context.getString(R.string.feature_sms_phone_number_no_activity), false));
        }
    }
}
