/*
 * Drives a sign-in and registration UI held in one ViewFlipper: child 0 is the starting screen,
 * child 1 an email login, child 2 an email sign-up reached from login, and child 3 a social
 * sign-up completion form, with the first child chosen by a factory method and kept in the
 * arguments. Clicks go through onClick, which logs an event through the host activity's tracker,
 * flips screens itself, or passes validated input to `_gigyaClient` for login, social login and
 * member creation. The client must be set before onCreateView for colors and reason text to apply.
 * Every view field is filled in onCreateView, so showSocialSignup and the submit methods need the
 * view to exist. Birthdays are kept only as "DOB: yyyy-MM-dd" button text that a date picker
 * writes and the submit methods parse back.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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

public class GigyaLoginFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = GigyaLoginFragment.class.getSimpleName();

    /**
     * Serves both to seed the date picker and to validate on submit; for example "DOB: 1990-07-15"
     * gives groups 1990, 07 and 15, while a button still showing any other label does not match.
     */
    private static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");

    /**
     * Each id is looked up and cast to Button in applyColors, gets this fragment as its click
     * listener, and gets themed when colors exist, so each must name a Button in the layout or no
     * clicks reach onClick.
     */
    private static final int[] BUTTONS = {
            R.id.gigyaWelcomeLogInEmailButton,
            R.id.gigyaWelcomeLogInFacebookButton,
            R.id.gigyaWelcomeLogInTwitterButton,
            R.id.gigyaWelcomeLogInGoogleButton,
            R.id.gigyaWelcomeRemindButton,
            R.id.gigyaWelcomeSkipButton,
            R.id.tritonLoginLoginButton,
            R.id.tritonLoginSignUpButton,
            R.id.gigyaSignupEmailSetBirthdayButton,
            R.id.gigyaSignupEmailSubmitButton,
            R.id.gigyaSignupSocialSetBirthdayButton,
            R.id.gigyaSignupSocialSubmitButton,
            R.id.gigyaSignupSocialCancelButton
    };

    /**
     * Text views whose text color is set to the feature foreground color; only used when colors
     * exist.
     */
    private static final int[] TEXT_VIEWS = {
            R.id.gigyaWelcomeOr,
            R.id.tritonLoginTitle,
            R.id.tritonLoginOr,
            R.id.gigyaSignupEmailTitle,
            R.id.gigyaSignupEmailIAm,
            R.id.gigyaSignupSocialTitle,
            R.id.gigyaSignupSocialInstructions,
            R.id.gigyaSignupSocialIAm
    };

    /**
     * Image views tinted by multiplying with the foreground color, so a white image takes on that
     * color exactly.
     */
    private static final int[] IMAGE_VIEWS = {
            R.id.gigyaWelcomeLine1,
            R.id.gigyaWelcomeLine2,
            R.id.tritonLoginLine1,
            R.id.tritonLoginLine2
    };

    public static GigyaLoginFragment newWelcomeInstance() {
        return newInstance(0);
    }

    public static GigyaLoginFragment newLoginInstance() {
        return newInstance(1);
    }

    /**
     * Starts directly on child 3 with the social form prefilled; onCreateView reads these same
     * keys back and passes them to showSocialSignup, so key names must match on both sides.
     */
    public static GigyaLoginFragment newSocialRegistrationInstance(String token, String email, String firstName,
                                                                   String lastName, String gender, String zip, String dob) {
        final GigyaLoginFragment f = new GigyaLoginFragment();

        final Bundle args = new Bundle(8);
        args.putInt("com.quavaren.registration.START_WITH", 3);
        args.putString("com.quavaren.registration.REG_TOKEN", token);
        args.putString("com.quavaren.registration.EMAIL", email);
        args.putString("com.quavaren.registration.FIRST_NAME", firstName);
        args.putString("com.quavaren.registration.LAST_NAME", lastName);
        args.putString("com.quavaren.registration.GENDER", gender);
        args.putString("com.quavaren.registration.ZIP", zip);
        args.putString("com.quavaren.registration.DATE_OF_BIRTH", dob);

        f.setArguments(args);
        return f;
    }

    /**
     * Only the start child is stored; onAttach reads it back with a default of 0.
     */
    private static GigyaLoginFragment newInstance(int startWith) {
        final GigyaLoginFragment f = new GigyaLoginFragment();
        final Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", startWith);
        f.setArguments(args);
        return f;
    }

    private EventTrackerInterface _eventTracker;
    private GigyaClient _gigyaClient;

    /**
     * Root of the inflated layout; every screen is a child of it, and all view lookups search from
     * it.
     */
    private ViewFlipper _view;

    /**
     * Start child from the arguments; decides whether back and cancel leave the fragment or return
     * to child 0.
     */
    private int _initialFlip;

    private EditText _loginEmail;
    private EditText _loginPassword;

    private EditText _emailEmail;
    private EditText _emailPassword;
    private EditText _emailConfirmPassword;
    private Button _emailMaleButton;
    private Button _emailFemaleButton;
    private EditText _emailZipcode;
    private Button _emailSetBirthdayButton;
    private EditText _emailFirstName;
    private EditText _emailLastName;

    private EditText _socialEmail;
    private Button _socialMaleButton;
    private Button _socialFemaleButton;
    private EditText _socialZipcode;
    private Button _socialSetBirthdayButton;
    private EditText _socialFirstName;
    private EditText _socialLastName;

    /**
     * Registration token from the social prefill, passed unchanged to createSocialMember on social
     * submit.
     */
    private String _regToken;

    public void setGigyaClient(GigyaClient gigyaClient) {
        _gigyaClient = gigyaClient;
    }

    /**
     * Uses view fields set in onCreateView, so it must be called after the view exists. Gender "m"
     * selects male; any other value, null included, selects female. Empty or null values leave the
     * field as it was. A dob given as "1990-07-15" becomes "DOB: 1990-07-15", which the submit
     * pattern accepts; a dob in another format is shown but rejected on submit until a date is
     * picked.
     */
    @SuppressLint("SetTextI18n")
    public void showSocialSignup(String token, String email, String firstName, String lastName, String gender, String zip, String dob) {
        _regToken = token;

        if ("m".equals(gender)) {
            _socialMaleButton.setSelected(true);
            _socialFemaleButton.setSelected(false);
        } else {
            _socialMaleButton.setSelected(false);
            _socialFemaleButton.setSelected(true);
        }

        if (!TextUtils.isEmpty(email)) {
            _socialEmail.setText(email);
        }
        if (!TextUtils.isEmpty(firstName)) {
            _socialFirstName.setText(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            _socialLastName.setText(lastName);
        }
        if (!TextUtils.isEmpty(zip)) {
            _socialZipcode.setText(zip);
        }
        if (!TextUtils.isEmpty(dob)) {
            _socialSetBirthdayButton.setText("DOB: " + dob);
        }

        _view.setDisplayedChild(3);
    }

    /**
     * Returns true when it handled back by flipping screens, false to let the caller handle it.
     * Traces: a login instance on child 1 returns false; a welcome instance on child 1 goes to 0;
     * child 2 always goes to 1; child 3 goes to 0 unless the fragment started there. Child 0 and
     * any other child return false.
     */
    public boolean onBackPressed() {
        switch (_view.getDisplayedChild()) {
            case 1:
                if (_initialFlip == 1) {
                    return false;
                }
                _view.setDisplayedChild(0);
                return true;
            case 2:
                _view.setDisplayedChild(1);
                return true;
            case 3:
                if (_initialFlip != 3) {
                    _view.setDisplayedChild(0);
                    return true;
                }
                return false;
        }
        return false;
    }

    public boolean isWelcomeInstance() {
        return _initialFlip == 0;
    }

    /**
     * The host context must implement EventTrackerInterface, or the cast throws. Arguments must be
     * set, as every factory method does, or getArguments() returns null.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _eventTracker = (EventTrackerInterface) context;
        _initialFlip = getArguments().getInt("com.quavaren.registration.START_WITH", 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The touch listener consumes every touch that reaches the root and turns ACTION_UP into
        // performClick, so touches on empty areas do not fall through to views behind the
        // fragment.
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_gigya_login, container, false);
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

        // Set before any lookup; findViewById searches all children of the flipper whichever one
        // is shown.
        _view.setDisplayedChild(_initialFlip);

        TextView welcomeTitle = _view.findViewById(R.id.gigyaWelcomeTitle);
        TextView welcomeReason = _view.findViewById(R.id.gigyaWelcomeReasonText);

        _loginEmail = _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = _view.findViewById(R.id.tritonLoginPassword);
        // Not a Button and not in BUTTONS, so it gets its click listener here rather than in
        // applyColors.
        TextView forgotPassword = _view.findViewById(R.id.tritonLoginForgotPassword);
        forgotPassword.setOnClickListener(this);

        _emailEmail = _view.findViewById(R.id.gigyaSignupEmailEmail);
        _emailPassword = _view.findViewById(R.id.gigyaSignupEmailPassword);
        _emailConfirmPassword = _view.findViewById(R.id.gigyaSignupEmailConfirmPassword);
        _emailZipcode = _view.findViewById(R.id.gigyaSignupEmailZipCode);

        // Female starts selected on both forms; each gender listener keeps exactly one of its pair
        // selected, and submit sends only whether female is selected.
        _emailFemaleButton = _view.findViewById(R.id.gigyaSignupEmailFemale);
        _emailFemaleButton.setSelected(true);
        _emailMaleButton = _view.findViewById(R.id.gigyaSignupEmailMale);
        final View.OnClickListener emailGenderListener = new View.OnClickListener() {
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
        _emailFemaleButton.setOnClickListener(emailGenderListener);
        _emailMaleButton.setOnClickListener(emailGenderListener);
        _emailSetBirthdayButton = _view.findViewById(R.id.gigyaSignupEmailSetBirthdayButton);
        _emailFirstName = _view.findViewById(R.id.gigyaSignupEmailFirstName);
        _emailLastName = _view.findViewById(R.id.gigyaSignupEmailLastName);

        _socialZipcode = _view.findViewById(R.id.gigyaSignupSocialZipCode);

        _socialFemaleButton = _view.findViewById(R.id.gigyaSignupSocialFemale);
        _socialFemaleButton.setSelected(true);
        _socialMaleButton = _view.findViewById(R.id.gigyaSignupSocialMale);
        final View.OnClickListener socialGenderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _socialFemaleButton) {
                    _socialMaleButton.setSelected(false);
                } else {
                    _socialFemaleButton.setSelected(false);
                }
            }
        };
        _socialFemaleButton.setOnClickListener(socialGenderListener);
        _socialMaleButton.setOnClickListener(socialGenderListener);
        _socialSetBirthdayButton = _view.findViewById(R.id.gigyaSignupSocialSetBirthdayButton);
        _socialEmail = _view.findViewById(R.id.gigyaSignupSocialEmail);
        _socialFirstName = _view.findViewById(R.id.gigyaSignupSocialFirstName);
        _socialLastName = _view.findViewById(R.id.gigyaSignupSocialLastName);

        final FeatureColors colors;
        final String reasonText;
        // Colors and reason text come from the client's feature config only if setGigyaClient ran
        // before the view was created; otherwise both stay null.
        if (_gigyaClient != null) {
            Registration config = _gigyaClient.getFeature();
            colors = config.getColors();
            reasonText = config.getReasonText();
        } else {
            colors = null;
            reasonText = null;
        }

        if (reasonText == null) {
            welcomeReason.setVisibility(View.GONE);
        } else {
            welcomeReason.setText(reasonText);
        }

        // Must run with null colors too, because it is the only place the BUTTONS ids get their
        // click listener.
        applyColors(colors);
        applyColors(colors, welcomeTitle, welcomeReason, _loginEmail, _loginPassword, forgotPassword,
                _emailEmail, _emailPassword, _emailConfirmPassword, _emailZipcode, _emailFirstName,
                _emailLastName, _socialZipcode, _socialEmail, _socialFirstName, _socialLastName);
        applyInverseColors(colors, _emailFemaleButton, _emailMaleButton, _socialFemaleButton, _socialMaleButton);

        // Prefill runs last so the social form's gender and text override the defaults set above.
        if (_initialFlip == 3) {
            final Bundle args = getArguments();
            showSocialSignup(
                    args.getString("com.quavaren.registration.REG_TOKEN"),
                    args.getString("com.quavaren.registration.EMAIL"),
                    args.getString("com.quavaren.registration.FIRST_NAME"),
                    args.getString("com.quavaren.registration.LAST_NAME"),
                    args.getString("com.quavaren.registration.GENDER"),
                    args.getString("com.quavaren.registration.ZIP"),
                    args.getString("com.quavaren.registration.DATE_OF_BIRTH"));
        }

        return _view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7474 is the social login request code
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    /**
     * Dispatches by view id. Provider codes 1, 2 and 3 go to startSocialLogin, and each branch
     * logs its event before acting. Cancel on the social form returns to child 0 only when the
     * fragment started there; in every other case the client closes the login.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.gigyaWelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(1);
        } else if (id == R.id.gigyaWelcomeLogInFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _gigyaClient.startSocialLogin(1);
        } else if (id == R.id.gigyaWelcomeLogInTwitterButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);
        } else if (id == R.id.gigyaWelcomeLogInGoogleButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);
        } else if (id == R.id.gigyaWelcomeRemindButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _gigyaClient.remindLater();
        } else if (id == R.id.gigyaWelcomeSkipButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _gigyaClient.skipLogin();
        } else if (id == R.id.tritonLoginLoginButton) {
            setImeVisibility(false, _loginEmail);
            doLogIn();
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, _loginEmail);
            _gigyaClient.showRecoverPassword(_loginEmail);
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, _loginEmail);
            _view.setDisplayedChild(2);
        } else if (id == R.id.gigyaSignupEmailSetBirthdayButton) {
            doSetBirthday(_emailSetBirthdayButton);
        } else if (id == R.id.gigyaSignupEmailSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doEmailSubmit();
        } else if (id == R.id.gigyaSignupSocialSetBirthdayButton) {
            doSetBirthday(_socialSetBirthdayButton);
        } else if (id == R.id.gigyaSignupSocialSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doSocialSubmit();
        } else if (id == R.id.gigyaSignupSocialCancelButton) {
            setImeVisibility(false, _loginEmail);
            if (_initialFlip == 0) {
                _view.setDisplayedChild(0);
            } else {
                _gigyaClient.closeLogin();
            }
        }
    }

    /**
     * Opens a date picker seeded with today's date, or with the date already on the button when
     * its text matches. Months are zero-based in Calendar and the picker, so "DOB: 1990-07-15"
     * opens at month index 6, and a pick of month index 6 is written back as "07". A parse failure
     * is only logged and the picker still opens.
     */
    private void doSetBirthday(final Button button) {
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        final Matcher matcher = BIRTHDAY_PATTERN.matcher(button.getText().toString());
        if (matcher.matches()) {
            try {
                year = Integer.parseInt(matcher.group(1));
                month = Integer.parseInt(matcher.group(2)) - 1;
                day = Integer.parseInt(matcher.group(3));
            } catch (NumberFormatException e) {
                Log.w(TAG, "NumberFormatException parsing DOB: " + e.getMessage(), e);
            }
        }

        final DatePickerFragment fragment = DatePickerFragment.newInstance(0, year, month, day);
        fragment.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                // Locale.US keeps the digits ASCII so BIRTHDAY_PATTERN matches the text it writes.
                button.setText(String.format(Locale.US, "DOB: %04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
            }
        });

        // Child fragment manager ties the dialog to this fragment's lifecycle.
        fragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Checks the email format, then that the password is non-empty; the first failure sets the
     * message and only that alert is shown. With both valid, the raw email and password go to
     * verifyMemberCridentials.
     */
    private void doLogIn() {
        int message = 0;
        final String email = _loginEmail.getText().toString();
        final String password = _loginPassword.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            message = R.string.triton_login_no_password;
        }

        if (message != 0) {
            AlertDialogFragment.newInstance(message, false).show(getChildFragmentManager(), "alert");
        } else {
            _gigyaClient.verifyMemberCridentials(email, password);
        }
    }

    /**
     * Checks run in order: email format, non-empty password, password equals confirmation, both
     * names present, a zip of exactly five digits, then a birthday matching the pattern. The first
     * failure picks the alert. For example "12345-6789" fails the zip check even when all else is
     * valid. On success the "DOB: " prefix is dropped, so "DOB: 2001-03-09" is sent as
     * "2001-03-09".
     */
    private void doEmailSubmit() {
        int message = 0;
        final String email = _emailEmail.getText().toString();
        final String password = _emailPassword.getText().toString();
        final String confirmPassword = _emailConfirmPassword.getText().toString();
        final String zipcode = _emailZipcode.getText().toString();
        String dob = _emailSetBirthdayButton.getText().toString();
        final String firstName = _emailFirstName.getText().toString();
        final String lastName = _emailLastName.getText().toString();

        final Matcher matcher = BIRTHDAY_PATTERN.matcher(dob);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            message = R.string.triton_login_no_password;
        } else if (!password.equals(confirmPassword)) {
            message = R.string.triton_signup_passwords_not_equal;
        } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            message = R.string.gigya_signup_no_name;
        } else if (!Pattern.matches("^\\d{5}$", zipcode)) {
            message = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            message = R.string.triton_signup_no_birthday;
        } else {
            // The matcher is only valid after matches() returned true, which the else-if chain
            // guarantees here.
            dob = matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3);
        }

        if (message != 0) {
            AlertDialogFragment.newInstance(message, false).show(getChildFragmentManager(), "alert");
        } else {
            _gigyaClient.createMember(email, password, firstName, lastName, _emailFemaleButton.isSelected(), zipcode, dob);
        }
    }

    /**
     * Same checks and order as the email form, minus the password checks, reading the social
     * fields instead. The token saved by showSocialSignup is passed along with the female-selected
     * flag and the birthday without its prefix.
     */
    private void doSocialSubmit() {
        int message = 0;
        final String email = _socialEmail.getText().toString();
        final String zipcode = _socialZipcode.getText().toString();
        String dob = _socialSetBirthdayButton.getText().toString();
        final String firstName = _socialFirstName.getText().toString();
        final String lastName = _socialLastName.getText().toString();

        final Matcher matcher = BIRTHDAY_PATTERN.matcher(dob);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            message = R.string.gigya_signup_no_name;
        } else if (!Pattern.matches("^\\d{5}$", zipcode)) {
            message = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            message = R.string.triton_signup_no_birthday;
        } else {
            dob = matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3);
        }

        if (message != 0) {
            AlertDialogFragment.newInstance(message, false).show(getChildFragmentManager(), "alert");
        } else {
            _gigyaClient.createSocialMember(_regToken, email, firstName, lastName, _socialFemaleButton.isSelected(), zipcode, dob);
        }
    }

    /**
     * getActivity() must be non-null, so this only works while the fragment is attached. If no
     * input method service is found, nothing happens.
     */
    private void setImeVisibility(boolean visible, View view) {
        final FragmentActivity activity = getActivity();
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            if (visible) {
                manager.showSoftInput(view, 0);
            } else {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * With colors, also sets the root background, button text color and drawable, the foreground
     * color on TEXT_VIEWS, and the multiplied tint on IMAGE_VIEWS.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            for (int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }
        } else {
            _view.setBackgroundColor(colors.getBackground());
            final ColorStateList textColor = colors.getButtonText();
            for (int id : BUTTONS) {
                Button button = _view.findViewById(id);
                button.setTextColor(textColor);
                //noinspection deprecation
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }
            final int foreground = colors.getForeground();
            for (int id : TEXT_VIEWS) {
                TextView view = _view.findViewById(id);
                view.setTextColor(foreground);
            }
            for (int id : IMAGE_VIEWS) {
                ImageView view = _view.findViewById(id);
                view.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * The hint color is derived from the foreground by FeatureColors.createHintColor. With null
     * colors the views keep their layout colors.
     */
    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors != null) {
            final int foreground = colors.getForeground();
            final int hint = FeatureColors.createHintColor(foreground);

            for (TextView view : views) {
                view.setTextColor(foreground);
                view.setHintTextColor(hint);
            }
        }
    }

    /**
     * Builds a text color list where selected or pressed shows the default button text color and
     * any other state shows the normal button color. ColorStateList takes the first matching state
     * set, and an empty set matches everything, so it must stay last. The background is multiplied
     * by the normal color, so an unselected gender button shows its text in the same color as its
     * background.
     */
    private static void applyInverseColors(FeatureColors colors, Button... buttons) {
        if (colors == null) return;
        final int bgColor = colors.getButtonNormal();
        final ColorStateList textList;
        {
            final int[] colorsIn = new int[3];
            colorsIn[0] = colorsIn[1] = colors.getButtonText().getDefaultColor();
            colorsIn[2] = bgColor;
            final int[][] states = new int[3][];
            states[0] = new int[]{android.R.attr.state_selected};
            states[1] = new int[]{android.R.attr.state_pressed};
            states[2] = new int[]{};
            textList = new ColorStateList(states, colorsIn);
        }

        for (Button button : buttons) {
            button.setTextColor(textList);
            button.getBackground().setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Thin wrapper so the deprecation suppression stays on one method.
     */
    @SuppressWarnings("deprecation")
    private static void setBackground(View view, Drawable bg) {
        view.setBackground(bg);
    }
}
