// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.google.PlayServicesUtils (not served on Maven
// Central): Play Store check through the package manager, and the Google Play services error dialog of
// play-services-base.
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtils {

    private PlayServicesUtils() {}

    public static boolean isGooglePlayStoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void handleAnyPlayServicesError(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result)) {
            availability.showErrorDialogFragment(activity, result, 0);
        }
    }
}
