/*
 * Runs a sign-in and sign-up flow inside one ViewFlipper whose four pages (welcome, email login,
 * email sign-up, Facebook sign-up) are addressed by the START_* constants. A factory method stores
 * the starting page in the arguments, onAttach reads it back and takes the event tracker from the
 * host, and onCreateView binds the fields, hides or fills the reason text, styles the views and
 * wires the click listeners. onClick dispatches on view id: it flips pages, forwards actions to
 * the TritonClient, or runs a validator that shows an alert or hands the collected values to the
 * client. setTritonClient must be called before onCreateView for the site name, colors and reason
 * text to appear, and showFacebookSignup only after onCreateView, because it writes to bound
 * views.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.DatePickerFragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TritonLoginFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = TritonLoginFragment.class.getSimpleName();
    /**
     * Taken from the hosting context in onAttach, so the host must implement EventTrackerInterface
     * or the cast throws ClassCastException.
     */
    private EventTrackerInterface _eventTracker;
    private TritonClient _tritonClient;
    /**
     * Root of the inflated layout; its child indexes are the START_* values, so the layout's page
     * order must match them.
     */
    private ViewFlipper _view;
    private EditText _loginEmail;
    private EditText _loginPassword;
    private EditText _emailEmail;
    private EditText _emailPassword;
    private EditText _emailConfirmPassword;
    private EditText _emailZipcode;
    private EditText _facebookZipcode;
    private Button _emailMaleButton;
    private Button _emailFemaleButton;
    private Button _facebookMaleButton;
    private Button _facebookFemaleButton;
    private Button _emailSetBirthdayButton;
    private Button _facebookSetBirthdayButton;
    private CheckBox _emailReceiveNewsBox;
    private CheckBox _facebookReceiveNewsBox;
    /**
     * Set only by showFacebookSignup and passed unchanged to createFacebookMember; neither is
     * shown in any field.
     */
    private String _facebookId;
    private String _facebookEmail;


    /**
     * The birthday buttons double as storage: a label such as "DOB: 1990-03-09" is both what the
     * user sees and the value read back on submit, and groups 1 to 3 are year, month and day. Any
     * label that does not match counts as no birthday chosen.
     */
    private static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
    /**
     * Every id here must be a Button: applyColors sets this fragment as their click listener in
     * both of its branches and casts them when colors exist. A button left out of this list gets
     * no click handling.
     */
    private static final int[] BUTTONS = {
        R.id.tritonWelcomeLogInEmailButton,
        R.id.tritonWelcomeLogInFacebookButton,
        R.id.tritonWelcomeRemindButton,
        R.id.tritonWelcomeSkipButton,
        R.id.tritonLoginLoginButton,
        R.id.tritonLoginSignUpButton,
        R.id.tritonSignupEmailSetBirthdayButton,
        R.id.tritonSignupEmailSubmitButton,
        R.id.tritonSignupFacebookSetBirthdayButton,
        R.id.tritonSignupFacebookSubmitButton,
        R.id.tritonSignupFacebookCancelButton
    };
    private static final int[] TEXT_VIEWS = {
        R.id.tritonWelcomeOr,
        R.id.tritonLoginTitle,
        R.id.tritonLoginOr,
        R.id.tritonSignupEmailTitle,
        R.id.tritonSignupEmailIAm,
        R.id.tritonSignupFacebookTitle,
        R.id.tritonSignupFacebookInstructions,
        R.id.tritonSignupFacebookIAm
    };
    /**
     * Divider images, tinted with the foreground color by MULTIPLY so the drawable keeps its
     * shading.
     */
    private static final int[] IMAGE_VIEWS = {
        R.id.tritonWelcomeLine1,
        R.id.tritonWelcomeLine2,
        R.id.tritonLoginLine1,
        R.id.tritonLoginLine2,
        R.id.tritonSignupEmailLine,
        R.id.tritonSignupFacebookLine
    };
    private static final String KEY_START_WITH = "com.quavaren.registration.START_WITH";
    /**
     * These values are both the start-page argument and ViewFlipper child indexes.
     * START_EMAIL_REGISTRATION has no factory method and is reached only from the login page's
     * sign-up button.
     */
    private static final int START_OVER = 0;
    private static final int START_LOGIN = 1;
    private static final int START_EMAIL_REGISTRATION = 2;
    private static final int START_FACEBOOK_REGISTRATION = 3;
    /**
     * Read in onAttach; it decides whether back and cancel return to the welcome page or leave the
     * fragment.
     */
    private int _initialFlip;

    public static TritonLoginFragment newWelcomeInstance() {
        return newInstance(START_OVER);
    }

    public static TritonLoginFragment newLoginInstance() {
        return newInstance(START_LOGIN);
    }

    public static TritonLoginFragment newFacebookRegistrationInstance() {
        return newInstance(START_FACEBOOK_REGISTRATION);
    }

    /**
     * The start page goes into the arguments Bundle, so it is read again in onAttach when the
     * framework recreates the fragment.
     */
    private static TritonLoginFragment newInstance(int initialFlip) {
        TritonLoginFragment fragment = new TritonLoginFragment();
        Bundle args = new Bundle(1);
        args.putInt(KEY_START_WITH, initialFlip);
        fragment.setArguments(args);
        return fragment;
    }

    public void setTritonClient(TritonClient tritonClient) {
        _tritonClient = tritonClient;
    }

    /**
     * Fills the Facebook page from profile values and flips to it. Any gender other than "M",
     * including null, selects female. An empty zipcode or dob leaves the field as it was. dob must
     * already be in yyyy-MM-dd form: "1990-03-09" becomes "DOB: 1990-03-09", which matches
     * BIRTHDAY_PATTERN, while any other form fails the birthday check on submit.
     */
    @SuppressLint("SetTextI18n")
    public void showFacebookSignup(String id, String email, String gender, String zipcode, String dob) {
        _facebookId = id;
        _facebookEmail = email;
        if ("M".equals(gender)) {
            _facebookMaleButton.setSelected(true);
            _facebookFemaleButton.setSelected(false);
        } else {
            _facebookMaleButton.setSelected(false);
            _facebookFemaleButton.setSelected(true);
        }
        if (!TextUtils.isEmpty(zipcode)) {
            _facebookZipcode.setText(zipcode);
        }
        if (!TextUtils.isEmpty(dob)) {
            _facebookSetBirthdayButton.setText("DOB: " + dob);
        }
        _view.setDisplayedChild(START_FACEBOOK_REGISTRATION);
    }

    /**
     * Returns true when back was handled by flipping pages, and false to let the host handle it.
     * Login goes back to welcome unless the fragment started on login. Email sign-up always goes
     * back to login. Facebook sign-up goes back to welcome unless it was the start page. Welcome
     * always returns false.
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
            case START_FACEBOOK_REGISTRATION:
                if (_initialFlip == START_FACEBOOK_REGISTRATION) {
                    return false;
                }
                _view.setDisplayedChild(START_OVER);
                return true;
            default:
                return false;
        }
    }

    public boolean isWelcomeInstance() {
        return _initialFlip == START_OVER;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _eventTracker = (EventTrackerInterface) context;
        // The factory methods always set this key; START_OVER is the fallback when it is missing.
        _initialFlip = getArguments().getInt(KEY_START_WITH, START_OVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_triton_login, container, false);
        // onTouch returns true, so touches that reach the flipper itself are consumed there.
        // Calling performClick on ACTION_UP keeps the touch-then-click contract that Android lint
        // and accessibility services expect.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Shows the start page before any field lookup; the lookups use findViewById, which
        // searches every page, not only the one displayed.
        _view.setDisplayedChild(_initialFlip);

        // With no client or an empty name, the title keeps its layout text and the news checkboxes
        // format with an empty string.
        String siteName = _tritonClient != null
                ? _tritonClient.getSiteName()
                : null;
        TextView welcomeTitle = (TextView) _view.findViewById(R.id.tritonWelcomeTitle);
        final TextView reasonText = (TextView) _view.findViewById(R.id.tritonWelcomeReasonText);
        if (!TextUtils.isEmpty(siteName)) {
            welcomeTitle.setText(getString(R.string.triton_welcome_format, siteName));
        }

        _loginEmail = (EditText) _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = (EditText) _view.findViewById(R.id.tritonLoginPassword);
        TextView forgotPassword = (TextView) _view.findViewById(R.id.tritonLoginForgotPassword);
        forgotPassword.setOnClickListener(this);

        _emailEmail = (EditText) _view.findViewById(R.id.tritonSignupEmailEmail);
        _emailPassword = (EditText) _view.findViewById(R.id.tritonSignupEmailPassword);
        _emailConfirmPassword = (EditText) _view.findViewById(R.id.tritonSignupEmailConfirmPassword);
        _emailZipcode = (EditText) _view.findViewById(R.id.tritonSignupEmailZipCode);
        _emailFemaleButton = (Button) _view.findViewById(R.id.tritonSignupEmailFemale);
        // Female is preselected on both sign-up pages. The two buttons act as a radio pair, and
        // submit sends only the female button's selected state as a boolean.
        _emailFemaleButton.setSelected(true);
        _emailMaleButton = (Button) _view.findViewById(R.id.tritonSignupEmailMale);
        // Selects the clicked button and clears the other; any view other than the female button
        // is treated as the male one.
        View.OnClickListener genderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _emailFemaleButton) {
                    _emailMaleButton.setSelected(false);
                } else {
                    _emailFemaleButton.setSelected(false);
                }
            }
        };
        _emailFemaleButton.setOnClickListener(genderListener);
        _emailMaleButton.setOnClickListener(genderListener);
        _emailReceiveNewsBox = (CheckBox) _view.findViewById(R.id.tritonSignupEmailReceiveNews);
        _emailReceiveNewsBox.setText(getString(R.string.triton_signup_receive_news_format, siteName != null ? siteName : ""));
        _emailSetBirthdayButton = (Button) _view.findViewById(R.id.tritonSignupEmailSetBirthdayButton);

        _facebookZipcode = (EditText) _view.findViewById(R.id.tritonSignupFacebookZipCode);
        _facebookFemaleButton = (Button) _view.findViewById(R.id.tritonSignupFacebookFemale);
        _facebookFemaleButton.setSelected(true);
        _facebookMaleButton = (Button) _view.findViewById(R.id.tritonSignupFacebookMale);
        View.OnClickListener facebookGenderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _facebookFemaleButton) {
                    _facebookMaleButton.setSelected(false);
                } else {
                    _facebookFemaleButton.setSelected(false);
                }
            }
        };
        _facebookFemaleButton.setOnClickListener(facebookGenderListener);
        _facebookMaleButton.setOnClickListener(facebookGenderListener);
        _facebookReceiveNewsBox = (CheckBox) _view.findViewById(R.id.tritonSignupFacebookReceiveNews);
        _facebookReceiveNewsBox.setText(getString(R.string.triton_signup_receive_news_format, siteName != null ? siteName : ""));
        _facebookSetBirthdayButton = (Button) _view.findViewById(R.id.tritonSignupFacebookSetBirthdayButton);

        Registration feature = null;
        FeatureColors colors = null;
        String reason = null;

        // When a client is set, getFeature is used without a null check, so it must return a
        // Registration.
        if (_tritonClient != null) {
            feature = _tritonClient.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();
        }

        // Only null hides the reason view; an empty string still leaves it visible with blank
        // text.
        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        // This call must run even when colors is null, because its null branch is the only place
        // the BUTTONS get their click listener.
        applyColors(colors);
        applyColors(colors,
                welcomeTitle,
                reasonText,
                _loginEmail,
                _loginPassword,
                forgotPassword,
                _emailEmail,
                _emailPassword,
                _emailConfirmPassword,
                _emailZipcode,
                _emailReceiveNewsBox,
                _facebookZipcode,
                _facebookReceiveNewsBox
        );
        // The gender buttons get the button palette instead of the foreground color, so selection
        // reads as a filled button.
        applyInverseColors(colors,
                _emailFemaleButton,
                _emailMaleButton,
                _facebookFemaleButton,
                _facebookMaleButton
        );

        return _view;
    }

    /**
     * Most actions first hide the keyboard using _loginEmail's window token.
     * hideSoftInputFromWindow needs only a token, and every page shares this fragment's window.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tritonWelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(START_LOGIN);
        } else if (id == R.id.tritonWelcomeLogInFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        } else if (id == R.id.tritonWelcomeRemindButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _tritonClient.remindLater();
        } else if (id == R.id.tritonWelcomeSkipButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _tritonClient.skipLogin();
        } else if (id == R.id.tritonLoginLoginButton) {
            setImeVisibility(false, _loginEmail);
            doLogIn();
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, _loginEmail);
            // The client receives the login email field itself rather than its text.
            _tritonClient.showRecoverPassword(_loginEmail);
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, _loginEmail);
            _view.setDisplayedChild(START_EMAIL_REGISTRATION);
        } else if (id == R.id.tritonSignupEmailSetBirthdayButton) {
            doSetBirthday(_emailSetBirthdayButton);
        } else if (id == R.id.tritonSignupEmailSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doEmailSubmit();
        } else if (id == R.id.tritonSignupFacebookSetBirthdayButton) {
            doSetBirthday(_facebookSetBirthdayButton);
        } else if (id == R.id.tritonSignupFacebookSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doFacebookSubmit();
        } else if (id == R.id.tritonSignupFacebookCancelButton) {
            setImeVisibility(false, _loginEmail);
            // Cancel returns to welcome only when the fragment started there; otherwise the client
            // is asked to close the login screen.
            if (_initialFlip == START_OVER) {
                _view.setDisplayedChild(START_OVER);
            } else {
                _tritonClient.closeLogin();
            }
        }
    }

    /**
     * Opens a date picker seeded from the button's current label, or today when the label has no
     * date. Calendar months are zero-based and labels one-based: "DOB: 1990-03-09" seeds 1990, 2,
     * 9, and picking that date writes month 2 + 1 back as "03".
     */
    private void doSetBirthday(final Button button) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Matcher bdayMatcher = BIRTHDAY_PATTERN.matcher(button.getText().toString());
        if (bdayMatcher.matches()) {
            try {
                year = Integer.parseInt(bdayMatcher.group(1));
                month = Integer.parseInt(bdayMatcher.group(2)) - 1;
                day = Integer.parseInt(bdayMatcher.group(3));
            } catch (NumberFormatException e) {
                Log.w(TAG, "NumberFormatException parsing DOB: " + e.getMessage(), e);
            }
        }
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(0, year, month, day);
        datePickerFragment.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // Locale.US keeps the digits ASCII, so the label matches BIRTHDAY_PATTERN again on
                // submit whatever the device locale is.
                button.setText(String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day));
            }
        });
        // Uses the child fragment manager, so the picker is tied to this fragment's lifecycle.
        datePickerFragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * The first failing check wins and names a string resource for the alert; 0 means no error.
     * The email must match Patterns.EMAIL_ADDRESS and the password only needs to be non-empty. The
     * client is called only after both checks pass.
     */
    private void doLogIn() {
        int error = 0;
        String email = _loginEmail.getText().toString();
        String password = _loginPassword.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            error = R.string.triton_login_no_password;
        }
        if (error != 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(error, false);
            alert.show(getChildFragmentManager(), "alert");
        } else {
            _tritonClient.verifyMemberCredentials(email, password);
        }
    }

    /**
     * Checks run in order: email format, non-empty password, confirmation equal to the password, a
     * five-digit zipcode ("02139" passes, while "2139" and "02139-1234" fail), and then a birthday
     * label. On success dob drops the "DOB: " prefix, so "DOB: 1990-03-09" is sent as
     * "1990-03-09".
     */
    private void doEmailSubmit() {
        int error = 0;
        String email = _emailEmail.getText().toString();
        String password = _emailPassword.getText().toString();
        String confirm = _emailConfirmPassword.getText().toString();
        String zipcode = _emailZipcode.getText().toString();
        String dob = _emailSetBirthdayButton.getText().toString();
        Matcher matcher = BIRTHDAY_PATTERN.matcher(dob);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            error = R.string.triton_login_no_password;
        } else if (!password.equals(confirm)) {
            error = R.string.triton_signup_passwords_not_equal;
        } else if (!Pattern.matches("^\\d{5}$", zipcode)) {
            error = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            error = R.string.triton_signup_no_birthday;
        } else {
            dob = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        }
        if (error != 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(error, false);
            alert.show(getChildFragmentManager(), "alert");
        } else {
            _tritonClient.createMember(
                    email,
                    password,
                    _emailFemaleButton.isSelected(),
                    zipcode,
                    _emailReceiveNewsBox.isChecked(),
                    dob
            );
        }
    }

    /**
     * Only the zipcode and birthday are checked here. The Facebook id and email come from
     * showFacebookSignup and are passed as stored, so they are null if that method never ran.
     */
    private void doFacebookSubmit() {
        int error = 0;
        String zipcode = _facebookZipcode.getText().toString();
        String dob = _facebookSetBirthdayButton.getText().toString();
        Matcher matcher = BIRTHDAY_PATTERN.matcher(dob);
        if (!Pattern.matches("^\\d{5}$", zipcode)) {
            error = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            error = R.string.triton_signup_no_birthday;
        } else {
            dob = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        }
        if (error != 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(error, false);
            alert.show(getChildFragmentManager(), "alert");
        } else {
            _tritonClient.createFacebookMember(
                    _facebookId,
                    _facebookEmail,
                    _facebookFemaleButton.isSelected(),
                    zipcode,
                    _facebookReceiveNewsBox.isChecked(),
                    dob
            );
        }
    }

    /**
     * Needs the fragment to be attached, because it calls getActivity; a null InputMethodManager
     * is skipped silently. Every caller here passes visible as false.
     */
    private void setImeVisibility(boolean visible, View forView) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (visible) {
                imm.showSoftInput(forView, 0);
            } else {
                imm.hideSoftInputFromWindow(forView.getWindowToken(), 0);
            }
        }
    }

    /**
     * With null colors this only wires the click listeners. Otherwise it also sets the page
     * background, the button text and backgrounds, the foreground color on TEXT_VIEWS and the tint
     * on IMAGE_VIEWS.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            // no colors to apply, only wire up the click listeners
            for (int buttonId : BUTTONS) {
                _view.findViewById(buttonId).setOnClickListener(this);
            }
            return;
        }

        _view.setBackgroundColor(colors.getBackground());
        ColorStateList buttonText = colors.getButtonText();
        for (int id : BUTTONS) {
            Button button = (Button) _view.findViewById(id);
            button.setTextColor(buttonText);
            // getButtonBackgroundDrawable is called once per button, so each call's result becomes
            // that button's background.
            setBackground(button, colors.getButtonBackgroundDrawable());
            button.setOnClickListener(this);
        }
        int textColor = colors.getForeground();
        for (int id : TEXT_VIEWS) {
            ((TextView) _view.findViewById(id)).setTextColor(textColor);
        }
        for (int id : IMAGE_VIEWS) {
            ((ImageView) _view.findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * The hint color is derived from the foreground color, so hints and typed text share one hue;
     * null colors leave the views untouched.
     */
    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors == null) {
            return;
        }
        int textColor = colors.getForeground();
        int hintColor = FeatureColors.createHintColor(textColor);
        for (TextView view : views) {
            view.setTextColor(textColor);
            view.setHintTextColor(hintColor);
        }
    }

    /**
     * Builds a selector in which a selected or pressed button shows the button text color and any
     * other button shows the normal tint color. ColorStateList returns the first state set that
     * matches, so the empty set, which matches every state, must stay last.
     */
    private static void applyInverseColors(FeatureColors colors, Button... views) {
        if (colors == null) {
            return;
        }
        int textColor = colors.getButtonText().getDefaultColor();
        int tintColor = colors.getButtonNormal();

        int[][] states = {
            {android.R.attr.state_selected},
            {android.R.attr.state_pressed},
            {}
        };
        int[] colorStates = {
            textColor,
            textColor,
            tintColor
        };
        ColorStateList selected = new ColorStateList(states, colorStates);

        for (Button view : views) {
            view.setTextColor(selected);
            // The background tint applies in every state; only the text color changes with
            // selection.
            view.getBackground().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    private static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
