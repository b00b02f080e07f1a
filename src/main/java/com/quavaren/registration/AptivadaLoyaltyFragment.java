/*
 * The registration feature's account panel for Aptivada. While the user is logged out it shows the
 * reason text and a log-in-by-e-mail button; while logged in it shows a "logged in as" label, the
 * e-mail, a log-out button and, when the feature defines one, a legal button. onCreateView builds
 * the two groups of views and picks one from the client's isLoggedIn. The client later switches
 * between them through onUserLoggedIn and onUserLoggedOut, and onDestroy tells it the fragment is
 * gone. Clicks go to the client and are ignored while none is set.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

/**
 * The registration feature's screen for Aptivada: log in by e-mail or, once logged in, the user's
 * e-mail and a log out button.
 */
public class AptivadaLoyaltyFragment extends Fragment implements View.OnClickListener {

    private TextView _reasonText;
    private TextView _email;
    /**
     * Views shown only while logged in: three, or four when the legal button exists.
     */
    private View[] _loggedInViews;
    /**
     * Views shown only while logged out. The only one is the log-in-by-e-mail button.
     */
    private final View[] _loggedOutViews = new View[1];
    private AptivadaClient _aptivadaClient;
    private EventTrackerInterface _eventTracker;

    public void setAptivadaClient(AptivadaClient aptivadaClient) {
        _aptivadaClient = aptivadaClient;
    }

    /**
     * Does nothing before onCreateView has run, because _email is still null. A view created later
     * reads the login state from the client instead.
     */
    public void onUserLoggedIn(String email) {
        if (_email != null) {
            _email.setText(email);
            showLoggedIn(true);
        }
    }

    public void onUserLoggedOut() {
        if (_email != null) {
            showLoggedIn(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aptivada_loyalty, container, false);
        // Consume all touches so they don't reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // These stay null without a client, so the legal button is hidden, the reason text is
        // hidden and the layout colors stay.
        String initialEmail = null;
        String reasonText = null;
        String legalText = null;
        String legalLink = null;
        FeatureColors colors = null;
        if (_aptivadaClient != null) {
            initialEmail = _aptivadaClient.getEmail();
            Registration feature = _aptivadaClient.getFeature();
            colors = feature.getColors();
            reasonText = feature.getReasonText();
            legalText = feature.getLegalButtonText();
            legalLink = feature.getLegalButtonLink();
        }
        Button legalButton;
        // The legal button is shown only when both its text and its link are non-empty. The link
        // is stored as the button's tag for onClick to open.
        if (TextUtils.isEmpty(legalText) || TextUtils.isEmpty(legalLink)) {
            legalButton = null;
            view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
        } else {
            legalButton = view.findViewById(R.id.auth0LoyaltyLegalButton);
            legalButton.setText(legalText);
            legalButton.setTag(legalLink);
        }
        TextView title = view.findViewById(R.id.auth0LoyaltyTitle);
        _reasonText = view.findViewById(R.id.auth0LoyaltyReasonText);
        TextView loggedInTextView = view.findViewById(R.id.auth0LoyaltyLoggedInAs);
        _email = view.findViewById(R.id.auth0LoyaltyEmail);
        if (!TextUtils.isEmpty(initialEmail)) {
            _email.setText(initialEmail);
        }
        // The array is sized to the views that exist, so showLoggedIn never makes a hidden legal
        // button visible.
        _loggedInViews = new View[legalButton != null ? 4 : 3];
        _loggedInViews[0] = loggedInTextView;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = view.findViewById(R.id.auth0LoyaltyLogOutButton);
        if (legalButton != null) {
            _loggedInViews[3] = legalButton;
        }
        _loggedOutViews[0] = view.findViewById(R.id.auth0LoyaltyLoginEmailButton);

        // Hiding here only covers the first pass. showLoggedIn recomputes the reason's visibility
        // from its text length each time.
        if (reasonText == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reasonText);
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }
        applyColors(colors, title, _reasonText, loggedInTextView, _email);
        // This overload also sets the click listener, so both buttons work even when colors is
        // null.
        applyColors(colors, this, (Button) _loggedInViews[2], (Button) _loggedOutViews[0]);
        if (legalButton != null) {
            applyColors(colors, this, legalButton);
        }

        showLoggedIn(_aptivadaClient != null && _aptivadaClient.isLoggedIn());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the client drop its reference, but only if this is still the fragment it tracks.
        if (_aptivadaClient != null) {
            _aptivadaClient.onLoyaltyFragmentClosed(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (_aptivadaClient == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.auth0LoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _aptivadaClient.showEmailLogin();
        } else if (viewId == R.id.auth0LoyaltyLogOutButton) {
            _aptivadaClient.logout();
        } else if (viewId == R.id.auth0LoyaltyLegalButton && v.getTag() instanceof String) {
            _aptivadaClient.showWebsite((String) v.getTag());
        }
    }

    /**
     * The two groups swap visibility. The reason text shows only while logged out and non-empty;
     * for example, a null reason leaves the text empty, so it stays gone.
     */
    private void showLoggedIn(boolean loggedIn) {
        for (View view : _loggedInViews) {
            view.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        for (View view : _loggedOutViews) {
            view.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        }
        _reasonText.setVisibility(!loggedIn && _reasonText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors == null) {
            return;
        }
        int foreground = colors.getForeground();
        int hint = FeatureColors.createHintColor(foreground);
        for (TextView view : views) {
            view.setTextColor(foreground);
            view.setHintTextColor(hint);
        }
    }

    /**
     * Every button gets the listener. The text color and background change only when colors is
     * non-null.
     */
    private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        for (Button button : buttons) {
            if (colors != null) {
                ColorStateList textColor = colors.getButtonText();
                button.setTextColor(textColor);
                button.setBackground(colors.getButtonBackgroundDrawable());
            }
            button.setOnClickListener(listener);
        }
    }
}
