/*
 * Signs members in to a loyalty points service through an XML web API, by email and password or
 * through Facebook, and opens the loyalty website for them. The first session start loads station
 * info. It then tells the provider whether to offer login, based on a member ID and a reminder
 * time kept in shared preferences. Each API call carries an MD5 token built from call-specific
 * fields plus the secret key and is queued on the provider's Volley queue, tagged with this
 * client. A SAX handler gathers a fixed set of tags from the response, and a load handler routes
 * the result or a network failure to per-call callbacks. Facebook login runs through the Graph /me
 * request, an account lookup, optional geocoding for a postal code, and then either member
 * creation or a signup form.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is an implementation of registration using the Triton points system.
 */
public class TritonClient extends RegistrationClient implements FacebookCallback<LoginResult>{
	/**
	 * Log tag shared by every message this class writes.
	 */
	private static final String TAG = TritonClient.class.getSimpleName();
	/**
	 * Produces the 14-digit GMT timestamp that GetSFLoginAuthToken and CreateUpdateMember put both
	 * into the token input and into the request itself. One static instance serves every client
	 * object.
	 */
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	static {
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	/**
	 * Each array lists the XML element names that a TritonXmlHandler collects for one API call.
	 * Matching is case-sensitive, so "memberID" here and "MemberID" in LOOKUP_SOCIAL_TAGS must
	 * match their responses exactly.
	 */
	private static final String[] STATION_INFO_TAGS = {"siteName", "usePointsUrl", "PointsTitle", "LoginDomain", "AppProfileName" };
	private static final String[] RECOVER_CREDENTIALS_TAGS = { "messageText" };
	private static final String[] VERIFY_CREDENTIALS_TAGS = {"memberID", "TotalPoints" };
	private static final String[] LOOKUP_SOCIAL_TAGS = {"MemberID" };
	private static final String[] CREATE_MEMBER_TAGS = {"Status", "MemberID", "Message", "StatusCode" };
	private static final String[] AUTHTOKEN_TAGS = {"Status", "Message", "StatusCode" };
	/**
	 * Requested when a new Facebook login is needed. facebookStartLogin also checks the current
	 * token against this list with isSubsetOf.
	 */
	private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email", "user_birthday", "user_location");
	private static final char passwordChars[];
	static {
		// Fills 36 slots: indexes 0-9 hold '0'-'9' and indexes 10-35 hold 'a'-'z', so index 10 is
		// 'a' and index 35 is 'z'.
		passwordChars = new char[36];
		for (int i = 0; i < 10; i++)
			passwordChars[i] = (char) ('0' + i); // 0 through 9
		for (int i = 10; i < 36; i++)
			passwordChars[i] = (char) ('a' + i - 10); // a through z
	}
	/**
	 * Source of the characters chosen by generateRandomPassword.
	 */
	private final Random _random = new SecureRandom();
	private final String _partnerName, _siteId, _secret;
	private final boolean _shouldShowOnLaunch;
	private final CallbackManager _facebookCallbackManager;
	private final SharedPreferences _sharedPreferences;
	/**
	 * A single progress dialog shared by every request path. Callers check isAdded before show so
	 * the same fragment is not added twice while requests overlap.
	 */
	private final ProgressDialogFragment _loading;
	/**
	 * Format string that wraps a Facebook user's email for display in updateCurrentUserView.
	 */
	private final String _emailFromFacebookFormat;
	/**
	 * Records which flow a station-info response belongs to. Only START_SESSION makes that
	 * response continue the session start.
	 */
	private Task _task = Task.NONE;
	/**
	 * _siteName and _loginDomain come from the station-info response. A non-null _memberId is what
	 * isLoggedIn and the loyalty-site path treat as logged in.
	 */
	private String _siteName, _loginDomain, _displayEmail, _memberId;
	private boolean _isFromFacebook = false;
	private boolean _didStartSession = false;
	/**
	 * Zero means no container is known, and the email and Facebook registration screens then do
	 * nothing.
	 */
	private int _loginFragmentContainerId;
	private TritonLoginFragment _loginFragment;
	private TritonLoyaltyFragment _loyaltyFragment;

	private enum Task { NONE, START_SESSION, LOG_IN }

	/**
	 * Create a client for Triton Loyalty Services. The provided callbacks enable the client to show
	 * {@link DialogFragment} instances and notify when the user has started or finished logging in.
	 * The provided partner name, site ID, and secret key are required by the Triton API.
	 *
	 * @param activity A {@link FragmentActivity}.
	 * @param callbacks A {@link RegistrationFeatureProvider}.
	 * @param feature The {@link Registration} that defines the necessary properties for this client.
	 * @param partnerName The partner name provided by Triton.
	 * @param siteId The site ID provided by Triton.
	 * @param secret The MD5 secret key provided by Triton.
	 * @param shouldShowOnLaunch Whether the login may be offered when the session starts.
	 */
	public TritonClient(FragmentActivity activity, RegistrationFeatureProvider callbacks, Registration feature, String partnerName, String siteId, String secret, boolean shouldShowOnLaunch) {
		// The base class is assumed to keep activity, provider and feature, which the rest of this
		// class reads.
		super(activity, callbacks, feature);

		_partnerName = partnerName;
		_siteId = siteId;
		_secret = secret;
		_shouldShowOnLaunch = shouldShowOnLaunch;

		// Facebook login results arrive through onActivityResult, go into this manager, and are
		// passed back to onSuccess, onCancel or onError below.
		_facebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);

		// Private preferences hold MemberID, Email, "Login Type" and RemindMe across launches.
		_sharedPreferences = activity.getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE);

