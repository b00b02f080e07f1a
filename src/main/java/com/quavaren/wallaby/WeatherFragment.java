/*
 * Shows a weather panel that finds the device's location and fetches and displays the current
 * weather for it. A refresh runs from onOpened or the turn-on button through updateLocation, which
 * checks the enabled flag, system location mode and Play Services. It then goes to
 * continueLocationUpdate for the permission and location-settings checks, and gets a recent
 * last-known fix or a one-shot location update. A fix goes to requestWeather, whose Volley result
 * lands in onResponse or onErrorResponse and then updateDisplay, which schedules the next refresh
 * in fifteen minutes. The enabled flag and temperature unit live in the "settings" preferences and
 * are kept in step with other screens through local setting-change broadcasts.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;
import com.quavaren.wallaby.feature.FeatureColors;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;

/**
 * The fragment is itself the Volley success and error listener, so requestWeather passes this for
 * both.
 */
@SuppressWarnings("WeakerAccess")
public class WeatherFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {
	private static final String TAG = "WeatherFragment";

	private static final String EXTRA_TEXT_COLOR = "com.quavaren.wallaby.TEXT_COLOR";
	/**
	 * Key under which _isResolvingError survives fragment recreation.
	 */
	private static final String SAVE_IS_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";
	/**
	 * Argument key for the caller's unit preference, used only when no unit has been stored yet.
	 */
	public static final String SETTING_APP_SETTING_CELSIUS = "com.quavaren.wallaby.APP_SETTING_CELSIUS";
	/**
	 * Request code shared by the location-settings resolution and the Play Services error dialog;
	 * onActivityResult handles only this code.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 20149;
	public static final String SETTING_FULL_MENU = "com.quavaren.wallaby.FULL_MENU";
	/**
	 * Preference key for the weather on/off flag; a missing value reads as enabled.
	 */
	private static final String STORAGE_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
	private static final String STORAGE_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 246;

