/*
 * Shows one location's details, using a directory configuration and a location item passed as
 * arguments by newInstance. onCreateView applies the configuration's colors and shows or hides
 * each field according to its tag settings. It also stores the address text and the item in fields
 * that doDirections reads later. The phone text and website button carry their target string as a
 * view tag, and onClick passes that string to doLink, which picks an intent by URI scheme. The
 * directions button instead goes to doDirections, which builds a maps URL; most failed launches
 * show an alert dialog.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.talvetix.view.AlertDialogFragment;

import java.net.URISyntaxException;
import java.util.Locale;

public class LocationDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Stores both objects under the keys "feature" and "item", which onCreateView reads back; if
     * either is missing, view creation throws IllegalArgumentException.
     */
    public static LocationDetailFragment newInstance(LocationDirectory feature, LocationItem item) {
        LocationDetailFragment ret = new LocationDetailFragment();

        Bundle args = new Bundle(2);
        args.putParcelable("feature", feature);
        args.putParcelable("item", item);

        ret.setArguments(args);
        return ret;
    }

    /**
     * Holds the address as plain text, or null when the address tag yields no value; doDirections
     * uses it to choose between an address and coordinates.
     */
    private String _addressString;
    private LocationItem _locationItem;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) throw new IllegalArgumentException("Missing data.");

        LocationDirectory feature = args.getParcelable("feature");
        LocationItem location = args.getParcelable("item");
        _locationItem = location;
        // _locationItem is assigned before this check, so it is null only on the path that throws
        // here.
        if ((feature == null) || (location == null)) throw new IllegalArgumentException("Missing data.");

        FeatureColors colors = feature.getColors();
        int foreground = colors.getForeground();
        ColorStateList buttonText = colors.getButtonText();
        ColorStateList buttonBackground = colors.getButtonBackground();

        View ret = inflater.inflate(R.layout.fragment_location_detail, container, false);
        ret.setBackgroundColor(colors.getBackground());

        XmlTagSettings nameTag = feature.getNameTag();
        // The same resolved name fills both name views below.
        CharSequence name = XmlTagSettings.textValue(nameTag, location.getName());

        TextView tv = ret.findViewById(R.id.locationDetailName);
        tv.setTextColor(foreground);
        tv.setText(name);

        tv = ret.findViewById(R.id.locationDetailName2);
        // The first name view is always shown; this second one appears only when the name tag is
        // enabled.
        if (XmlTagSettings.useTag(nameTag, false)) {
            tv.setTextColor(foreground);
            tv.setText(name);
        } else {
            tv.setVisibility(View.GONE);
        }

        ret.findViewById(R.id.locationDetailDivider).setBackgroundColor(foreground);

        tv = ret.findViewById(R.id.locationDetailDistance);
        tv.setTextColor(foreground);

        if (feature.isMiles()) {
            // The distance is divided by 1609.34 for miles or 1000 for kilometres, so it is
            // treated as metres; for example, 3218.68 gives 2.0 miles or about 3.2 km.
            tv.setText(getString(R.string.feature_location_directory_distance_miles_format, location.getDistance() / 1609.34f));
        } else {
            tv.setText(getString(R.string.feature_location_directory_distance_kilometers_format, location.getDistance() / 1000f));
        }

        NetworkImageView image = ret.findViewById(R.id.locationDetailImage);
        // The image is shown only when the feature enables images and the item has a non-empty
        // link. The cast requires the host context to implement VolleyProvider.
        if (feature.useImage(false) && !TextUtils.isEmpty(location.getImageLink())) {
            image.setBackgroundColor(foreground);
            image.setImageUrl(location.getImageLink(), ((VolleyProvider) requireContext()).getImageLoader());
        } else {
            image.setVisibility(View.GONE);
        }

        XmlTagSettings addressTag = feature.getAddressTag();
        CharSequence address = XmlTagSettings.textValue(addressTag, location.getAddress());
        // A String copy is kept because the CharSequence may carry styling and doDirections
        // concatenates it.
        _addressString = address == null ? null : address.toString();

        tv = ret.findViewById(R.id.locationDetailAddress);
        if (XmlTagSettings.useTag(addressTag, false)) {
            tv.setTextColor(foreground);
            tv.setText(address);
        } else {
            tv.setVisibility(View.GONE);
        }

        XmlTagSettings tag = feature.getSubtitleTag();
        tv = ret.findViewById(R.id.locationDetailSubtitle);
        if (XmlTagSettings.useTag(tag, false)) {
            tv.setTextColor(foreground);
            tv.setText(XmlTagSettings.textValue(tag, location.getSubtitle()));
        } else {
            tv.setVisibility(View.GONE);
        }

        tag = feature.getDescriptionTag();
        tv = ret.findViewById(R.id.locationDetailDescription);
        if (XmlTagSettings.useTag(tag, false)) {
            tv.setTextColor(foreground);
            tv.setText(XmlTagSettings.textValue(tag, location.getDescription()));
        } else {
            tv.setVisibility(View.GONE);
        }

        tag = feature.getPhoneTag();
        tv = ret.findViewById(R.id.locationDetailPhone);
        if (XmlTagSettings.useTag(tag, false)) {
            CharSequence phone = XmlTagSettings.textValue(tag, location.getPhone());
            // The phone number uses the button background colors as its text color.
            tv.setTextColor(buttonBackground);
            tv.setText(phone);
            // The "tel:" prefix sends a tap on this view to the dial branch of doLink.
            tv.setTag("tel:" + phone.toString());
            tv.setOnClickListener(this);
        } else {
            tv.setVisibility(View.GONE);
        }

        tag = feature.getLinkTag();
        Button button = ret.findViewById(R.id.locationDetailWebsiteButton);
        if (XmlTagSettings.useTag(tag, false)) {
            ViewCompat.setBackgroundTintList(button, buttonBackground);
            button.setTextColor(buttonText);
            // onClick acts on this tag only when it is a non-empty String, so an empty link makes
            // the button do nothing.
            button.setTag(location.getLink());
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }

        button = ret.findViewById(R.id.locationDetailDirectionsButton);
        ViewCompat.setBackgroundTintList(button, buttonBackground);
        button.setTextColor(buttonText);
        // This tag is the item rather than a String, but onClick matches this view by id first, so
        // the tag never reaches doLink.
        button.setTag(location);
        button.setOnClickListener(this);

        return ret;
    }

    @Override
    public void onClick(View v) {
        // Any other view must carry a non-empty String tag to be handled; otherwise the click is
        // ignored.
        if (v.getId() == R.id.locationDetailDirectionsButton) {
            doDirections();
        } else if (v.getTag() instanceof String) {
            String link = (String) v.getTag();
            if (!TextUtils.isEmpty(link)) {
                doLink(link);
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void doLink(String link) {
        Intent intent;
        // For a mailto link, the recipient and CC are wrapped as one-element arrays, and only when
        // present. If no mail app is found, nothing happens.
        if (MailTo.isMailTo(link)) {
            MailTo mt = MailTo.parse(link);
            intent = new Intent(Intent.ACTION_SEND);

            if (mt.getTo() != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            if (mt.getCc() != null) intent.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
            intent.setType("message/rfc822");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else if (link.startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in without placing the call; an
            // alert appears if no dialer exists.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_call_phone_number_no_dial, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else if (link.startsWith("intent:")) {
            try {
                // After parsing, BROWSABLE is added, the component and selector are cleared, and
                // the URI-grant flags are masked off. As a result, the launch resolves only
                // through matching browsable activities and grants no URI access.
                intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        if (intent.hasExtra("browser_fallback_url")) {
                            // If nothing handles the intent, the fallback URL goes back through
                            // doLink and is routed by its own scheme.
                            doLink(intent.getStringExtra("browser_fallback_url"));
                        }
                    }
                }
            } catch (URISyntaxException e) {
            }
        } else {
            // Any other scheme, such as http, is opened with ACTION_VIEW.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    private void doDirections() {
        String daddr;
        // With no address, the destination uses coordinates. Locale.US guarantees a '.' decimal
        // point, so latitude -33.8688 and longitude 151.2093 become "-33.868800,151.209300". With
        // no coordinates either, daddr stays empty.
        if (TextUtils.isEmpty(_addressString)) {
            daddr = "";

            LatLng l = _locationItem.getLocation();
            if (l != null) {
                daddr = String.format(Locale.US, "%f,%f", l.latitude, l.longitude);
            }
        } else {
            // With an address, the destination is "Name, address", which gives the maps search
            // both pieces.
            daddr = _locationItem.getName() + ", " + _addressString;
        }

        // appendQueryParameter percent-encodes daddr, so commas and spaces in the name or address
        // are safe to include in the URL.
        Uri.Builder uri = Uri.parse("http://maps.google.com/").buildUpon()
                             .appendQueryParameter("daddr", daddr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());

        try {
            // If no browser or maps app can open the URL, an alert explains that no activity was
            // found.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }
}
