/*
 * Shows a preroll ad in a dialog, either as an image fetched through the host's image loader or as
 * a page in a WebView. newInstance packs the link, mode and colors into arguments that
 * onCreateDialog reads back under the same keys. onAttach requires the host to offer back-button
 * interception and a registration client, and registers the fragment as a back interceptor;
 * onDismiss unregisters it and notifies the listener. Links pass through the registration client,
 * and taps in the page are routed to mail, dialer, media players or a separate web-link screen.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.Locale;

public class PrerollDialogFragment extends DialogFragment implements BackButtonInterceptorInterface.OnBackButtonInterceptedInterface, View.OnClickListener {
    
    /**
     * Notified on every dismissal, whether by the close button, back press or image click.
     */
    public interface PrerollDialogListener {
        void onPrerollDialogClosed();
    }
    
    /**
     * Also receives image clicks; the image becomes clickable only when the listener implements
     * this.
     */
    public interface PrerollDialogListener2 extends PrerollDialogListener {
        void onImageClicked();
    }

    private BackButtonInterceptorInterface _backButtonIntercept;
    /**
     * Must be set before onCreateDialog runs, since the image click listener is wired only then.
     * It is held in a field, not in the arguments.
     */
    private PrerollDialogListener _listener;
    /**
     * May be null; each use checks it before processing a link.
     */
    private RegistrationClient registrationClient;
    
    public static PrerollDialogFragment newInstance(String link, boolean isImage, int backgroundColor, int foregroundColor) {
        PrerollDialogFragment fragment = new PrerollDialogFragment();
        Bundle args = new Bundle(4);
        args.putString("com.quavaren.wallaby.LINK", link);
        args.putBoolean("com.quavaren.wallaby.IS_IMAGE", isImage);
        args.putInt("com.quavaren.wallaby.BACKGROUND_COLOR", backgroundColor);
        args.putInt("com.quavaren.wallaby.FOREGROUND_COLOR", foregroundColor);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void setListener(PrerollDialogListener listener) {
        _listener = listener;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts share one try, so a failure of either gives the same message naming both
        // interfaces.
        try {
            _backButtonIntercept = (BackButtonInterceptorInterface) context;
            registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();
        } catch (ClassCastException cce) {
            throw new ClassCastException(context + " must implement "
                + BackButtonInterceptorInterface.class.getSimpleName() + " and "
                + FeatureSupportInterface.class.getSimpleName());
        }
        // Paired with the removal in onDismiss.
        _backButtonIntercept.addBackButtonInterceptor(this);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog supplies the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_ad, null);
        final Bundle args = getArguments();
        final int backgroundColor = args.getInt("com.quavaren.wallaby.BACKGROUND_COLOR");
        final int foregroundColor = args.getInt("com.quavaren.wallaby.FOREGROUND_COLOR");
        final View progress = view.findViewById(R.id.playerAdProgress);
        progress.setVisibility(View.VISIBLE);
        final WebView webView = view.findViewById(R.id.playerAdWebView);
        NetworkImageView imageView = view.findViewById(R.id.playerAdImage);
        if (args.getBoolean("com.quavaren.wallaby.IS_IMAGE")) {
            webView.setVisibility(View.GONE);
            if (_listener instanceof PrerollDialogListener2) {
                imageView.setOnClickListener(this);
            }
            try {
                // The host activity must implement VolleyProvider; a failed cast is rethrown with
                // a message naming it.
                imageView.setImageUrl(args.getString("com.quavaren.wallaby.LINK"), ((VolleyProvider) getActivity()).getImageLoader());
            } catch (ClassCastException cce) {
                throw new ClassCastException(getActivity().toString() + " must implement " + VolleyProvider.class.getSimpleName());
            }
        } else {
            imageView.setVisibility(View.GONE);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Progress is hidden at the end of each page load and shown again when the
                    // next one starts.
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (MailTo.isMailTo(url)) {
                        MailTo mailToData = MailTo.parse(url);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        if (mailToData.getTo() != null) {
                            // EXTRA_EMAIL and EXTRA_CC take string arrays, hence the
                            // single-element wrappers.
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailToData.getTo()});
                        }
                        intent.putExtra(Intent.EXTRA_TEXT, mailToData.getBody());
                        intent.putExtra(Intent.EXTRA_SUBJECT, mailToData.getSubject());
                        if (mailToData.getCc() != null) {
                            intent.putExtra(Intent.EXTRA_CC, new String[] {mailToData.getCc()});
                        }
                        intent.setType("message/rfc822");
                        try {
                            // With no mail app installed the tap is silently ignored.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        return true;
                    } else if (url.startsWith("tel:")) {
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call.
                        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            startActivity(dial);
                        } catch (ActivityNotFoundException ex) {
                        }
                        return true;
                    }

                    // The type comes from the URL's file extension, e.g. ".../clip.mp4" gives
                    // "video/mp4" and opens the in-app player, while ".mp3" gives an audio type
                    // and goes to an external viewer.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                    if (mimeType != null) {
                        if (mimeType.startsWith("video/")) {
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } else if (mimeType.startsWith("audio/")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // normalizeMimeType lowercases the type and strips parameters before
                            // the intent is matched.
                            intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                            return true;
                        }
                    }

                    // Lowercasing with Locale.US matches "HTTP" and "https" alike under any
                    // default locale.
                    if (url.toLowerCase(Locale.US).startsWith("http")) {
                        if (registrationClient != null) {
                            url = registrationClient.processWebLink(url);
                        }

                        // The preroll closes first, and the link opens in WebLinkFragment with the
                        // same colors.
                        dismiss();
                        startActivity(FragmentContainerActivity.createIntent(
                                getActivity(),
                                WebLinkFragment.class.getName(),
                                WebLinkFragment.createArguments(url, backgroundColor, foregroundColor)));
                    }
                    return true;
                }
            });
            // The initial link gets the same registration processing as links tapped inside the
            // page.
            String link = args.getString("com.quavaren.wallaby.LINK");
            if (registrationClient != null) {
                link = registrationClient.processWebLink(link);
            }
            webView.loadUrl(link);
        }
        // The close button needs no handler of its own, because an AlertDialog button dismisses
        // the dialog, which runs onDismiss.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.preroll_dialog_close, (dialog, which) -> { /* Nothing */ })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        _backButtonIntercept.removeBackButtonInterceptor(this);
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }

    @Override
    public void onBackButtonIntercepted() {
        // A back press closes the dialog the same way the close button does.
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Closes the dialog, then reports the click only to a listener that supports it.
        dismiss();
        if (_listener instanceof PrerollDialogListener2) {
            ((PrerollDialogListener2) _listener).onImageClicked();
        }
    }
}
