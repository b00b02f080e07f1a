/*
 * Builds a screen that shows either the login buttons (e-mail, Facebook) or the member's e-mail
 * with a log-out button, plus a link button and an optional legal button. Texts, colors and the
 * starting login state are read from the TritonClient in onCreateView, so setTritonClient must be
 * called before the view is created. Without a client the screen stays logged out and uncolored,
 * and clicks do nothing. Later login changes arrive through onUserLoggedIn and onUserLoggedOut,
 * and clicks are routed by view id back to the client.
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
 * The registration feature's screen for Triton Loyalty: log in (e-mail or Facebook) or, once logged
 * in, the member's e-mail and a log out button. The clubhouse button opens the loyalty site.
 */
public class TritonLoyaltyFragment extends Fragment implements View.OnClickListener {

    private TextView _reasonText;
    private TextView _email;
    /**
     * Sized in onCreateView: three views, or four when the legal button is shown, so that button
     * hides together with the logged-in group.
     */
    private View[] _loggedInViews;
    private final View[] _loggedOutViews = new View[2];
    private TritonClient _tritonClient;
    private EventTrackerInterface _eventTracker;

    public void setTritonClient(TritonClient tritonClient) {
        _tritonClient = tritonClient;
    }

    /**
     * Before onCreateView, _email is null and the call is ignored; onCreateView reads the state
     * from the client instead.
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
        // The host must implement EventTrackerInterface, or this cast throws ClassCastException.
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);
        // Consume all touches so they don't reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Reports a click only when the finger lifts; returning true for every event keeps
                // the whole gesture here.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        String initialEmail = null;
        String siteName = null;
        String reasonText = null;
        String legalText = null;
        String legalLink = null;
        FeatureColors colors = null;
        // With no client every value stays null: the legal button and reason text are hidden and
        // the link text gets an empty site name.
        if (_tritonClient != null) {
            initialEmail = _tritonClient.getDisplayEmail();
            siteName = _tritonClient.getSiteName();
            Registration feature = _tritonClient.getFeature();
            colors = feature.getColors();
            reasonText = feature.getReasonText();
            legalText = feature.getLegalButtonText();
            legalLink = feature.getLegalButtonLink();
        }
        Button legalButton;
        // The legal button needs both a text and a link; the link is kept in the tag and read back
        // in onClick.
        if (TextUtils.isEmpty(legalText) || TextUtils.isEmpty(legalLink)) {
            legalButton = null;
            view.findViewById(R.id.tritonLoyaltyLegalButton).setVisibility(View.GONE);
        } else {
            legalButton = view.findViewById(R.id.tritonLoyaltyLegalButton);
            legalButton.setText(legalText);
            legalButton.setTag(legalLink);
        }
        Button linkButton = view.findViewById(R.id.tritonLoyaltyLinkButton);
        linkButton.setText(getString(R.string.triton_clubhouse_go_to_format, siteName != null ? siteName : ""));

        TextView title = view.findViewById(R.id.tritonLoyaltyTitle);
        _reasonText = view.findViewById(R.id.tritonLoyaltyReasonText);
        TextView loggedInTextView = view.findViewById(R.id.tritonLoyaltyLoggedInAs);
        _email = view.findViewById(R.id.tritonLoyaltyEmail);
        if (!TextUtils.isEmpty(initialEmail)) {
            _email.setText(initialEmail);
        }
        // With a legal button the array has 4 slots and index 3 holds it; without one, only
        // indexes 0 to 2 exist.
        _loggedInViews = new View[legalButton != null ? 4 : 3];
        _loggedInViews[0] = loggedInTextView;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = view.findViewById(R.id.tritonLoyaltyLogOutButton);
        if (legalButton != null) {
            _loggedInViews[3] = legalButton;
        }
        _loggedOutViews[0] = view.findViewById(R.id.tritonLoyaltyLoginEmailButton);
        _loggedOutViews[1] = view.findViewById(R.id.tritonLoyaltyLoginFacebookButton);

        // Only null hides the reason here; an empty text is set but then hidden by the length
        // check in showLoggedIn.
        if (reasonText == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reasonText);
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }
        applyColors(colors, title, _reasonText, loggedInTextView, _email);
        // The log-out and both login views are cast to Button, so the layout must declare them as
        // Buttons; this overload also attaches the click listener even when colors is null.
        applyColors(colors, this, linkButton, (Button) _loggedInViews[2],
                (Button) _loggedOutViews[0], (Button) _loggedOutViews[1]);
        if (legalButton != null) {
            applyColors(colors, this, legalButton);
        }

        // Sets the starting visibility; no client counts as logged out.
        showLoggedIn(_tritonClient != null && _tritonClient.isLoggedIn());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_tritonClient != null) {
            // Tells the client this instance is going away; skipped when no client was set.
            _tritonClient.onLoyaltyFragmentClosed(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a client, clicks are ignored and no event is logged.
        if (_tritonClient == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.tritonLoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _tritonClient.showEmailLogin();
        } else if (viewId == R.id.tritonLoyaltyLoginFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        } else if (viewId == R.id.tritonLoyaltyLogOutButton) {
            _tritonClient.logout();
        } else if (viewId == R.id.tritonLoyaltyLinkButton) {
            _tritonClient.showLoyaltySite();
        } else if (viewId == R.id.tritonLoyaltyLegalButton && v.getTag() instanceof String) {
            _tritonClient.showWebsite((String) v.getTag());
        }
    }

    /**
     * Needs the arrays filled by onCreateView; the public callers ensure this by checking _email
     * first.
     */
    private void showLoggedIn(boolean loggedIn) {
        for (View view : _loggedInViews) {
            view.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        for (View view : _loggedOutViews) {
            view.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        }
        // The reason shows only while logged out and only if it has text, e.g. an empty reason
        // stays hidden after logout.
        _reasonText.setVisibility(!loggedIn && _reasonText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors == null) {
            return;
        }
        int foreground = colors.getForeground();
        // The hint color is derived from the foreground, so both change together.
        int hint = FeatureColors.createHintColor(foreground);
        for (TextView view : views) {
            view.setTextColor(foreground);
            view.setHintTextColor(hint);
        }
    }

    private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        // Each button gets the listener whether or not colors exist; only its styling depends on
        // colors.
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
