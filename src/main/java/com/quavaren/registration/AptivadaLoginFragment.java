/*
 * Login screen of the Aptivada registration, built on a ViewFlipper whose children are the welcome
 * page, the e-mail login form and the e-mail sign-up form. The factory methods store which child
 * to show first; onAttach reads it into _initialFlip, and onCreateView inflates the layout, looks
 * up the fields and applies the feature's colors and reason text. Clicks flip between the pages or
 * go to the AptivadaClient given through setAptivadaClient, which must be set before any click
 * that reaches it. Form input is checked here, and only input that passes goes to the client.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;

import java.util.regex.Pattern;

public class AptivadaLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which the factory methods store the page to start on.
     */
    private static final String KEY_START_WITH = "com.quavaren.registration.START_WITH";
    /**
     * These values double as ViewFlipper child indexes: setDisplayedChild and getDisplayedChild
     * use them directly, so the layout's children must be in the order welcome, login, e-mail
     * sign-up.
     */
    private static final int START_OVER = 0;
    private static final int START_LOGIN = 1;
    private static final int START_EMAIL_REGISTRATION = 2;

    // The sign-up form asks for a US zip code
    private static final String COUNTRY_CODE = "US";

    /**
     * Every button here gets this fragment as its click listener in applyColors, and the feature's
     * button colors when there are any. The forgot-password text is wired separately in
     * onCreateView.
     */
    private static final int[] BUTTONS = {
            R.id.auth0WelcomeLogInEmailButton,
            R.id.auth0WelcomeRemindButton,
            R.id.auth0WelcomeSkipButton,
            R.id.tritonLoginLoginButton,
            R.id.tritonLoginSignUpButton,
            R.id.tritonSignupEmailSubmitButton
    };

    /**
     * Labels that take the feature's foreground color, without the hint color the input fields
     * get.
     */
    private static final int[] TEXT_VIEWS = {
            R.id.auth0WelcomeOr,
            R.id.tritonLoginTitle,
            R.id.tritonLoginOr,
            R.id.tritonSignupEmailTitle
    };

    /**
     * Image views tinted with the foreground color by multiplying, so their own colors are kept
     * where the foreground is white.
     */
    private static final int[] IMAGE_VIEWS = {
            R.id.auth0WelcomeLine1,
            R.id.auth0WelcomeLine2,
            R.id.tritonLoginLine1,
            R.id.tritonLoginLine2,
            R.id.tritonSignupEmailLine
    };

    /**
     * Starts on the welcome page, so isWelcomeInstance later returns true.
     */
    public static AptivadaLoginFragment newWelcomeInstance() {
        return newInstance(START_OVER);
    }

    /**
     * Starts on the login form, so pressing back there is left to the caller instead of going to
     * the welcome page.
     */
    public static AptivadaLoginFragment newLoginInstance() {
        return newInstance(START_LOGIN);
    }

    /**
     * The start page is kept in the arguments, which survive recreation of the fragment, and
     * onAttach reads it back each time.
     */
    private static AptivadaLoginFragment newInstance(int startWith) {
        AptivadaLoginFragment fragment = new AptivadaLoginFragment();
        Bundle args = new Bundle(1);
        args.putInt(KEY_START_WITH, startWith);
        fragment.setArguments(args);
        return fragment;
    }

    private EventTrackerInterface _eventTracker;
    private AptivadaClient _aptivadaClient;

    /**
     * Root of the inflated layout. Both onBackPressed and the applyColors overload that wires the
     * buttons use it, so they are only valid after onCreateView.
     */
    private ViewFlipper _view;
    /**
     * Page shown first. It decides whether back on the login form goes to the welcome page or is
     * left to the caller.
     */
    private int _initialFlip;

    private EditText _loginEmail;
    private EditText _loginPassword;

    private EditText _emailEmail;
    private EditText _emailPassword;
    private EditText _emailConfirmPassword;
    private EditText _emailFirstName;
    private EditText _emailLastName;
    private EditText _emailZipcode;
    private CheckBox _emailReceiveNewsBox;

    public void setAptivadaClient(AptivadaClient aptivadaClient) {
        _aptivadaClient = aptivadaClient;
    }

    /**
     * Returns true when back was handled by flipping to another page. For example, a welcome
     * instance on the sign-up form goes back to login, then to welcome, then returns false. A
     * login instance returns false straight from the login form.
     */
    public boolean onBackPressed() {
        switch (_view.getDisplayedChild()) {
            case START_LOGIN:
                if (_initialFlip == START_LOGIN) {
                    return false;
                }
                _view.setDisplayedChild(START_OVER);
                return true;
            case START_EMAIL_REGISTRATION:
                _view.setDisplayedChild(START_LOGIN);
                return true;
            default:
                return false;
        }
    }

    public boolean isWelcomeInstance() {
        return _initialFlip == START_OVER;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement EventTrackerInterface, or this cast throws ClassCastException.
        _eventTracker = (EventTrackerInterface) context;
        // Falls back to the welcome page when the key is missing.
        _initialFlip = getArguments().getInt(KEY_START_WITH, START_OVER);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_aptivada_login, container, false);
        // Returning true consumes every touch on the flipper, so touches do not reach views
        // beneath the fragment. ACTION_UP still calls performClick, so the view keeps its click
        // behaviour for accessibility.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // The flipper starts on the requested page each time the view is created. A page the user
        // flipped to is not kept across recreation.
        _view.setDisplayedChild(_initialFlip);

        TextView welcomeTitle = _view.findViewById(R.id.auth0WelcomeTitle);
        TextView welcomeReason = _view.findViewById(R.id.auth0ReasonText);

        _loginEmail = _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = _view.findViewById(R.id.tritonLoginPassword);
        TextView forgotPassword = _view.findViewById(R.id.tritonLoginForgotPassword);
        forgotPassword.setOnClickListener(this);

        _emailEmail = _view.findViewById(R.id.tritonSignupEmailEmail);
        _emailPassword = _view.findViewById(R.id.tritonSignupEmailPassword);
        _emailConfirmPassword = _view.findViewById(R.id.tritonSignupEmailConfirmPassword);
        _emailFirstName = _view.findViewById(R.id.aptivadaSignupFirstName);
        _emailLastName = _view.findViewById(R.id.aptivadaSignupLastName);
        _emailZipcode = _view.findViewById(R.id.tritonSignupEmailZipCode);
        _emailReceiveNewsBox = _view.findViewById(R.id.tritonSignupEmailReceiveNews);
        // The opt-in label is a format string filled with the app's name.
        _emailReceiveNewsBox.setText(getString(R.string.triton_signup_receive_news_format, getString(R.string.app_name)));

        FeatureColors colors = null;
        String reasonText = null;
        // Without a client, colors and reason text stay null: the reason view is hidden and the
        // layout's own colors are kept.
        if (_aptivadaClient != null) {
            Registration feature = _aptivadaClient.getFeature();
            colors = feature.getColors();
            reasonText = feature.getReasonText();
        }

        if (reasonText == null) {
            welcomeReason.setVisibility(View.GONE);
        } else {
            welcomeReason.setText(reasonText);
        }

        // Must run even when colors is null, because this is where all BUTTONS get their click
        // listener.
        applyColors(colors);
        // Input fields and labels get the foreground text color and a hint color derived from it.
        applyColors(colors, welcomeTitle, welcomeReason, _loginEmail, _loginPassword, forgotPassword,
                _emailEmail, _emailPassword, _emailConfirmPassword, _emailFirstName, _emailLastName,
                _emailZipcode, _emailReceiveNewsBox);

        return _view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dispatches by view id. Branches that leave a form first hide the keyboard; the login
        // e-mail field only provides the window token, which is the same for every field on the
        // screen.
        if (id == R.id.auth0WelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(START_LOGIN);
        } else if (id == R.id.auth0WelcomeRemindButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _aptivadaClient.remindLater();
        } else if (id == R.id.auth0WelcomeSkipButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _aptivadaClient.skipLogin();
        } else if (id == R.id.tritonLoginLoginButton) {
            setImeVisibility(false, _loginEmail);
            doLogIn();
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, _loginEmail);
            _aptivadaClient.showRecoverPassword(_loginEmail);
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, _loginEmail);
            _view.setDisplayedChild(START_EMAIL_REGISTRATION);
        } else if (id == R.id.tritonSignupEmailSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doEmailSubmit();
        }
    }

    /**
     * Checks run in order and the first failure picks the alert. For example, a bad e-mail with an
     * empty password only reports the e-mail. A message of 0 means no error, because generated
     * resource ids are never 0.
     */
    private void doLogIn() {
        int message = 0;
        String email = _loginEmail.getText().toString();
        String password = _loginPassword.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            message = R.string.triton_login_no_password;
        }

        if (message != 0) {
            AlertDialogFragment.newInstance(message, false).show(getChildFragmentManager(), "alert");
        } else {
            _aptivadaClient.verifyMemberCredentials(email, password);
        }
    }

    /**
     * Order of checks: e-mail pattern, password present, confirmation equal, both names present,
     * zip code of exactly five digits. For example, "1234" and "12345-6789" both fail the zip
     * check.
     */
    private void doEmailSubmit() {
        int message = 0;
        String email = _emailEmail.getText().toString();
        String password = _emailPassword.getText().toString();
        String confirmPassword = _emailConfirmPassword.getText().toString();
        String firstName = _emailFirstName.getText().toString();
        String lastName = _emailLastName.getText().toString();
        String zipcode = _emailZipcode.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            message = R.string.triton_login_no_password;
        } else if (!password.equals(confirmPassword)) {
            message = R.string.triton_signup_passwords_not_equal;
        } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            message = R.string.aptivada_login_no_name;
        } else if (!Pattern.matches("^\\d{5}$", zipcode)) {
            message = R.string.triton_signup_invalid_zipcode;
        }

        if (message != 0) {
            AlertDialogFragment.newInstance(message, false).show(getChildFragmentManager(), "alert");
        } else {
            // The country is always COUNTRY_CODE, which matches the five-digit zip check above.
            _aptivadaClient.createMember(email, password, _emailReceiveNewsBox.isChecked(),
                    COUNTRY_CODE, zipcode, firstName, lastName);
        }
    }

    /**
     * Only called with visible false here. A null InputMethodManager is skipped silently.
     */
    private void setImeVisibility(boolean visible, View view) {
        InputMethodManager manager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            if (visible) {
                manager.showSoftInput(view, 0);
            } else {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Wires all BUTTONS as click listeners in both branches. Colors are only applied when the
     * feature has them: the background, the button text and background, the foreground on
     * TEXT_VIEWS and the tint on IMAGE_VIEWS.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            for (int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }
            return;
        }

        _view.setBackgroundColor(colors.getBackground());
        ColorStateList textColor = colors.getButtonText();
        for (int id : BUTTONS) {
            Button button = _view.findViewById(id);
            button.setTextColor(textColor);
            button.setBackground(colors.getButtonBackgroundDrawable());
            button.setOnClickListener(this);
        }
        int foreground = colors.getForeground();
        for (int id : TEXT_VIEWS) {
            ((TextView) _view.findViewById(id)).setTextColor(foreground);
        }
        for (int id : IMAGE_VIEWS) {
            ((ImageView) _view.findViewById(id)).setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Sets the foreground text color and a hint color derived from it through
     * FeatureColors.createHintColor. With null colors it leaves the views as the layout defines
     * them.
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
}
