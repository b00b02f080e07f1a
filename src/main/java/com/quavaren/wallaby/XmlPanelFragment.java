/*
 * Shows one feed panel either as HTML in a WebView or as a network image, and routes every tap or
 * in-page navigation through openLink. openLink logs a click, then sends the URL by kind: mailto
 * to an email intent, tel to the dialer, video or audio (guessed from the file extension) to a
 * player, and other links either in-app through the host activity or to an external viewer. The
 * host must implement EventTrackerInterface and FeatureSupportInterface, which are checked on
 * attach, and VolleyProvider for images. The panel and title come from the arguments set by
 * newInstance and are read when the view is created.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlFeed;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;

import java.util.Locale;

public class XmlPanelFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreateView, so the two must stay in
     * step.
     */
    private final static String ARG_PANEL = "com.quavaren.wallaby.PANEL";
    private final static String ARG_FEATURE_TITLE = "com.quavaren.wallaby.FEATURE_TITLE";

    private EventTrackerInterface _eventTracker;
    /**
     * Can be null if the host returns none; openLink checks before rewriting URLs through it.
     */
    private RegistrationClient registrationClient;
    /**
     * Set in onCreateView, so onClick and openLink depend on the view having been created first.
     */
    private FeedPanel _panel;
    private String _featureTitle;

    public XmlPanelFragment() {
        // required empty public constructor
    }

    public static XmlPanelFragment newInstance(FeedPanel panel, String featureTitle) {
        XmlPanelFragment fragment = new XmlPanelFragment();
        // Sized for exactly the two arguments below; the panel travels as a Parcelable.
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_PANEL, panel);
        args.putString(ARG_FEATURE_TITLE, featureTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Both casts share one try, so failing either one raises the same message naming both
        // interfaces.
        try {
            _eventTracker = (EventTrackerInterface)context;
            registrationClient = ((FeatureSupportInterface)context).getRegistrationClient();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + EventTrackerInterface.class.getSimpleName()
                    + " and " + FeatureSupportInterface.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assumes the fragment was built through newInstance; without arguments this dereferences
        // null.
        Bundle args = getArguments();
        _panel = args.getParcelable(ARG_PANEL);
        _featureTitle = args.getString(ARG_FEATURE_TITLE);

        View v;
        // Non-empty web content wins over the image, even when the panel also has an image URL.
        if (!TextUtils.isEmpty(_panel.getWebContent())) {
            // web view
            v = createWebView();
        } else {
            // image View
            v = createImageView();
        }

        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    @Override
    public void onClick(View view) {
        // The listener is only attached when a link exists, but the check also guards against an
        // empty link.
        if (!TextUtils.isEmpty(_panel.getLinkUrl())) {
            openLink(_panel.getLinkUrl());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView() {
        WebView webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        // Lets scripts in the panel HTML run and use DOM storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation goes to openLink, and returning true stops the WebView loading
                // it, so the panel itself never navigates away.
                openLink(url);
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, _panel.getWebContent(), "text/html", "UTF-8", null);
        return webView;
    }

    private View createImageView() {
        NetworkImageView imageView = new NetworkImageView(getActivity());
        if (!TextUtils.isEmpty(_panel.getLinkUrl())) {
            imageView.setOnClickListener(this);
        }
        Feature feature = _panel.getFeature();
        // Only XmlFeed features can ask for fill: CENTER_CROP covers the panel and crops the
        // edges, while FIT_CENTER shows the whole image with empty margins.
        boolean fillPanel = feature instanceof XmlFeed && ((XmlFeed) feature).isScaleFill();
        imageView.setScaleType(fillPanel ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

        try {
            // The image loader comes from the host activity, which must implement VolleyProvider.
            imageView.setImageUrl(_panel.getImageUrl(), ((VolleyProvider)getActivity()).getImageLoader());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement " + VolleyProvider.class.getSimpleName());
        }

        return imageView;
    }

    private void openLink(String url) {
        // The panel index is logged one-based (index 0 is logged as "1"), and the event is logged
        // before dispatch, so it is counted even when no app handles the link.
        _eventTracker.logEvent(EventTrackerInterface.EventType.PANEL_CLICK, _featureTitle,
                                String.valueOf(_panel.getPanelIndex() + 1));

        if (MailTo.isMailTo(url)) {
            // email link
            MailTo mailto = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL and EXTRA_CC take String arrays, so the single address is wrapped, and
            // it is added only when present.
            if (mailto.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
            if (mailto.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{mailto.getCc()});
            }
            // This type limits the chooser to apps that handle message/rfc822.
            intent.setType("message/rfc822");

            try {
                // With no email app, the tap is silently ignored.
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                // email not available
            }
        } else if (url.startsWith("tel:")) {
            // phone link
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                // phone not available
            }
        } else {
            // The MIME type is guessed from the URL's extension, so ".mp4" gives video/mp4 and the
            // in-app player. An unknown or missing extension gives null and falls through to web
            // handling.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null && mimeType.startsWith("video/")) {
                // video link
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.setData(Uri.parse(url));
                // Video and audio return early, so registration rewriting applies only to web
                // links.
                startActivity(intent);
                return;
            } else if (mimeType != null && mimeType.startsWith("audio/")) {
                // audio link
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // normalizeMimeType lowercases the type and strips its parameters before matching
                // handlers.
                intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    // no app installed to handle link
                }
                return;
            }
            if (registrationClient != null) {
                url = registrationClient.processWebLink(url);
            }
            // The lowercase "http" prefix also matches https. Panels set to open externally, and
            // non-http schemes, go to ACTION_VIEW instead.
            if (!_panel.isOpenExternal() && url.toLowerCase(Locale.US).startsWith("http")) {
                // web link
                final Feature feature = _panel.getFeature();
                // The feature's colours are passed on so the in-app web page matches the feature's
                // theme.
                final FeatureColors colors = feature.getColors();
                try {
                    ((FeatureSupportInterface)getActivity()).showFeatureContentFragment(feature, Feature.DetailDisplayType.FULLSCREEN,
                            WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
                } catch (ClassCastException e) {
                    throw new ClassCastException(getActivity().toString() + " must implement " + FeatureSupportInterface.class.getSimpleName());
                }
            } else {
                // web link
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app able to view the link, an alert is shown in the child fragment
                    // manager instead.
                    AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        }
    }
}