	/**
	 * The text colour, unit fallback and layout choice travel as arguments so they are restored
	 * when the system recreates the fragment.
	 */
	public static WeatherFragment newInstance(@ColorInt int color, boolean useCelsius, boolean fullMenu) {
		WeatherFragment fragment = new WeatherFragment();

		Bundle bundle = new Bundle(3);
		bundle.putInt(EXTRA_TEXT_COLOR, color);
		bundle.putBoolean(SETTING_APP_SETTING_CELSIUS, useCelsius);
		bundle.putBoolean(SETTING_FULL_MENU, fullMenu);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Defaults to true, so weather is on until something stores false.
	 */
	public static boolean isWeatherEnabled(SharedPreferences sharedPreferences) {
		return sharedPreferences.getBoolean(STORAGE_ENABLED, true);
	}

	public static void setWeatherEnabled(SharedPreferences sharedPreferences, boolean enabled) {
		sharedPreferences.edit().putBoolean(STORAGE_ENABLED, enabled).apply();
	}

	/**
	 * The boolean is only the fallback for a device with no stored unit; onAttach passes the
	 * argument flag here.
	 */
	public static boolean isWeatherUnitCelcius(SharedPreferences sharedPreferences, boolean useCelsius) {
		return sharedPreferences.getBoolean(STORAGE_CELSIUS, useCelsius);
	}

	public static void setWeatherUnitCelcius(SharedPreferences sharedPreferences, boolean enabled) {
		sharedPreferences.edit().putBoolean(STORAGE_CELSIUS, enabled).apply();
	}

	private VolleyProvider _volleyProvider;
	private PlayServicesSupportProvider _playServicesSupportProvider;
	/**
	 * Once a check succeeds, later callers skip checkPlayServices through the short-circuit in
	 * enableWeather and updateLocation.
	 */
	private boolean _isPlayServicesAvailable = false;
	/**
	 * Kept from the last check so showPlayServicesResolution can show the dialog for that exact
	 * status.
	 */
	private int _playServicesResultCode = ConnectionResult.SUCCESS;
	/**
	 * Restored in onCreateView, saved in onSaveInstanceState and cleared when the
	 * REQUEST_CHECK_SETTINGS result arrives.
	 */
	private boolean _isResolvingError = false;
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Wall-clock millis of the last updateDisplay call; zero until then, so the first onOpened
	 * waits only the 100 ms minimum.
	 */
	private long _lastLocationUpdate = 0;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable instance lets onClosed cancel every refresh posted by onOpened or
	 * updateDisplay with one removeCallbacks.
	 */
	private final Runnable _updateRunnable = this::updateLocation;

	private boolean _isUnitCelsius;
	/**
	 * Set just before this fragment broadcasts a setting change, so the receiver ignores that one
	 * echo of its own broadcast.
	 */
	private boolean _broadcastingSettingChange;
	private String _apiKey;
	private String _endpointFormat;
	private String _imageLinkFormat;
	private String _temperatureFormat;
	private String _temperatureFormatCelsius;
	private SharedPreferences _sharedPreferences;
    /**
     * Last successfully parsed weather; it is redrawn after errors and when the unit changes.
     */
    private Weather _lastResponse;

	/**
	 * At most one weather request is kept; it is cancelled when replaced or when the panel closes.
	 */
	private JsonObjectRequest _request;

	private TextView _turnOnButton;
	private View _content;
	private TextView _date;
	private View _progress;
	private NetworkImageView _image;
	private TextView _temperature;
	private TextView _status;
	private ImageView _divider;

	/**
	 * Picks both the layout and the rendering branch in updateDisplay; weatherSymbol exists only
	 * in the full-menu layout.
	 */
	private boolean fullMenu;
	TextView weatherSymbol;

	// Location permission
	private String[] _locationPermission;
	/**
	 * Set when the permission dialog is refused; onResume acts on it so disabling and the snackbar
	 * happen once the fragment is resumed.
	 */
	private boolean _wasPermissionDenied;

	/**
	 * The casts require the host context to implement VolleyProvider and
	 * PlayServicesSupportProvider, otherwise attaching throws ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		_volleyProvider = (VolleyProvider) context;
		_playServicesSupportProvider = (PlayServicesSupportProvider) context;
		_endpointFormat = getString(R.string.weather_api_endpoint_format);
		_apiKey = getString(R.string.settings_weather_api_key);
		_imageLinkFormat = getString(R.string.weather_image_link_format);
		_temperatureFormat = getString(R.string.weather_temperature_format);
		_temperatureFormatCelsius = getString(R.string.weather_temperature_celsius_format);
		_sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// A stored unit wins; without one the argument flag is used, and without arguments
		// Fahrenheit (false).
		_isUnitCelsius = isWeatherUnitCelcius(_sharedPreferences,
				getArguments() != null && getArguments().getBoolean(SETTING_APP_SETTING_CELSIUS));

		// Null when the manifest declares no location permission, which makes
		// continueLocationUpdate return without doing anything.
		_locationPermission = bestLocationPermission(context);
		fullMenu = getArguments() != null && getArguments().getBoolean(SETTING_FULL_MENU, false);
		Log.d(TAG, "location permission requested: " + Arrays.toString(_locationPermission));
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restored before inflation so the flag is correct before any callback runs.
		if (savedInstanceState != null) {
			_isResolvingError = savedInstanceState.getBoolean(SAVE_IS_RESOLVING_ERROR);
		}

		View view = inflater.inflate(fullMenu ?
				R.layout.fragment_weather_full_menu : R.layout.fragment_weather, container, false);

		// Consume touches so that they do not pass through to underlying menu
		//noinspection ConstantConditions,AndroidLintClickableViewAccessibility
		view.setOnTouchListener((v, event) -> {
			// Returning true consumes every touch; performClick on ACTION_UP keeps click handling
			// and accessibility working for the consumed gesture.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				v.performClick();
			}

			return true;
		});

		_turnOnButton = view.findViewById(R.id.weatherTurnOnButton);
		_content = view.findViewById(R.id.weatherContent);
		_date = view.findViewById(R.id.weatherDate);
		_progress = view.findViewById(R.id.weatherProgress);
		_image = view.findViewById(R.id.weatherImage);
		_temperature = view.findViewById(R.id.weatherTemperature);
		_status = view.findViewById(R.id.weatherStatus);
		_divider = view.findViewById(R.id.weatherDivider);

		// Black is used only when there are no arguments; newInstance always supplies a colour.
		@ColorInt int color = Color.BLACK;
		if (getArguments() != null) {
			color = getArguments().getInt(EXTRA_TEXT_COLOR);
		}

		_turnOnButton.setTextColor(color);
		_date.setTextColor(color);
		_temperature.setTextColor(color);
		_status.setTextColor(color);

		// The full-menu layout shows a text weather symbol in the text colour, while the compact
		// layout tints its divider instead.
		if (fullMenu) {
			weatherSymbol = view.findViewById(R.id.text_weather_full_symbol);
			weatherSymbol.setTextColor(color);
		} else {
			_divider.setImageDrawable(FeatureColors.createDividerDrawable(getResources(), color, FeatureColors.ImagePosition.NONE));
		}

		//noinspection ConstantConditions
		if (_turnOnButton != null) {
			_turnOnButton.setOnClickListener((v)-> onTurnOnClick());
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//noinspection ConstantConditions
		if (getActivity() != null) {
			// The fused client is created once an activity exists; the location methods below use
			// it without null checks and depend on this having run.
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		// Listens only for the weather on/off and unit settings; the matching unregister is in
		// onStop.
		AppSettingsCommon.registerSettingChangeReceiverForSettings(getContext(), _settingChangedReceiver, SettingType.WEATHER, SettingType.WEATHER_UNIT);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// Handles a refused permission here: it persists "off", broadcasts it, shows the turn-on
		// button, then offers the app-details settings screen.
		if (_wasPermissionDenied) {
			_wasPermissionDenied = false;
			disableWeather();
			showPermissionInfo();
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		// Pausing cancels the scheduled refresh and any in-flight request; onOpened is what
		// schedules refreshing again.
		onClosed();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SAVE_IS_RESOLVING_ERROR, _isResolvingError);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

		//noinspection ConstantConditions
		if (getContext() != null) {
			// Pairs with the registration in onStart so no broadcast reaches a stopped fragment.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
		}

		// Removing location updates if still enabled
		fusedLocationClient.removeLocationUpdates(locationCallback);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dropping view references after the view is destroyed; onErrorResponse checks _progress
		// for null before using it.
		_turnOnButton = null;
		_content = null;
		_date = null;
		_progress = null;
		_image = null;
		_temperature = null;
		_status = null;
		_divider = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On RESULT_OK the whole updateLocation path reruns with the corrected settings; any other
		// result leaves the panel as it is.
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			_isResolvingError = false;
			if (resultCode == RESULT_OK) {
				updateLocation();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_REQUEST_LOCATION) {
			Log.d(TAG, "onRequestPermissionsResult");
			// Any single grant is enough because checkLocationPermission accepts either fine or
			// coarse; for example, fine refused but coarse granted still continues with an
			// approximate fix.
			if (Arrays.stream(grantResults).anyMatch((r)-> r == PackageManager.PERMISSION_GRANTED)) {
				continueLocationUpdate();
			} else {
				_wasPermissionDenied = true;
			}
		}
	}

	/**
	 * One shared callback instance, so every removeLocationUpdates call matches the registration
	 * made in requestLocationUpdates.
	 */
	private final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			Log.d(TAG, "onLocationAvailability: " + locationAvailability);
		}

