/*
 * Builds and drives a loyalty panel that shows either login buttons or the signed-in email with a
 * log-out button, depending on the GigyaClient's state. setGigyaClient must be called before
 * onCreateView, because the view reads the display email, feature texts and colors from that
 * client once, at creation; with no client the panel shows its logged-out form with layout
 * defaults. onCreateView fills the two view arrays that showLoggedIn toggles, so onUserLoggedIn
 * and onUserLoggedOut work only after the view exists. Button clicks go through onClick to the
 * client, and the host context must implement EventTrackerInterface so those clicks can be logged.
 */
package com.quavaren.registration;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

public class GigyaLoyaltyFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept as a field so showLoggedIn can hide it and check whether it holds any text.
     */
    private TextView _reasonText;
    private TextView _email;
    /**
     * Views shown only while logged in: label, email, log-out button and, when configured, the
     * legal button; its length is 3 or 4 and is set in onCreateView.
     */
    private View[] _loggedInViews;
    /**
     * The four login buttons, shown only while logged out; the fixed size matches the four slots
     * filled in onCreateView.
     */
    private View[] _loggedOutViews = new View[4];
    private GigyaClient _gigyaClient;
    private EventTrackerInterface _eventTracker;

    /**
     * Must be called before the view is created, since onCreateView reads everything from this
     * client once and onClick ignores clicks while it is null.
     */
    public void setGigyaClient(GigyaClient gigyaClient) {
        _gigyaClient = gigyaClient;
    }

    /**
     * Callable only after onCreateView, since it writes into _email and the view arrays, which are
     * null before that.
     */
    public void onUserLoggedIn(String email) {
        _email.setText(email);
        showLoggedIn(true);
    }

    public void onUserLoggedOut() {
        showLoggedIn(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host context implements
        // EventTrackerInterface; onClick relies on this tracker.
        _eventTracker = (EventTrackerInterface)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gigya_loyalty, container, false);
        // Consume all touches so they don't reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Forwarding ACTION_UP to performClick keeps click handling and accessibility
                // working on a view whose touches are all consumed.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        String initialEmail = null;
        Registration feature = null;
        String reasonText = null;
        String legalText = null;
        String legalLink = null;
        FeatureColors colors = null;
        // Without a client every value stays null, so the legal button and reason text are hidden
        // and no colors are applied.
        if (_gigyaClient != null) {
            initialEmail = _gigyaClient.getDisplayEmail();
            feature = _gigyaClient.getFeature();
            colors = feature.getColors();
            reasonText = feature.getReasonText();
            legalText = feature.getLegalButtonText();
            legalLink = feature.getLegalButtonLink();
        }
        Button legalButton;
        // The legal button is kept only when both its label and its link are non-empty; the link
        // rides in the tag and is read back in onClick.
        if (TextUtils.isEmpty(legalText) || TextUtils.isEmpty(legalLink)) {
            legalButton = null;
            view.findViewById(R.id.gigyaLoyaltyLegalButton).setVisibility(View.GONE);
        } else {
            legalButton = (Button) view.findViewById(R.id.gigyaLoyaltyLegalButton);
            legalButton.setText(legalText);
            legalButton.setTag(legalLink);
        }
        TextView title = (TextView)view.findViewById(R.id.gigyaLoyaltyTitle);
        _reasonText = (TextView)view.findViewById(R.id.gigyaLoyaltyReasonText);
        TextView loggedInTextView = (TextView)view.findViewById(R.id.gigyaLoyaltyLoggedInAs);
        _email = (EditText)view.findViewById(R.id.gigyaLoyaltyEmail);
        if (!TextUtils.isEmpty(initialEmail)) {
            _email.setText(initialEmail);
        }
        // The array holds the legal button only if it survived the check above, so showLoggedIn
        // cannot make a hidden legal button visible again.
        if (legalButton != null) {
            _loggedInViews = new View[4];
        } else {
            _loggedInViews = new View[3];
        }
        _loggedInViews[0] = loggedInTextView;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = view.findViewById(R.id.gigyaLoyaltyLogOutButton);
        if (legalButton != null) {
            _loggedInViews[3] = legalButton;
        }
        _loggedOutViews[0] = view.findViewById(R.id.gigyaLoyaltyLoginEmailButton);
        _loggedOutViews[1] = view.findViewById(R.id.gigyaLoyaltyLoginFacebookButton);
        _loggedOutViews[2] = view.findViewById(R.id.gigyaLoyaltyLoginTwitterButton);
        _loggedOutViews[3] = view.findViewById(R.id.gigyaLoyaltyLoginGoogleButton);

        // A null reason leaves the text empty, so the length check in showLoggedIn keeps it hidden
        // in both states.
        if (reasonText == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reasonText);
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }
        applyColors(colors, title, _reasonText, loggedInTextView, _email);
        // The button overload also sets this fragment as each button's click listener, so this
        // call is what wires onClick, even when colors is null.
        if (legalButton != null) {
            applyColors(colors, this, legalButton, (Button) _loggedInViews[2],
                    (Button) _loggedOutViews[0], (Button) _loggedOutViews[1],
                    (Button) _loggedOutViews[2], (Button) _loggedOutViews[3]);
        } else {
            applyColors(colors, this, (Button) _loggedInViews[2],
                    (Button) _loggedOutViews[0], (Button) _loggedOutViews[1],
                    (Button) _loggedOutViews[2], (Button) _loggedOutViews[3]);
        }

        // The initial state comes from the client; with no client the login buttons are shown.
        showLoggedIn(_gigyaClient != null && _gigyaClient.isLoggedIn());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_gigyaClient != null) {
            _gigyaClient.onLoyaltyFragmentClosed(this);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with this request code go to the client; all others are ignored here.
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored while no client is set, including the log-out and legal buttons.
        if (_gigyaClient == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.gigyaLoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _gigyaClient.showEmailLogin();
        } else if (viewId == R.id.gigyaLoyaltyLoginFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            // Each social button logs its own event type and passes its own integer to
            // startSocialLogin.
            _gigyaClient.startSocialLogin(1);
        } else if (viewId == R.id.gigyaLoyaltyLoginTwitterButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);
        } else if (viewId == R.id.gigyaLoyaltyLoginGoogleButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);
        } else if (viewId == R.id.gigyaLoyaltyLogOutButton) {
            _gigyaClient.logout();
        } else if (viewId == R.id.gigyaLoyaltyLegalButton && v.getTag() instanceof String)  {
            _gigyaClient.showWebsite((String)v.getTag());
        }
    }

    /**
     * Swaps visibility between the two arrays; the reason text is shown only when logged out, and
     * only if it has text.
     */
    private void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View view : _loggedInViews) {
                view.setVisibility(View.VISIBLE);
            }
            for (View view : _loggedOutViews) {
                view.setVisibility(View.GONE);
            }
            _reasonText.setVisibility(View.GONE);
        } else {
            for (View view : _loggedInViews) {
                view.setVisibility(View.GONE);
            }
            for (View view : _loggedOutViews) {
                view.setVisibility(View.VISIBLE);
            }
            if (_reasonText.length() > 0) {
                _reasonText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Text views get the feature's foreground color, with the hint color derived from it by
     * FeatureColors.createHintColor; null colors leaves the layout colors untouched.
     */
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
     * The listener is set in both branches so buttons stay clickable when no colors exist; with
     * colors each button also gets the button text colors and a background from
     * getButtonBackgroundDrawable, fetched once per button.
     */
    private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
        } else {
            ColorStateList textColor = colors.getButtonText();
            for (Button button : buttons) {
                button.setTextColor(textColor);
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(listener);
            }
        }
    }

    /**
     * View.setBackground exists from API 16, and the annotation marks this helper as needing that
     * level.
     */
    @TargetApi(16)
    private static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
