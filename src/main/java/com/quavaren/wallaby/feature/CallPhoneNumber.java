/*
 * Opens the phone dialer, pre-filled with the "number" setting, when the feature is selected. As
 * an EmptyFeature, its container slot holds only the placeholder fragment.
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
public class CallPhoneNumber extends EmptyFeature {

    protected String _phoneNumber;

    public CallPhoneNumber(int id, String name, DisplayType displayType, String imageUrl,
                           List<String> parentIds, String contentUrl, int sortIndex, DetailDisplayType detailDisplayType, int flags, JsonObject settings) {
        super(id, name, FeatureType.CALL_PHONE_NUMBER, displayType, imageUrl, parentIds, contentUrl, sortIndex, detailDisplayType, flags, settings);

        _phoneNumber = getSettingString("number");
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // ACTION_DIAL only pre-fills the dialer, and the user still places the call, so this needs
        // no call permission.
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber));
        try {
            context.startActivity(phoneIntent);
        } catch (ActivityNotFoundException e) {
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(_phoneNumber, context.getString(R.string.feature_call_phone_number_no_dial), false);
            fsi.showFeatureDialogFragment(this, fragment);
        }
    }

}