		_loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
		_loading.setIndeterminate(true);
		_loading.setCancelable(false);
		_emailFromFacebookFormat = activity.getString(R.string.triton_email_from_facebook_format);

		// logout stores an empty MemberID, so the empty check here leaves _memberId null and the
		// app starts logged out.
		final String existingMemberId = _sharedPreferences.getString("MemberID", "");
		if (!TextUtils.isEmpty(existingMemberId)) {
			_memberId = existingMemberId;
		}
	}

	/**
	 * Get the feature object used by this client.
	 *
	 * @return The {@link Registration}.
	 */
	public Registration getFeature() {
		return feature;
	}

	/**
	 * Get the site's name. This is only set after the call to getStationInfo has successfully
	 * completed.
	 *
	 * @return A {@link String} containing the site's name.
	 */
	public String getSiteName() {
		return _siteName;
	}

	/**
	 * Get the user's email.
	 *
	 * @return A {@link String} containing the user's email if available, or {@code null} otherwise.
	 */
	public String getDisplayEmail() {
		return _displayEmail;
	}

	@Override
	public boolean isLoggedIn() {
		return _memberId != null;
	}

	@Override
	public boolean onBackPressed() {
		// Back is handled only while a login fragment is shown. If the fragment does not use the
		// press itself, the welcome screen passes it on by returning false, and any other login
		// screen is closed.
		if (_loginFragment != null) {
			if (!_loginFragment.onBackPressed()) {
				if (_loginFragment.isWelcomeInstance()) {
					return false;
				}
				closeLogin();
			}
			return true;
		}

		return false;
	}

	/**
	 * Lets this client know that the user session has started. On the first call the station info
	 * is loaded and the provider is then told whether the login should be offered. Later calls
	 * notify the provider right away.
	 */
	@Override
	public void startSession(int loginFragmentContainerId) {
		// Station info is loaded only on the first call. Later calls report a session with no
		// login offer.
		Log.d(TAG, "startSession " + (_didStartSession ? "already started" : "first time"));

		// The container ID is stored before branching so that later login screens can attach even
		// when the session already started.
		_loginFragmentContainerId = loginFragmentContainerId;
		if (!_didStartSession) {
			_didStartSession = true;
			_task = Task.START_SESSION;
			callGetStationInfo();
		} else {
			provider.onSessionStarted(false);
		}
	}

	@Override
	public void showWelcome(int loginFragmentContainerId) {
		// The welcome fragment replaces any reference held before. commitAllowingStateLoss lets it
		// be added even after the activity has saved its state.
		_loginFragment = TritonLoginFragment.newWelcomeInstance();
		_loginFragment.setTritonClient(this);
		activity.getSupportFragmentManager().beginTransaction()
				.add(loginFragmentContainerId, _loginFragment)
				.commitAllowingStateLoss();
		provider.loginStarted();
	}

	void showEmailLogin() {
		// The screen is added only when a container is known and no login fragment is already
		// shown, which prevents stacking login screens.
		if (_loginFragmentContainerId != 0 && _loginFragment == null) {
			_loginFragment = TritonLoginFragment.newLoginInstance();
			_loginFragment.setTritonClient(this);
			activity.getSupportFragmentManager().beginTransaction()
					.add(_loginFragmentContainerId, _loginFragment)
					.commit();
			provider.loginStarted();
		}
	}

	private void showFacebookRegistration() {
		if (_loginFragmentContainerId != 0 && _loginFragment == null) {
			_loginFragment = TritonLoginFragment.newFacebookRegistrationInstance();
			_loginFragment.setTritonClient(this);
			activity.getSupportFragmentManager().beginTransaction()
					.add(_loginFragmentContainerId, _loginFragment)
					.commit();
			provider.loginStarted();
		}
	}

	@Override
	public Fragment getLoyaltyFragment() {
		// A new loyalty fragment is built on each call, and the client then addresses only the
		// most recent one.
		_loyaltyFragment = new TritonLoyaltyFragment();
		_loyaltyFragment.setTritonClient(this);
		return _loyaltyFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called from the host's onActivityResult, or Facebook login results never reach
		// this client.
		_facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(LoginResult result) {
		// A finished Facebook login continues with the same profile fetch used when an existing
		// token is reused.
		facebookContinueLogin();
	}

	/**
	 * Cancelling the Facebook login leaves all state unchanged and shows nothing.
	 */
	@Override
	public void onCancel() { }

	@Override
	public void onError(FacebookException e) {
		// Shows the same failure alert as a failed Graph request.
		Log.e(TAG, "Error while opening Facebook session: " + e.getMessage(), e);
		AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false).show(activity.getSupportFragmentManager(), "alert");
	}

	public void onLoyaltyFragmentClosed(TritonLoyaltyFragment fragment) {
		// The identity check ignores a close from an older fragment that getLoyaltyFragment has
		// since replaced.
		if (_loyaltyFragment == fragment) {
			_loyaltyFragment = null;
			// Clearing the container ID stops showEmailLogin and showFacebookRegistration from
			// adding screens once the loyalty view is gone.
			_loginFragmentContainerId = 0;
		}
	}

	/**
	 * Notifies this client that the user session has ended. All open web services requests initiated
	 * by this client will be cancelled and the member ID is cleared.
	 */
	@Override
	public void endSession() {
		// Cancels every queued request tagged with this client, which covers call, callPost and
		// the geocoding request. Any callbacks still pending for those requests are dropped.
		provider.getRequestQueue().cancelAll(this);
		_memberId = null;
	}

	//region Login

	private void continueStartSession() {

		// A stored member ID means the user is already logged in, so the saved email and login
		// type restore the display and no login is offered.
		if (_memberId != null) {
			// Session started with user logged in, update view.
			final String email = _sharedPreferences.getString("Email", "");
			_isFromFacebook = _sharedPreferences.getBoolean("Login Type", false);
			updateCurrentUserView(email, _isFromFacebook);
			finishStartSession(false);
		} else {
			final Calendar remindMe = Calendar.getInstance();
			// A missing RemindMe defaults to 0, which is always before noon today, so login is
			// offered whenever shouldShowOnLaunch is set. For example, remindLater on day 1 stores
			// noon on day 31. On day 31 the two times are equal, so nothing is offered; the offer
			// returns from day 32.
			remindMe.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0L));
			finishStartSession(_shouldShowOnLaunch && remindMe.before(noonToday()));
		}
	}

	private void finishStartSession(boolean shouldShowOptIn) {
		// Clears the task before notifying, so a station-info response arriving later is not
		// treated as part of this start.
		_task = Task.NONE;
		provider.onSessionStarted(shouldShowOptIn);
	}

	/**
	 * Update view for the current user. Called when the user is in a logged in state.
	 */
	private void updateCurrentUserView(String email, boolean fromFacebook) {

		// For Facebook users the raw email is placed into the format string, and that formatted
		// text is what both _displayEmail and the loyalty fragment receive.
		if (fromFacebook) {
			email = String.format(Locale.US, _emailFromFacebookFormat, email);
		}

		_displayEmail = email;
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedIn(email);
		}
	}

	/**
	 * Show an alert with a button to send a password recovery email. A text field will show to
	 * collect the user's email address.
	 */
	@SuppressLint("ValidFragment")
	public void showRecoverPassword(final EditText emailField) {
		// An anonymous fragment that captures emailField. Lint flags it because it has no public
		// no-argument constructor, hence the suppression above.
		final DialogFragment dialogFragment = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				final EditText text = new EditText(activity);
				// Pre-fills the dialog's own field from the login form so the user does not type
				// the address twice.
				if (!TextUtils.isEmpty(emailField.getText())) {
					text.setText(emailField.getText().toString());
				}
				return new AlertDialog.Builder(activity)
						.setTitle(R.string.triton_recover_password_title)
						.setMessage(R.string.triton_recover_password_message)
						.setView(text)
						.setPositiveButton(R.string.triton_send_password_button, (dialog, which) -> {
							final String emailAddress = text.getText().toString();
							// The address is checked against the platform email pattern before any
							// request is sent. A failure shows an alert in this dialog's child
							// fragment manager.
							if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
								AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
										.show(getChildFragmentManager(), "alert");
							} else {
								// Writes the accepted address back into the login form, then
								// starts the recovery request.
								emailField.setText(emailAddress);
								callRecoverCredentials(emailAddress);
							}
						})
						.setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
						.create();
			}
		};

		dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
	}

	private void showFacebookSignup(String facebookId, String email, String gender, String zipCode, String birthDay) {
		// When a login fragment is already open, it shows the signup form with the Facebook
		// values. Otherwise a registration fragment is opened, and it receives none of these
		// values.
		if (_loginFragment != null) {
			_loginFragment.showFacebookSignup(facebookId, email, gender, zipCode, birthDay);
		} else {
			showFacebookRegistration();
		}
	}

	/**
	 * Show a loyalty site. If the user is logged in, the page will be shown with the user logged in
	 * and using the current session. If there is no user logged in then the client will show the
	 * loyalty site with the user logged out.
	 */
	public void showLoyaltySite() {
		// Logged-out users get the plain site at once. Logged-in users first request an auth
		// token, and every outcome of that request ends in continueToLoyaltySite.
		if (_memberId == null) {
			continueToLoyaltySite(null, null);
		} else {
			callGetSFLoginAuthToken();
		}
	}

	/**
	 * Show a website using the feature's colors.
	 *
	 * @param url The {@link String} URL of the site to show.
	 */
	public void showWebsite(String url) {
		final FeatureColors colors = feature.getColors();
		provider.showWebsite(url, colors.getForeground(), colors.getBackground());
	}

	/**
	 * Show a loyalty site for the user. This will be called after Triton responds to a
	 * GetSFLoginAuthToken call with the loyalty site's domain and the user auth token.
	 *
	 * @param domain A {@link String} containing domain for the loyalty site. Can be {@code null} if
	 *               showing the site without a user session.
	 * @param authToken A {@link String} containing an auth token for showing the loyalty site. Can
	 *                  be {@code null} if showing the site without a user session.
	 */
	private void continueToLoyaltySite(String domain, String authToken) {
		final String url;
		// If either value is missing, the page falls back to _loginDomain from station info with
		// no session. Otherwise the page URL is built on the returned domain and encoded into the
		// auth-token format together with that domain and the token.
		if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(authToken)) {
			url = "http://" + _loginDomain + activity.getString(R.string.triton_club_url);
		} else {
			String pageUrl = "http://" + domain + activity.getString(R.string.triton_club_url);
			url = activity.getString(R.string.triton_authtoken_format, domain, authToken, Uri.encode(pageUrl));
		}
		showWebsite(url);
	}

	public void remindLater() {
		// Defers the login offer by 30 days.
		remindLater(30);
	}

	public void skipLogin() {
		// Skipping defers the login offer by 60 days, twice as long as remindLater.
		remindLater(60);
	}

	private void remindLater(int days) {
		// The reminder is anchored at local noon. For example, a call with 30 on any day stores
		// noon 30 days later, and continueStartSession compares against noon on the day of launch.
		final Calendar remindMe = noonToday();
		remindMe.add(Calendar.DAY_OF_MONTH, days);
		_sharedPreferences.edit().putLong("RemindMe", remindMe.getTimeInMillis()).apply();
		// Clears the task and closes login. The provider is told login finished with whatever
		// logged-in state already holds.
		_task = Task.NONE;
		closeLogin();
	}

	/**
	 * Removes the login screen, if shown, and notifies the provider that the login has finished
	 * along with whether a user is logged in.
	 */
	public void closeLogin() {
		Log.d(TAG, "closeLogin " + (_loginFragment != null ? "had login fragment" : ""));
		// Removal uses commitAllowingStateLoss so closing works even after state is saved. The
		// reference is cleared so the show methods can add a new screen.
		if (_loginFragment != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(_loginFragment).commitAllowingStateLoss();
			_loginFragment = null;
		}
		// Reports whether a member ID is set, which is true after onUserLoggedIn and false after
		// logout.
		provider.loginFinished(_memberId != null);
	}

	/**
	 * Lets this client know that the user has logged in from the perspective of the account stored
	 * on the server. Called when there was a successful login call and the user can now be notified,
	 * updated in their current user state, and moved out of the login context.
	 */
	private void onUserLoggedIn(String memberId, String email, String password, boolean isFacebook) {

		Log.d(TAG, "onUserLoggedIn " + (isFacebook ? "from facebook" : ""));

		// The member ID set here makes isLoggedIn true and lets showLoyaltySite request an auth
		// token.
		_memberId = memberId;
		_isFromFacebook = isFacebook;

		// The password argument is not stored, and any "Password" entry is removed. Only the
		// member ID, email and login type survive a restart.
		_sharedPreferences
				.edit()
				.putString("MemberID", _memberId)
				.putString("Email", email)
				.remove("Password")
				.putBoolean("Login Type", isFacebook)
				.apply();

		updateCurrentUserView(email, isFacebook);

		// The task is cleared first, then closeLogin reports a logged-in state, then the base
		// class is told the user level changed.
		_task = Task.NONE;
		closeLogin();
		onUserLevelChanged();
	}

	/**
	 * Logs out the current user. Logs out of Facebook if the user logged in with it. Resets the
	 * remind me date so that the user is prompted again on the next launch.
	 */
	public void logout() {
		// The member ID is cleared before the fragment and the base class are notified, so they
		// see a logged-out state.
		_memberId = null;
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedOut();
		}
		// An empty MemberID reads as logged out on the next launch. A RemindMe of 0 makes the
		// login offer due again at that launch.
		_sharedPreferences.edit().putString("MemberID", "").remove("Password").putLong("RemindMe", 0L).apply();
		// Only a Facebook login also signs out of the Facebook SDK. The flag is cleared so a later
		// email login does not trigger this step.
		if (_isFromFacebook) {
			_isFromFacebook = false;
			LoginManager.getInstance().logOut();
		}
		onUserLevelChanged();
	}

	public void facebookStartLogin() {
		// An existing token is reused only if it is unexpired and holds every permission in
		// FACEBOOK_PERMISSIONS. Otherwise the SDK login UI runs, and its result comes back through
		// onActivityResult to onSuccess.
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null
				|| accessToken.isExpired()
				|| !isSubsetOf(FACEBOOK_PERMISSIONS, accessToken.getPermissions())) {
			LoginManager.getInstance().logInWithReadPermissions(activity, FACEBOOK_PERMISSIONS);
		} else {
			facebookContinueLogin();
		}
	}

	private void facebookContinueLogin() {
		// The progress dialog stays up across the Graph, lookup, geocode and create steps. Each
		// failing or finishing step dismisses it.
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
		// Asks the Graph /me request for exactly these profile fields. Later steps read id, email,
		// birthday, gender and location from the response.
		final Bundle parameters = new Bundle(1);
		parameters.putString("fields", "id,name,email,location,birthday,gender");

		final GraphRequest request = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me",
				parameters,
				HttpMethod.GET,
				response -> {
					FacebookRequestError error = response.getError();
					JSONObject facebookData = response.getJSONObject();
					// The lookup goes ahead only with a JSON body and no error. Any other result
					// ends the flow with an alert.
					if (facebookData != null && error == null) {
						callLookUpSocialAccount(facebookData);
					} else {
						Log.e(TAG, "Error getting user data from Facebook: " +
								(error != null ? error.getErrorMessage() : "no error message"));
						_loading.dismissAllowingStateLoss();
						AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
								.show(activity.getSupportFragmentManager(), "alert");
					}
				}
		);
		request.executeAsync();
	}

	/**
	 * Get the zip code from the location in the Facebook data.
	 */
	private void facebookZipcode(final JSONObject facebookData) {
		// optString returns an empty string when "name" is absent, so a location with no name is
		// treated like no location.
		JSONObject location = facebookData.optJSONObject("location");
		String locationName = location != null ? location.optString("name") : null;

		// If we don't have location data, do not try to get the zipcode.
		if (TextUtils.isEmpty(locationName)) {
			facebookRegistration(facebookData, null);
			return;
		}

		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}

		// Queries the public Google geocoding service with the URL-encoded location name.
		final String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(locationName) + "&sensor=false";
		final JsonObjectRequest request = new JsonObjectRequest(url, null,
				response -> {
					String zipcode = null;
					try {
						if ("OK".equals(response.getString("status"))) {
							// Only the first geocoding result is read. An empty results array
							// throws JSONException and leaves zipcode null.
							final JSONArray addressComponents = response.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
							int length = addressComponents.length();
							// Both loops stop at the first component whose types include
							// "postal_code" and take its short_name.
							for (int i = 0; i < length && zipcode == null; i++) {
								JSONObject component = addressComponents.getJSONObject(i);
								JSONArray types = component.getJSONArray("types");
								int numberOfTypes = types.length();

								for (int j = 0; j < numberOfTypes && zipcode == null; j++) {
									if ("postal_code".equals(types.getString(j))) {
										zipcode = component.getString("short_name");
									}
								}
							}
						}
					} catch (JSONException e) {
						// A malformed response is logged and registration still proceeds with
						// whatever zip code was found, possibly null.
						Log.e(TAG, "Error getting results > 0 > address_components with type postal_code from map data: " + e.getMessage(), e);
					}
					facebookRegistration(facebookData, zipcode);
				},
				error -> {
					// A network failure also continues registration, with no zip code.
					Log.e(TAG, "Network error geocoding lat lng zip: " + error.getMessage(), error);
					facebookRegistration(facebookData, null);
				}
		);
		// The tag lets endSession cancel this request along with the API calls.
		request.setTag(this);
		provider.getRequestQueue().add(request);
	}

	/**
	 * Create a Facebook member, if all required information is available. If not, prompt with a form.
	 */
	private void facebookRegistration(final JSONObject facebookData, String zipcode) {
		// A null zip code becomes an empty string, so the length checks below are safe to run.
		zipcode = zipcode != null ? zipcode : "";
		final String facebookId = facebookData.optString("id");
		final String email = facebookData.optString("email");
		final String birthday = facebookData.optString("birthday");
		final String gender = facebookData.optString("gender");
		String birthDate = "";

		// The Facebook birthday is month/day/year; the required date format is yyyy-mm-dd.
		if (birthday.length() == 10) {
			final String[] dateParts = birthday.split("/");
			if (dateParts.length == 3)
				birthDate = dateParts[2] + "-" + dateParts[0] + "-" + dateParts[1];
		}
		// Any value other than "male", including an empty one, maps to "F".
		final String genderCode = "male".equals(gender) ? "M" : "F";

		// Creates the member directly only when id, email, birth date and zip code are all
		// non-empty. Otherwise the dialog is dismissed and the form collects what is missing.
		if (facebookId.length() > 0 && email.length() > 0 && birthDate.length() > 0 && zipcode.length() > 0) {
			// Facebook members get a random 8-character password and are subscribed by default.
			callCreateUpdateMember(facebookId, email, generateRandomPassword(8), genderCode, zipcode, "true", birthDate);
		} else {
			if (_loading.isAdded()) {
				_loading.dismissAllowingStateLoss();
			}
			showFacebookSignup(facebookId, email, genderCode, zipcode, birthDate);
		}
	}

	/**
	 * Called from the Facebook signup form. The password is random here as well, so these members
	 * log in through Facebook rather than by password.
	 */
	public void createFacebookMember(String facebookId, String email, boolean isFemale, String zipcode, boolean subscribe, String birthDate) {
		callCreateUpdateMember(facebookId, email, generateRandomPassword(8), isFemale ? "F" : "M", zipcode, subscribe ? "true" : "false", birthDate);
	}

	public void createMember(String userName, String password, boolean isFemale, String zipcode, boolean subscribe, String birthDate) {
		// A null Facebook ID selects the email template in callCreateUpdateMember, and the user
		// name is also sent as the member's email.
		callCreateUpdateMember(null, userName, password, isFemale ? "F" : "M", zipcode, subscribe ? "true" : "false", birthDate);
	}

	//endregion

	//region Requests

	private void callGetStationInfo() {
		// The token covers only the site ID. The path is siteId/partnerName/token.
		final String token = getToken(_secret, _siteId);
		final String apiRequest = "GetStationInfo/" + _siteId + "/" + _partnerName + "/" + token;
		final TritonXmlHandler handler = new TritonXmlHandler(STATION_INFO_TAGS);
		call(apiRequest, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler data) {
				_siteName = data.getValue("siteName");
				_loginDomain = data.getValue("LoginDomain");

				// Only a session start continues here. A response with any other task is logged
				// and ignored.
				if (_task == Task.START_SESSION) {
					continueStartSession();
				} else {
					Log.w(TAG, "GetStationInfo was called without a known or expected task set.");
				}
			}

			@Override
			public void onLoadError(TritonXmlHandler data) {
				// During a session start, the server's error text, or a generic message when none
				// was parsed, goes to the provider as a session error.
				if (_task == Task.START_SESSION) {
					if (data.isError()) {
						provider.onSessionError(data.getErrorMessage());
					} else {
						provider.onSessionError(activity.getString(R.string.triton_get_station_info_error));
					}
				} else {
					if (data.isError()) {
						Log.e(TAG, "An unknown or unexpected task was set and the API called returned this error message: " + data.getErrorMessage());
					} else {
						Log.e(TAG, "An error occurred and furthermore data was loaded without a known or expected task being set.");
					}
				}
				_task = Task.NONE;
			}
		});
	}

	private void callGetSFLoginAuthToken() {
		// Without a member ID there is nothing to authenticate, and the loyalty site is never
		// opened.
		if (_memberId == null) {
			Log.e(TAG, "Call to GetSFLoginAuthToken with no member ID set.");
        	return;
        }
		
        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }
        
		// One timestamp serves both the token input and the URL, so both see the same value.
		final String timestamp = TIMESTAMP_FORMAT.format(new Date());
		final String token = getToken(_secret, _siteId + _memberId + _partnerName + timestamp);
		final String apiRequest = "GetSFLoginAuthToken/" + _siteId + "/" + _memberId + "/" + _partnerName + "/" + token + "/" + timestamp;
		final TritonXmlHandler handler = new TritonXmlHandler(AUTHTOKEN_TAGS);
		call(apiRequest, handler, new TritonLoadHandler(handler) {

			@Override
			public void onLoadComplete(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();
				final String message = data.getValue("Message");

				final String domain, authToken;
				if ("SUCCESS".equals(data.getValue("Status"))) {
					// A SUCCESS message is expected as "domain|token". For example, "siteA|tok9"
					// yields domain "siteA" and token "tok9". Fewer than two parts leaves both
					// null.
					final String[] parts = message != null ? message.split("\\|") : null;
					if (parts != null && parts.length > 1) {
						domain = parts[0];
						authToken = parts[1];
					} else {
						domain = null;
						authToken = null;
					}
					if (domain == null) {
						Log.e(TAG, "Message not in expected format while getting auth token: " + message);
					}
				} else {
					Log.e(TAG, "Did not receive SUCCESS while getting auth token: " + message);
					domain = null;
					authToken = null;
                }
				// Null values make continueToLoyaltySite fall back to the logged-out site.
				continueToLoyaltySite(domain, authToken);
			}

			@Override
			public void onLoadError(TritonXmlHandler data) {
                _loading.dismissAllowingStateLoss();
				final String errorMessage = data.isError() ?
                        "Error getting auth token: " + data.getErrorMessage() :
                        "IO or parse error while getting auth token.";
                Log.e(TAG, errorMessage);
				// Failures still open the site, logged out, rather than leaving the user with
				// nothing.
				continueToLoyaltySite(null, null);
			}
		});
	}

	private void callRecoverCredentials(String emailAddress) {
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
		
		// The recovery token covers the email followed by the site ID. The email is URL-encoded
		// only in the query string.
		final String token = getToken(_secret, emailAddress + _siteId);
		final String apiRequest = "RecoverCredentials/?email=" + Uri.encode(emailAddress) + "&siteID=" + _siteId + "&partnerName=" + _partnerName + "&token=" + token;
		final TritonXmlHandler handler = new TritonXmlHandler(RECOVER_CREDENTIALS_TAGS);
		call(apiRequest, handler, new TritonLoadHandler(handler) {

			@Override
			public void onLoadComplete(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();
				AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false).show(activity.getSupportFragmentManager(), "alert");
			}

			@Override
			public void onLoadError(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();
				final String errorMessage = data.isError() ? data.getErrorMessage() : activity.getString(R.string.triton_recover_failed);
				AlertDialogFragment.newInstance(activity.getString(R.string.triton_recover_not_sent), errorMessage, false).show(activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	public void verifyMemberCredentials(final String emailAddress, final String password) {
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
		
		// The token covers the email, password and site ID in that order. Both credentials are
		// URL-encoded in the query.
		final String token = getToken(_secret, emailAddress + password + _siteId);
		final String apiRequest = "VerifyMemberCredentials/?username=" + Uri.encode(emailAddress) + "&pw=" + Uri.encode(password) + "&siteID=" + _siteId + "&partnerName=" + _partnerName + "&token=" + token;
		final TritonXmlHandler handler = new TritonXmlHandler(VERIFY_CREDENTIALS_TAGS);
		call(apiRequest, handler, new TritonLoadHandler(handler) {

			@Override
			public void onLoadComplete(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();
				// Any response without a SynchError element counts as success, and its memberID
				// tag becomes the logged-in member.
				onUserLoggedIn(data.getValue("memberID"), emailAddress, password, false);
			}

			@Override
			public void onLoadError(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();
				final String errorMessage = data.isError() ? data.getErrorMessage() : activity.getString(R.string.triton_invalid_login);
				AlertDialogFragment.newInstance(errorMessage, false).show(activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	private void callLookUpSocialAccount(final JSONObject facebookData) {
		final String facebookId = facebookData.optString("id");
		final String email = facebookData.optString("email");

		// The lookup and the member record both need an email, so a Facebook profile without one
		// ends the flow here.
		if (TextUtils.isEmpty(email)) {
			if (_loading.isAdded()) {
				_loading.dismissAllowingStateLoss();
			}
			Log.e(TAG, "Missing email property in Facebook data.");
			AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false).show(activity.getSupportFragmentManager(), "alert");
			return;
		}

		// The token input is the site ID, the digit 1, the social ID and the email, matching the
		// fixed socialProviderID=1 in the query.
		final String token = getToken(_secret, _siteId + "1" + facebookId + email);

		final String apiRequest = "LookUpSocialAccount/?siteID=" + _siteId + "&socialProviderID=1&socialID=" + facebookId +
				"&email=" + Uri.encode(email) + "&partnerName=" + _partnerName + "&token=" + token + "&autoLink=false";

		final TritonXmlHandler handler = new TritonXmlHandler(LOOKUP_SOCIAL_TAGS);
		// Shown here too because Graph steps may have dismissed the dialog before reaching this
		// point.
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
		call(apiRequest, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler data) {
				final String memberId = data.getValue("MemberID");
				// startDocument seeds every expected tag, so a response without MemberID yields an
				// empty string here rather than null. Empty means no linked account, and
				// registration starts.
				if (memberId.length() > 0) {
					_loading.dismissAllowingStateLoss();
					onUserLoggedIn(memberId, email, "", true);
				} else {
					facebookZipcode(facebookData);
				}
			}

			@Override
			public void onLoadError(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();
				final String errorMessage = data.isError() ? "Triton error in callLookUpSocialAccount: " + data.getErrorMessage() : "Network or parse error in callLookUpSocialAccount.";
				Log.e(TAG, errorMessage);
				AlertDialogFragment.newInstance(R.string.triton_create_failed, false).show(activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	private void callCreateUpdateMember(final String facebookId, final String username, final String password, final String gender, final String zipcode, final String subscribe, final String birthDate) {

		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}

		// A 3-character short name keeps its first and last letters. For example, "EST" becomes
		// "ET" and "PST" becomes "PT". A 2-character code passes through unchanged.
		String timeZoneCode = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
		if (timeZoneCode.length() == 3) {
			timeZoneCode = "" + timeZoneCode.charAt(0) + timeZoneCode.charAt(2);
		} else if (timeZoneCode.length() != 2) { // Anything other than a 2 or 3 character code falls back to ET.
			Log.w(TAG, "Got time zone with unexpected format: " + timeZoneCode);
			timeZoneCode = "ET";
		}

		final String timestamp = TIMESTAMP_FORMAT.format(new Date());
		//                                                   site id +    un   +    un   + pwd +   timestamp
		final String token = getToken(_secret, _siteId + username + username + password + timestamp);

		final String request;
		// The two templates differ only in the social provider and social ID elements added for
		// Facebook members.
		if (facebookId == null) {
			// User-supplied values pass through escapeXml. Gender, site ID, time zone,
			// subscription flag, token, partner name and timestamp are inserted as they are.
			request = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
							"<member xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
							"<a:MemberID>0</a:MemberID>" +
							"<a:UserName>%s</a:UserName>" +
							"<a:Password>%s</a:Password>" +
							"<a:Email>%s</a:Email>" +
							"<a:Gender>%s</a:Gender>" +
							"<a:Zip>%s</a:Zip>" +
							"<a:SiteID>%s</a:SiteID>" +
							"<a:TimeZoneCode>%s</a:TimeZoneCode>" +
							"<a:HomeNetworkID>1</a:HomeNetworkID>" +
							"<a:EmailHTML>true</a:EmailHTML>" +
							"<a:NoEmail>false</a:NoEmail>" +
							"<a:DefaultSubscriptions>%s</a:DefaultSubscriptions>" +
							"<a:DOB>%s</a:DOB>" +
							"</member>" +
							"<token>%s</token>" +
							"<partnerCode>%s</partnerCode>" +
							"<timestamp>%s</timestamp>" +
							"</CreateUpdateMember>",
					escapeXml(username), escapeXml(password), escapeXml(username), gender, escapeXml(zipcode), _siteId, timeZoneCode, subscribe, escapeXml(birthDate),
					token, _partnerName, timestamp);
		} else {
			request = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
							"<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
							"<member xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
							"<a:MemberID>0</a:MemberID>" +
							"<a:UserName>%s</a:UserName>" +
							"<a:Password>%s</a:Password>" +
							"<a:Email>%s</a:Email>" +
							"<a:Gender>%s</a:Gender>" +
							"<a:Zip>%s</a:Zip>" +
							"<a:SiteID>%s</a:SiteID>" +
							"<a:TimeZoneCode>%s</a:TimeZoneCode>" +
							"<a:HomeNetworkID>1</a:HomeNetworkID>" +
							"<a:EmailHTML>true</a:EmailHTML>" +
							"<a:NoEmail>false</a:NoEmail>" +
							"<a:DefaultSubscriptions>%s</a:DefaultSubscriptions>" +
							"<a:DOB>%s</a:DOB>" +
							"<a:socialProviderID>1</a:socialProviderID>" +
							"<a:socialID>%s</a:socialID>" +
							"</member>" +
							"<token>%s</token>" +
							"<partnerCode>%s</partnerCode>" +
							"<timestamp>%s</timestamp>" +
							"</CreateUpdateMember>",
					escapeXml(username), escapeXml(password), escapeXml(username), gender, escapeXml(zipcode), _siteId, timeZoneCode, subscribe, escapeXml(birthDate),
					escapeXml(facebookId), token, _partnerName, timestamp);
		}

		// CreateUpdateMember is sent as a POST with this XML body through callPost.
		final TritonXmlHandler handler = new TritonXmlHandler(CREATE_MEMBER_TAGS);
		callPost("CreateUpdateMember", request, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();

				// A parsed response still needs Status SUCCESS. Otherwise the server's Message, or
				// a generic text when it is empty, is shown.
				if ("SUCCESS".equals(data.getValue("Status"))) {
					String memberId = data.getValue("MemberID");
					// The login type is Facebook exactly when a Facebook ID was supplied.
					onUserLoggedIn(memberId, username, password, facebookId != null);
				} else {
					String message = data.getValue("Message");
					message = TextUtils.isEmpty(message) ? activity.getString(R.string.triton_create_failed) : message;
					AlertDialogFragment.newInstance(message, false).show(activity.getSupportFragmentManager(), "alert");
				}
			}

			@Override
			public void onLoadError(TritonXmlHandler data) {
				_loading.dismissAllowingStateLoss();
				final String errorMessage = data.isError() ? data.getErrorMessage() : activity.getString(R.string.triton_create_failed);
				AlertDialogFragment.newInstance(errorMessage, false).show(activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	/**
	 * Make a call to the specified API.
	 * 
	 * @param api			A {@link String} containing the API path and query.
	 * @param xmlHandler	A {@link TritonXmlHandler} that will parse the result.
	 * @param handler		A {@link TritonLoadHandler} to be notified about load completed or failed.
	 */
	private void call(final String api, final TritonXmlHandler xmlHandler, final TritonLoadHandler handler) {
		// Every GET goes to the same service base, with api holding both the path and the query
		// string.
		final String url = "https://api.enticent.com/Subscriptions.svc/" + api;
		final TritonXmlRequest request = new TritonXmlRequest(Request.Method.GET, url, null, xmlHandler, handler, handler);
		// The tag ties the request to this client so endSession's cancelAll(this) can remove it.
		request.setTag(this);
		provider.getRequestQueue().add(request);
	}

	private void callPost(final String api, final String body, final TritonXmlHandler xmlHandler, final TritonLoadHandler handler) {
		final String url = "https://api.enticent.com/Subscriptions.svc/" + api;
		// Same as call except the method is POST and body carries the XML payload.
		final TritonXmlRequest request = new TritonXmlRequest(Request.Method.POST, url, body, xmlHandler, handler, handler);
		request.setTag(this);

		provider.getRequestQueue().add(request);
	}

	/**
	 * Pick a random password of the specified length.
	 */
	public String generateRandomPassword(int passwordLength) {
		// Each character is drawn uniformly from the 36 in passwordChars. A length of 8 gives 36^8
		// combinations, and a length of 0 returns an empty string.
		final StringBuilder password = new StringBuilder(passwordLength);
		for (int i = 0; i < passwordLength; i++) {
			password.append(passwordChars[_random.nextInt(passwordChars.length)]);
		}
		return password.toString();
	}

	//endregion

	//region Support

    private static String getToken(String secretKey, String data) {
		// The MD5 digest is taken over data followed by the secret key, encoded as UTF-8.
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update((data + secretKey).getBytes("UTF-8"));
			final byte[] buffer = digest.digest();

			final StringBuilder token = new StringBuilder(32);
			for (byte b : buffer) {
				// Each of the 16 digest bytes becomes two uppercase hex digits, for 32 characters
				// in total.
				token.append(String.format("%02X", b));
			}

			return token.toString();
		} catch (Exception e) {
			// On any exception the token is an empty string, and the request still goes out with
			// it.
			Log.e(TAG, "Exception while generating token: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Escape a value for use as XML element content.
	 */
	private static String escapeXml(String value) {
		// TextUtils.htmlEncode replaces characters such as <, > and & with entities so values
		// cannot break the XML structure. A null value stays null.
		return value != null ? TextUtils.htmlEncode(value) : null;
	}

	private static Calendar noonToday() {
		// Uses the device's default time zone, so "noon" means local noon today.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		// Returns true for an empty subset. It stops at the first string missing from the
		// superset.
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	//endregion

	//region Handlers

	private static class TritonXmlHandler extends DefaultHandler {
		/**
		 * A SAX handler that keeps one text buffer per expected tag, plus a flag and message for
		 * server sync errors. A new handler is built for each request because its state is not
		 * cleared between documents.
		 */
		private final HashMap<String, StringBuilder> _collectedTags;
		private final String[] _expectedTags;

		/**
		 * Holds the local name of the element being read. endElement clears it, so text after a
		 * closing tag is not collected.
		 */
		private String _currentElement = "";
		/**
		 * Created when a messageText element starts. It stays null when no such element appears,
		 * and getErrorMessage then returns null.
		 */
		private StringBuilder _errorMessage;
		private boolean _isSyncError = false;

		public TritonXmlHandler(String[] expectedTags) {
			_expectedTags = expectedTags;
	    	_collectedTags = new HashMap<>(expectedTags.length);
		}
		
		public boolean isError() {
			return _isSyncError;
		}

		public String getErrorMessage() {
			return _errorMessage != null && _errorMessage.length() > 0 ? _errorMessage.toString() : null;
		}
		
		public String getValue(String propertyName) {
			StringBuilder builder = _collectedTags.get(propertyName);
			return builder != null ? builder.toString() : null;
		}
		
		@Override
		public void startDocument() {
			// Seeds an empty buffer for every expected tag, so after parsing getValue returns ""
			// for absent tags. Before parsing starts it returns null.
			_isSyncError = false;
			for (String tag : _expectedTags) {
				_collectedTags.put(tag, new StringBuilder());
			}
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) {
			// A SynchError element anywhere marks the whole response as an error, and
			// TritonLoadHandler then routes it to onLoadError.
			_currentElement = localName;
			if ("SynchError".equals(localName)) {
				_isSyncError = true;
			} else if ("messageText".equals(localName)) {
				_errorMessage = new StringBuilder();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text inside messageText always goes to the error buffer. This is checked before the
			// collected tags, even when messageText is also an expected tag.
			if ("messageText".equals(_currentElement)) {
				_errorMessage.append(ch, start, length);
			} else if (_collectedTags.containsKey(_currentElement)) {
				// characters may be called several times for one element, so the text is appended
				// rather than replaced.
				_collectedTags.get(_currentElement).append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			_currentElement = "";
		}
	}

	/**
	 * Adapts Volley's success and error callbacks into onLoadComplete and onLoadError. It keeps
	 * the XML handler so error callbacks can still show whatever was parsed.
	 */
	private static abstract class TritonLoadHandler implements Response.Listener<DefaultHandler>, Response.ErrorListener {
		private final TritonXmlHandler _handler;

		public TritonLoadHandler(TritonXmlHandler handler) {
			_handler = handler;
		}

		public abstract void onLoadComplete(TritonXmlHandler data);

		public abstract void onLoadError(TritonXmlHandler data);

		@Override
		public void onResponse(DefaultHandler handler) {
			// The cast holds because call and callPost build each request with a TritonXmlHandler.
			// A parsed SynchError counts as an error even though the HTTP request succeeded.
			final TritonXmlHandler xmlHandler = (TritonXmlHandler) handler;
			if (xmlHandler.isError()) {
				onLoadError(xmlHandler);
			} else {
				onLoadComplete(xmlHandler);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// On a network or HTTP failure the handler usually holds no SynchError, so isError is
			// false and callers use their generic fallback text.
			onLoadError(_handler);
		}
	}

	//endregion

}
