/*
 * Shows one network-loaded image that is sized, aligned and scaled from the feature's settings,
 * and opens the feature's link when tapped. onAttach pulls the Volley provider, event tracker and
 * registration client from the host context, and reads the feature and full height from the
 * arguments. The full height is overridden by a FeatureContainerFragment parent's content height.
 * onCreateView lays out the image and loads its URL. A click goes to openLink, which picks by link
 * type among mail, phone dialer, video player, audio viewer, an in-app WebLinkFragment and an
 * external browser intent.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;

import java.util.Locale;

public class StaticImageFragment extends Fragment implements View.OnClickListener {

    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;
    /**
     * This may be null, and openLink rewrites links only when it is present.
     */
    private RegistrationClient registrationClient;
    private StaticImage _feature;
    /**
     * Pixel height used when the feature's size is 3.
     */
    private int _fullHeight;

    public static StaticImageFragment newInstance(@NonNull StaticImage feature, int fullHeight) {
        StaticImageFragment fragment = new StaticImageFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider) context;
        _eventTracker = (EventTrackerInterface) context;
        registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();

        Bundle args = getArguments();

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");
        Fragment parentFragment = getParentFragment();
        // When the parent is a container fragment, its measured content height takes precedence
        // over the height passed in the arguments.
        if (parentFragment instanceof FeatureContainerFragment) {
            _fullHeight = ((FeatureContainerFragment) parentFragment).getContentAreaHeight();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_static_image, container, false);
        // Every touch that reaches the root view is consumed, and ACTION_UP is turned into
        // performClick so the gesture registers as a click.
        view.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        view.setBackgroundColor(_feature.getColors().getBackground());

        @SuppressWarnings("ConstantConditions") // Fixed layout.
        NetworkImageView imageView = view.findViewById(R.id.staticImageImage);

        // Size and align
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Sizes 1, 2 and 4 map to dimension resources and 3 fills _fullHeight; any other value
        // keeps the layout's own height.
        switch (_feature.getSize()) {
            case 1: lp.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_small); break;
            case 2: lp.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_medium); break;
            case 3: lp.height = _fullHeight; break;
            case 4: lp.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_between); break;
        }
        // Any alignment value other than 1 to 3 keeps the gravity from the layout.
        switch (_feature.getAlign()) {
            case 1: lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; break;
            case 2: lp.gravity = Gravity.CENTER; break;
            case 3: lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; break;
        }
        imageView.setLayoutParams(lp);

        // Scaling
        imageView.setScaleType(_feature.isScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

        // Link
        if (!TextUtils.isEmpty(_feature.getImageLink())) {
            imageView.setOnClickListener(this);
        }

        imageView.setImageUrl(_feature.getImageLink(), _volleyProvider.getImageLoader());

        return view;
    }

    @Override
    public void onClick(View v) {
        // An empty link makes the click a no-op, so nothing is logged or opened.
        if (!TextUtils.isEmpty(_feature.getLink())) {
            openLink(_feature.getLink());
        }
    }

    private void openLink(@NonNull String link) {
        // Log the event
        _eventTracker.logEvent(EventTrackerInterface.EventType.IMAGE_CLICK, _feature.getName());
        // A mailto link becomes an ACTION_SEND intent carrying the recipient, cc, subject and
        // body. The message/rfc822 type targets mail-capable apps, and a missing handler is
        // ignored.
        if (MailTo.isMailTo(link)) {
            MailTo mt = MailTo.parse(link);
            Intent i = new Intent(Intent.ACTION_SEND);
            if (mt.getTo() != null) {
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo() });
            }

            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            if (mt.getCc() != null) {
                i.putExtra(Intent.EXTRA_CC, new String[] {mt.getCc()});
            }
            i.setType("message/rfc822");

            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // nothing to do.
            }
        } else if (link.startsWith("tel:")) {
            // ACTION_DIAL fills in the number in the dialer without placing the call.
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
            try {
                startActivity(dial);
            } catch (ActivityNotFoundException e) {
                // nothing to do.
            }
        } else {
            // The MIME type is guessed from the URL's file extension. For example, a path ending
            // in .mp4 maps to video/mp4 and opens VideoPlayerActivity. An unknown extension yields
            // null and falls through to web handling.
            String extension = MimeTypeMap.getFileExtensionFromUrl(link);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (mimeType != null) {
                if (mimeType.startsWith("video/")) {
                    // This intent names an explicit activity, so there is no
                    // ActivityNotFoundException fallback here.
                    Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                    i.setData(Uri.parse(link));
                    startActivity(i);
                    return;
                } else if (mimeType.startsWith("audio/")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // normalizeMimeType lowercases the type and strips any parameters so that
                    // handler matching works.
                    i.setDataAndType(Uri.parse(link), Intent.normalizeMimeType(mimeType));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ignored) {

                    }
                    return;
                }
            }

            if (registrationClient != null) {
                // The registration client rewrites the link before the display mode is chosen, so
                // the checks below see the rewritten URL.
                link = registrationClient.processWebLink(link);
            }

            // The in-app web view is used only when the display type is not EXTERNAL, the link
            // lacks the jav4- prefix, and it begins with http in any case, which covers https.
            // Every other link goes to an external ACTION_VIEW intent.
            if (_feature.getContentDisplayType() != Feature.DetailDisplayType.EXTERNAL && !link.startsWith("jav4-")
                    && link.toLowerCase(Locale.US).startsWith("http")) {
                FeatureColors colors = _feature.getColors();
                WebLinkFragment webLinkFragment = WebLinkFragment.newInstance(link,
                        colors.getBackground(), colors.getForeground());

                ((FeatureSupportInterface) getActivity()).showFeatureContentFragment(this, _feature, _feature.getContentDisplayType(), webLinkFragment);

            } else {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                try {
                    startActivity(web);
                } catch (ActivityNotFoundException ex) {
                    // When no installed app can open the link, an alert is shown as a child
                    // fragment instead of failing silently.
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false);
                    dialog.show(getChildFragmentManager(), "alert");
                }
            }
        }
    }
}