		@Override
		public void onLocationResult(@NonNull LocationResult locationResult) {
			Log.d(TAG, "onLocationResult: " + locationResult);
			// A result without a fix is ignored and leaves the request running.
			if (locationResult.getLastLocation() == null) return;
			for (Location l : locationResult.getLocations()) {
				Log.d(TAG, "onLocationResult location: " + l);
			}

			onLocationChanged(locationResult.getLastLocation());
		}
	};

	/**
	 * Handles a fix from either the live callback or the recent last-known location.
	 */
	private void onLocationChanged(Location location) {
		Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() +
				", Age: " + (System.currentTimeMillis() - location.getTime()));

		// Stop location listener as fast as we can
		fusedLocationClient.removeLocationUpdates(locationCallback);

		requestWeather(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// updateDisplay with a null value still records the time and schedules the next refresh,
		// but changes the display only when a cached response exists.
		Log.e(TAG, "Error loading weather data: " + error.getMessage(), error);
		// Attempt to display last successful fetch
		updateDisplay(_lastResponse);
		// With no cached data the spinner and the "getting location" text are cleared, leaving the
		// panel empty instead of loading forever.
		if (_lastResponse == null && _progress != null) {
			// Nothing to show yet, so stop the loading state
			_progress.setVisibility(View.INVISIBLE);
			_status.setText(null);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			// Weather parses the JSON; a JSONException means the body did not have the expected
			// shape.
			Weather weather = new Weather(response);

			updateDisplay(weather);
		} catch (JSONException e) {
			// Shouldn't happen
			Log.e(TAG, "JSONException parsing weather data: " + e.getMessage(), e);

			// Revert to last good response
			updateDisplay(_lastResponse);
		}
	}

	private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive: " + intent.getAction() + " " + intent.getType() + (_broadcastingSettingChange ? " (from self)" : ""));
			// Clears the flag on the first broadcast received after this fragment's own change and
			// drops that broadcast.
			if (_broadcastingSettingChange) {
				_broadcastingSettingChange = false;
				return;
			}

			// Null means the broadcast was not about the on/off setting, so the unit setting is
			// tried next.
			Boolean enabled = AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER, intent);
			if (enabled != null) {
				if (enabled) {
					enableWeather();
				} else {
					// Turned off elsewhere: only the turn-on button is shown, because the sender
					// has already stored the value.
					showWeather(false);
				}

				return;
			}

			Boolean isCelsius = AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER_UNIT, intent);
			if (isCelsius != null) {
				// A unit change re-renders the cached weather with no new fetch, since the
				// response carries both temperature values.
				_isUnitCelsius = isCelsius;
				if (_lastResponse != null) {
					updateDisplay(_lastResponse);
				}
			}
		}
	};

	@SuppressWarnings("unused")
	public void onTurnOnClick() {
		// The value is persisted and the echo flag is set before broadcasting, so other listeners
		// read the new value and this fragment skips its own broadcast.
		_sharedPreferences.edit().putBoolean(STORAGE_ENABLED, true).apply();
		_broadcastingSettingChange = true;
		AppSettingsCommon.broadcastSettingChange(getActivity(), SettingType.WEATHER, true);

		enableWeather();
	}

	public void onOpened() {
		Log.d(TAG, "onOpened");

		if (_sharedPreferences.getBoolean(STORAGE_ENABLED, true)) {
			// Fifteen minutes in millis (900000); diff is the time left until the next refresh is
			// due. Example: a display update 10 minutes ago gives 900000 - 600000 = 300000, so the
			// refresh runs in five minutes. An update over 15 minutes ago, or none, gives a
			// negative diff and the refresh runs after 100 ms.
			long m = 15 * 60 * 1000;
			long diff = m - (System.currentTimeMillis() - _lastLocationUpdate);
			_handler.postDelayed(_updateRunnable, Math.max(100, diff));
		} else {
			// Disabled: show the turn-on button without starting any location work.
			showWeather(false);
		}
	}

	public void onClosed() {
		Log.d(TAG, "onClosed");
		_handler.removeCallbacks(_updateRunnable);

		if (_request != null) {
			_request.cancel();
		}
	}

	/**
	 * Checks run in order: system location mode, then Play Services (skipped once a check has
	 * succeeded), then updateLocation, which repeats all of them together with the enabled flag.
	 */
	private void enableWeather() {
		if (!isLocationEnabled()) {
			showLocationSettings();
		} else if (!_isPlayServicesAvailable && !checkPlayServices()) {
			showPlayServicesResolution();
		} else {
			updateLocation();
		}
	}

	private void disableWeather() {
		// The mirror of onTurnOnClick: persist, mark the echo, broadcast, then hide the content.
		_sharedPreferences.edit().putBoolean(STORAGE_ENABLED, false).apply();
		_broadcastingSettingChange = true;
		AppSettingsCommon.broadcastSettingChange(getActivity(), SettingType.WEATHER, false);

		showWeather(false);
	}

	private void updateLocation() {
		// If any precondition fails, the content is hidden and the turn-on button shown, and
		// location updates are stopped.
		if (!_sharedPreferences.getBoolean(STORAGE_ENABLED, true) || !isLocationEnabled() || (!_isPlayServicesAvailable && !checkPlayServices())) {
			Log.d(TAG, "updateLocation weather off");

			showWeather(false);
		} else {
			Log.d(TAG, "updateLocation getting location");

			if (fullMenu) {
				// Full weekday name, standalone month name and day in the device locale; the
				// compact layout upper-cases it.
				_date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault()).format(new Date()));
				_status.setText(R.string.weather_getting_location_full);
			} else {
				_date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault()).format(new Date()).toUpperCase(Locale.getDefault()));
				_status.setText(R.string.weather_getting_location);
			}

			// The spinner stays visible until updateDisplay gets a weather value or
			// onErrorResponse finds nothing cached.
			_progress.setVisibility(View.VISIBLE);
			showWeather(true);

			continueLocationUpdate();
		}
	}

	private void continueLocationUpdate() {
		// Needs an attached activity for dialogs and settings checks, and a manifest-declared
		// permission to request.
		if (getContext() == null  || getActivity() == null || _locationPermission == null) {
			return;
		}

		if (!checkLocationPermission()) {
			// When a rationale is due, the dialog's positive button requests permission and its
			// negative button disables weather. The permission result comes back through
			// onRequestPermissionsResult, which re-enters this method on a grant.
			if (shouldShowRequestLocationPermissionRationale()) {
				Log.d(TAG, "continueLocationUpdate no permission should show rationale");
				AlertDialogFragment f = AlertDialogFragment.newInstance(getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), true);
				f.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
					@Override
					public void onAlertDialogPositiveButton(AlertDialogFragment f) {
						Log.d(TAG, "continueLocationUpdate confirm rationale");
						requestPermissions(_locationPermission, PERMISSION_REQUEST_LOCATION);
					}

					@Override
					public void onAlertDialogNegativeButton(AlertDialogFragment f) {
						disableWeather();
					}
				});
				f.show(getChildFragmentManager(), "permission rationale");
			} else {
				Log.d(TAG, "continueLocationUpdate no permission requesting");
				requestPermissions(_locationPermission, PERMISSION_REQUEST_LOCATION);
			}
		} else {
			Log.d(TAG, "continueLocationUpdate has permission");
			// Removes any request still registered so only the new one can deliver a fix.
			fusedLocationClient.removeLocationUpdates(locationCallback);

			LocationRequest locationRequest = buildLocationRequest();

			// Asks Play Services whether current device settings can satisfy this request before
			// any location is requested.
			LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest)
					.build();
			SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
			settingsClient.checkLocationSettings(settingsRequest)
					.addOnCompleteListener(getActivity(), (task -> {
						try {
							LocationSettingsResponse locationSettingsResponse = task.getResult(ApiException.class);
							Log.d(TAG, "checkLocationSettings success: " + locationSettingsResponse);
							continueLocationRequestWithPermissionsAndSettingsVerified(locationRequest);
						} catch (ApiException e) {
							Log.d(TAG, "checkLocationSettings failed", e);

							switch (e.getStatusCode()) {
								// A resolvable failure hands the resolution to the host; the
								// result returns in onActivityResult, and the return skips
								// disableWeather.
								case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
									if (e instanceof ResolvableApiException) {
										try {
											_playServicesSupportProvider.startResolutionForResult(this, (ResolvableApiException) e, REQUEST_CHECK_SETTINGS);
											return;
										} catch (IntentSender.SendIntentException e1) {
											Log.d(TAG, "Error while trying to resolve", e1);
										}
									}
									break;
								case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
									Log.d(TAG, "Change unavailable");
									break;
							}
							// Unresolvable settings, a failed resolution launch and any other
							// status code all turn weather off.
							disableWeather();
						}
					}));
		}
	}

	@SuppressLint("MissingPermission")
	private void continueLocationRequestWithPermissionsAndSettingsVerified(LocationRequest locationRequest) {
		if (getActivity() == null) return;
		//noinspection MissingPermission
		fusedLocationClient.getLastLocation()
				.addOnCompleteListener(getActivity(), (task -> {
					// A result arriving after the fragment stops being resumed is dropped, so no
					// display work is done for a paused panel.
					if (!isResumed()) return;

					if (task.isSuccessful()) {
						Location location = task.getResult();

						Log.d(TAG, "getLastLocation successful: " + location);
						// A last-known fix is used only if younger than one hour: 60 * 60 *
						// 1_000_000_000 ns is 3.6e12. Example: a fix 90 minutes old gives fix time
						// + 1 hour < now, so a fresh update is requested instead.
						if (location == null
								|| location.getElapsedRealtimeNanos() + 60 * 60 * 1_000_000_000L
								< SystemClock.elapsedRealtimeNanos()) {
							requestLocationUpdates(locationRequest);
						} else {
							onLocationChanged(location);
						}
					} else {
						// A failed lookup falls back to a live update request instead of giving
						// up.
						Log.d(TAG, "getLastLocation failed", task.getException());
						requestLocationUpdates(locationRequest);
					}
				}));
	}

	@SuppressLint("MissingPermission")
	private void requestLocationUpdates(LocationRequest locationRequest) {
		Log.d(TAG, "requesting location updates");
		// Permission was checked in continueLocationUpdate before this call chain started.
		fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
	}

	private static LocationRequest buildLocationRequest() {
		// Balanced power accuracy is enough for city-level weather; setNumUpdates(1) ends the
		// request after the first fix.
		return LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
				.setInterval(500)
				.setFastestInterval(500)
				.setNumUpdates(1);
	}

	/**
	 * Toggles between the content and the turn-on button; hiding also stops pending location
	 * updates.
	 */
	private void showWeather(boolean enabled) {
		if (enabled) {
			_turnOnButton.setVisibility(View.GONE);
			_content.setVisibility(View.VISIBLE);
		} else {
			_turnOnButton.setVisibility(View.VISIBLE);
			_content.setVisibility(View.GONE);

			//noinspection ConstantConditions
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
	}

	private void requestWeather(double latitude, double longitude) {
		// The endpoint format takes latitude, longitude and the API key, in that order.
		String url = String.format(Locale.getDefault(), _endpointFormat, latitude, longitude, _apiKey);
		Log.d(TAG, "requestWeather: " + url);

		// Cancelling the earlier request means only the latest location's response reaches the
		// listeners.
		if (_request != null) {
			_request.cancel();
		}

		// With a null body Volley's JsonObjectRequest uses GET.
		_request = new JsonObjectRequest(url, null, this, this);
		_volleyProvider.getRequestQueue().add(_request);
	}

	private void updateDisplay(Weather weather) {
		// Runs for every outcome, including a null weather, so a refresh is always rescheduled
		// after each attempt.
		_lastLocationUpdate = System.currentTimeMillis();
		_handler.postDelayed(_updateRunnable, 15 * 60 * 1000);

		if (weather != null) {
			_lastResponse = weather;

			if (fullMenu) {
				weatherSymbol.setText(weather.getWeatherString());
				_status.setText(weather.city);
				// weather.celsius and weather.temperature are both kept; the unit flag only
				// chooses which one is shown.
				_temperature.setText(getString(R.string.weather_temperature_format_full, _isUnitCelsius ? weather.celsius : weather.temperature));
			} else {
				// The compact layout loads the condition icon through the shared image loader; the
				// description doubles as accessibility text.
				_image.setImageUrl(String.format(Locale.getDefault(), _imageLinkFormat, weather.icon), _volleyProvider.getImageLoader());
				_image.setContentDescription(weather.description);

				_status.setText(weather.city.toUpperCase(Locale.getDefault()));
				if (_isUnitCelsius) {
					_temperature.setText(String.format(Locale.getDefault(), _temperatureFormatCelsius, weather.celsius));
				} else {
					_temperature.setText(String.format(Locale.getDefault(), _temperatureFormat, weather.temperature));
				}
			}

			_progress.setVisibility(View.INVISIBLE);
		}
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();

		// Stores the status code as well, so showPlayServicesResolution can show the dialog for
		// that status.
		_playServicesResultCode = playServices.isGooglePlayServicesAvailable(requireContext());
		_isPlayServicesAvailable = _playServicesResultCode == ConnectionResult.SUCCESS;

		return _isPlayServicesAvailable;
	}

	private boolean isLocationEnabled() {
		boolean ret = false;
		if (getActivity() == null) return false;

		try {
			// LOCATION_MODE other than off counts as enabled.
			ret = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
		} catch (Settings.SettingNotFoundException e) {
			// Without LOCATION_MODE, any non-empty allowed-providers list counts as enabled.
			ret = !TextUtils.isEmpty(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
		}

		return ret;
	}

	private void showPermissionInfo() {
		if (getContext() != null) {
			// The intent opens this app's details screen, where location permission can be granted
			// again.
			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
					.addCategory(Intent.CATEGORY_DEFAULT);
			// The snackbar is anchored to the turn-on button, which disableWeather has just made
			// visible.
			Snackbar.make(_turnOnButton, getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
					.setAction(R.string.weather_change_settings, (v) -> {
						try {
							//noinspection ConstantConditions
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// TODO Show error message
						}
					})
					.show();
		}
	}

	/**
	 * The positive button opens system location settings; the negative button does nothing, so
	 * weather stays hidden until the user turns it on again.
	 */
	private void showLocationSettings() {
		AlertDialogFragment f = AlertDialogFragment.newInstance(R.string.weather_location_settings, true);
		f.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton(AlertDialogFragment f) {
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// TODO Show error message
				}
			}

			@Override
			public void onAlertDialogNegativeButton(AlertDialogFragment f) {
			}
		});
		f.show(getChildFragmentManager(), "alert");
	}

	private void showPlayServicesResolution() {
		//noinspection ConstantConditions
		GoogleApiAvailability.getInstance().showErrorDialogFragment(requireActivity(), _playServicesResultCode, REQUEST_CHECK_SETTINGS);
	}

	private boolean checkLocationPermission() {
		// Either location permission is enough.
		return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean shouldShowRequestLocationPermissionRationale() {
		// Returns true as soon as any requested permission needs a rationale.
		if (_locationPermission == null || _locationPermission.length == 0) return false;

		for (String s : _locationPermission) {
			//noinspection ConstantConditions
			if (shouldShowRequestPermissionRationale(s)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns only the location permissions the manifest declares: both gives fine then coarse,
	 * one gives just that one, and neither, a null list or a lookup exception gives null.
	 */
	private static String[] bestLocationPermission(Context context) {
		// Only the location permissions declared in the manifest are requested
		boolean fine = false;
		boolean coarse = false;
		try {
			String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (permissions == null) return null;
			for (String s : permissions) {
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(s)) {
					fine = true;
				} else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(s)) {
					coarse = true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while checking for permissions: " + e.getMessage(), e);
		}

		if (fine) {
			if (coarse) {
				return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
			} else {
				return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
			}
		} else if (coarse) {
			return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
		}

		return null;
	}
}
