/*
 * Records microphone audio into timestamped .m4a files, lists them newest first, and lets the user
 * play, send or swipe-delete each one. The fragment reads a RecordAudio feature from its arguments
 * to fill and color its views, and the record button toggles between startRecording and
 * stopRecording. A main-thread Handler counts down once per second and stops the recording when
 * the count passes zero. Each stop restarts a loader that scans the storage directory in the
 * background and hands a sorted list to the adapter. Playback goes through AudioManager, whose
 * state callback marks the playing row, while the _isRecording and _isPlaying flags turn repeated
 * stop calls into no-ops.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordAudio;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordAudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>> {
	private static final String TAG = RecordAudioFragment.class.getSimpleName();

	/**
	 * The same pattern both names new files in generateFilePath and parses dates back out of those
	 * names in the loader, so a listed recording's date is the second its recording began.
	 */
	private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	/**
	 * Ties the requestPermissions calls to onRequestPermissionsResult, which ignores results
	 * carrying any other code.
	 */
	private static final int PERMISSION_REQUEST_CODE = 245;

	/**
	 * One listed recording, with duration in whole seconds and date taken from the file name or,
	 * failing that, the file's modification time.
	 */
	static class RecordAudioFile implements Comparable<RecordAudioFile> {
		public final File filePath;
		public final int duration;
		public final Date date;

		public RecordAudioFile(File filePath, int duration, Date date) {
			this.filePath = filePath;
			this.duration = duration;
			this.date = date;
		}

		@Override
		public int compareTo(@NonNull RecordAudioFile other) {
			// Negated so that Collections.sort orders by descending date, putting a later
			// recording before an earlier one.
			return -(date.compareTo(other.date));
		}
	}

	/**
	 * Stores the feature under the key that onCreateView reads back, and onCreateView throws if it
	 * is absent.
	 */
	public static RecordAudioFragment newInstance(RecordAudio feature) {
		RecordAudioFragment fragment = new RecordAudioFragment();
		Bundle args = new Bundle(1);
		args.putParcelable("com.quavaren.wallaby.feature", feature);
		fragment.setArguments(args);
		return fragment;
	}

	private RecordAudioAdapter adapter;

	private boolean _isRecording = false;
	private boolean _isPlaying = false;
	private boolean _wasPermissionDenied = false;

	/**
	 * Seconds left in the current recording, set from the feature's duration and lowered by
	 * _countdownUpdate.
	 */
	private int _countdownTime = 0;

	private final Handler _handler = new Handler(Looper.getMainLooper());

	/**
	 * Shows the current count and then decrements it. With a duration of 3 it shows 3, 2, 1 and 0
	 * one second apart, and the tick showing 0 drops the count to -1 and calls stopRecording, so a
	 * recording lasts about the feature's duration in seconds.
	 */
	private final Runnable _countdownUpdate = new Runnable() {
		public void run() {
			// Clearing any pending copy first keeps exactly one tick queued, so an extra post
			// cannot make the countdown run faster.
			_handler.removeCallbacks(this);
			_status.setText(String.valueOf(_countdownTime));
			_countdownTime--;
			if (_countdownTime < 0) {
				stopRecording();
			} else {
				_handler.postDelayed(this, 1000);
			}
		}
	};

	private RecordAudio _feature;

	private String _filePath;

	private MediaRecorder _mediaRecorder;
	private AudioManager audioManager;
	/**
	 * Authority passed to FileProvider in onSendClick, built from the package name so it matches a
	 * provider declared under that name.
	 */
	private String _contentAuthority;

	private ColorStateList buttonColorStateList;
	private ColorStateList buttonTextColor;

	private TextView _title;
	private TextView _directions;
	private TextView _status;
	private TextView _disclaimer;
	private Button _playExample;
	private RecyclerView _listView;
	private ImageView _recordButton;
	private ImageView _recordButtonBackground;

	private int highlightColor;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		_contentAuthority = context.getPackageName() + ".fileprovider";

		// Recomputes _isPlaying on every playback state change and passes the current stream to
		// the adapter, so the preview highlight follows playback even when it is stopped outside
		// this fragment.
		audioManager = new AudioManager(context, this) {
			@Override
			protected void onPlaybackStateChanged(int newState) {
				String streamUrl = audioManager.getStreamUrl();
				// Counts as playing only while a stream URL is present as well.
				_isPlaying = audioManager.isPlaying() && streamUrl != null;
				if (adapter != null) {
					adapter.setPlayingUri(_isPlaying ? Uri.parse(streamUrl) : null);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_record_audio_v5, container, false);

        /* Consume all touch events on the root view */
		v.setOnTouchListener((v1, event) -> {
			// The root returns true for every touch so that touches do not fall through to views
			// underneath, and calling performClick on release keeps click handling intact for
			// accessibility.
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
				v1.performClick();

			return true;
		});

		_title = (TextView) v.findViewById(R.id.recordAudioTitle);
		_directions = (TextView) v.findViewById(R.id.recordAudioDirections);
		_status = (TextView) v.findViewById(R.id.recordAudioStatus);
		_disclaimer = (TextView) v.findViewById(R.id.recordAudioDisclaimer);
		_playExample = (Button) v.findViewById(R.id.recordAudioPlayExampleButton);
		_listView = (RecyclerView) v.findViewById(R.id.recordAudioList);
		_recordButton = (ImageView) v.findViewById(R.id.button_record_audio_record);
		_recordButtonBackground = (ImageView) v.findViewById(R.id.background_record_audio_record);

		if (getArguments() != null)
			_feature = getArguments().getParcelable("com.quavaren.wallaby.feature");

		// Every color and text below comes from the feature, so the view cannot be built without
		// it.
		if (_feature == null)
			throw new RuntimeException("Missing data");

		final int foregroundColor = _feature.getForegroundColor();

		buttonColorStateList = _feature.getButtonColorStateList();
		buttonTextColor = _feature.getButtonTextColor();

		highlightColor = _feature.getColors().getHighlight();

		v.setBackgroundColor(_feature.getBackgroundColor());

		FeatureColors colors = _feature.getColors();
		_title.setBackgroundColor(colors.getTitleBackground());
		_title.setTextColor(colors.getTitleText());
		_title.setText(_feature.getName());
		// Keeps the title on the bottom edge and chooses start or centered horizontal alignment
		// from the feature.
		_title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));


		// Empty directions leave the layout's own text and color in place, and the disclaimer
		// below follows the same rule.
		if (!TextUtils.isEmpty(_feature.getDirections())) {
			_directions.setText(_feature.getDirections());
			_directions.setTextColor(foregroundColor);
		}

		_status.setTextColor(foregroundColor);

		if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
			_disclaimer.setText(_feature.getDisclaimer());
			_disclaimer.setTextColor(foregroundColor);
		}

		// Without an example URL the button is removed from layout entirely instead of being left
		// with nothing to play.
		if (TextUtils.isEmpty(_feature.getExampleUrl())) {
			_playExample.setVisibility(View.GONE);
		} else {
			_playExample.setTextColor(buttonTextColor);
			_playExample.setBackgroundTintList(buttonColorStateList);
		}

		_recordButton.setImageTintList(_feature.getBigButtonColorStateList());

		_recordButtonBackground.setImageTintList(ColorStateList.valueOf(highlightColor));

		_listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		_listView.setHasFixedSize(true);

		// Set up onClick listeners
		if (_playExample != null)
			_playExample.setOnClickListener(view -> playExample());
		if (_recordButton != null)
			_recordButton.setOnClickListener(view -> doToggleRecording());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Drawable divider;
		if (getContext() != null) {
			// startRecording builds file names from this directory, so _filePath stays null if the
			// context is missing here.
			_filePath = getFileRoot(getContext()).getPath();

			divider = ContextCompat.getDrawable(getContext(), R.drawable.om_divider);
			if (divider != null) {
				DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
				itemDecoration.setDrawable(divider);
				_listView.addItemDecoration(itemDecoration);
			}

			// A swipe removes the row and deletes its file at once, and there is no undo step.
			RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(getContext()) {
				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
					adapter.removeItem(viewHolder.getBindingAdapterPosition());
				}
			};
			new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(_listView);

		}

		// The current playback state is applied before setAdapter, so the first binding already
		// marks a row that is playing.
		adapter = new RecordAudioAdapter();

		// Check if something is already playing
		if (audioManager.isPlaying() && audioManager.getStreamUrl() != null)
			adapter.setPlayingUri(Uri.parse(audioManager.getStreamUrl()));

		_listView.setAdapter(adapter);
		// initLoader reuses a loader that already exists, and with it any result it holds, or else
		// starts the first scan.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The denial is only flagged in the permission callback and shown here as a snackbar, and
		// the flag is cleared first so the snackbar appears once per denial.
		if (_wasPermissionDenied) {
			_wasPermissionDenied = false;
			showPermissionInfo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause ends both playback and recording, and it is the one place besides the error paths
		// where the recorder is released; startRecording otherwise reuses it.
		_handler.removeCallbacks(_countdownUpdate);
		stopPlaying();
		stopRecording();

		if (_mediaRecorder != null) {
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onPause runs before this method, so stopRecording, which writes to these views, has
		// already finished by the time they are dropped.
		_title = null;
		_directions = null;
		_status = null;
		_disclaimer = null;
		_playExample = null;
		_listView = null;
		_recordButton = null;
		_recordButtonBackground = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Only one permission is requested, so only the first result matters, and an empty
			// array from a cancelled request counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startRecording();
			else
				_wasPermissionDenied = true;
		}
	}

	// Loader Methods

	@NonNull
	@Override
	public Loader<List<RecordAudioFile>> onCreateLoader(int id, @Nullable Bundle args) {
		return new RecordAudioFileLoader(getActivity());
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data) {
		// The adapter copies the list's elements into its own list instead of keeping the loader's
		// list.
		adapter.setData(data);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<RecordAudioFile>> loader) {
		adapter.setData(null);
	}

	private static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {
		private static final String TAG = RecordAudioFileLoader.class.getSimpleName();

		private final Context _context;

		RecordAudioFileLoader(Context context) {
			super(context);
			_context = context;
		}

		@Override
		public List<RecordAudioFile> loadInBackground() {
			// Resolves the same directory that startRecording writes to, because both call
			// getFileRoot.
			File dir = getFileRoot(_context);
			File[] files = dir.listFiles();


			// listFiles returns null when the directory does not exist yet, as happens before the
			// first recording, and that case is treated as an empty list.
			if (files == null)
				files = new File[0];

			List<RecordAudioFile> tmp = new ArrayList<>(files.length);
			for (File f : files) {
				String name = f.getName();
				// Strips everything from the first dot on, so "abc.m4a" becomes "abc". A name that
				// fails to parse falls back to the file's modification time.
				int index = name.indexOf(".");
				if (index >= 0)
					name = name.substring(0, index);

				Date date;
				try {
					date = FILE_DATE_FORMAT.parse(name);
				} catch (ParseException e) {
					Log.w(TAG, "ParseException getting date from file name: " + name, e);
					date = new Date(f.lastModified());
				}

				// A file whose duration is not positive is deleted from disk. That covers files
				// MediaPlayer cannot open and, because of the whole-second rounding below,
				// recordings shorter than one second.
				int duration = getAudioFileDuration(f);
				if (duration > 0)
					tmp.add(new RecordAudioFile(f, duration, date));
				else
					f.delete();
			}

			// Relies on compareTo's reversed order to put the newest recording first.
			Collections.sort(tmp);

			return tmp;
		}

		private int getAudioFileDuration(File f) {
			Uri uri = Uri.fromFile(f);

			// MediaPlayer.create returns null when the file cannot be prepared, and that counts as
			// zero seconds.
			MediaPlayer mp = MediaPlayer.create(_context, uri);
			if (mp == null)
				return 0;

			// Converts milliseconds to whole seconds by truncating, so 2999 becomes 2 and 900
			// becomes 0.
			int duration = mp.getDuration() / 1000;
			mp.release();
			return duration;
		}
	}

	public void playExample() {
		startPlaying(_feature.getExampleUrl());
	}

	@SuppressWarnings("UnusedParameters")
	void onPreviewClick(boolean isSelected, RecordAudioFile file) {
		if (isSelected)
			stopPlaying();
		else
			startPlaying(file.filePath.getPath());
	}

	public void doToggleRecording() {
		if (_isRecording)
			stopRecording();
		else
			startRecording();
	}

	// File
	private void deleteRecording(RecordAudioFile file) {
		//noinspection ResultOfMethodCallIgnored
		file.filePath.delete();
	}

	// Permission

	private void showPermissionInfo() {
		if (getContext() == null)
			return;

		// Opens this app's details page in system settings, where the user can grant the
		// microphone permission.
		final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getContext().getPackageName()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
				.addCategory(Intent.CATEGORY_DEFAULT);

		// The snackbar is anchored to the record button, and its action opens settings, doing
		// nothing if no activity can handle that intent.
		Snackbar.make(_recordButton, getString(R.string.feature_record_audio_no_permission_short, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
				.setAction(R.string.feature_record_audio_permission_settings, view -> {
					try {
						startActivity(settingsIntent);
					} catch (ActivityNotFoundException e) {
						// Do nothing
					}
				})
				.show();


	}

	// Recording
	private void startRecording() {
		if (getContext() == null || getActivity() == null)
			return;

		// Without the permission, the app either shows a rationale dialog or requests the
		// permission directly, then returns in both cases. Recording begins later from
		// onRequestPermissionsResult once the user grants it.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
				AlertDialogFragment fragment = AlertDialogFragment.newInstance(getString(R.string.feature_record_audio_no_permission,
						getString(R.string.app_name)), true);
				fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
					@Override
					public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
						requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
					}

					@Override
					public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
						// Do nothing
					}
				});
				fragment.show(getChildFragmentManager(), "permission rationale");
			} else
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);

			return;
		}

		// Playback is stopped first so that the recording does not pick up audio from the speaker.
		audioManager.stop();
		_isPlaying = false;

		final String filePath = generateFilePath(_filePath);

		// MediaRecorder must be configured again for each recording. The audio source has to be
		// set before the output format, and the format before the output file and encoder, or the
		// calls throw IllegalStateException.
		if (_mediaRecorder == null)
			_mediaRecorder = new MediaRecorder();

		_mediaRecorder.setAudioEncodingBitRate(64000);
		_mediaRecorder.setAudioSamplingRate(44100);
		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		_mediaRecorder.setOutputFile(filePath);
		_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			// If prepare fails, the recorder is released and nulled so that the next attempt
			// builds a fresh one, and the user sees an error dialog.
			_mediaRecorder.prepare();
		} catch (Exception e) {
			Log.d(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);
			_mediaRecorder.release();
			_mediaRecorder = null;
			AlertDialogFragment.newInstance(R.string.feature_record_audio_error, false)
					.show(getChildFragmentManager(), "alert");
			return;
		}

		_mediaRecorder.start();

		_isRecording = true;
		_recordButton.setSelected(true);
		// The list is hidden while recording, and the status text shows the countdown in its
		// place.
		_listView.setVisibility(View.GONE);

		_status.setVisibility(View.VISIBLE);

		_countdownTime = _feature.getDuration();
		// The first tick runs right away and shows the full duration before any decrement.
		_handler.post(_countdownUpdate);
	}

	private void stopRecording() {
		// Returns at once when nothing is recording, so onPause and startPlaying can call it
		// without checking first.
		if (!_isRecording)
			return;

		_isRecording = false;
		_handler.removeCallbacks(_countdownUpdate);
		try {
			// stop throws a RuntimeException when no valid audio was captured, for example when
			// stopped right after starting. The recorder is then released, and the next load
			// deletes any output file whose duration is not positive.
			_mediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.d(TAG, "Exception while stopping MediaRecorder: " + e.getMessage(), e);
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
		_status.setText("");

		_recordButton.setSelected(false);
		_listView.setVisibility(View.VISIBLE);
		_status.setVisibility(View.GONE);

		// Restarting the loader rescans the directory so the new file appears in the list.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	void onSendClick(RecordAudioFile file) {
		Uri attachmentUri;

		if (getContext() == null) {
			Log.w(TAG, "Unable to get attachment URI: context is null");
			return;
		}

		try {
			// getUriForFile throws IllegalArgumentException when the file lies outside the
			// provider's configured paths.
			attachmentUri = FileProvider.getUriForFile(getContext(), _contentAuthority, file.filePath);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unable to get attachment URI: " + e.getMessage(), e);
			return;
		}

		Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("audio/mp4");
		if (!TextUtils.isEmpty(_feature.getEmailMessage()))
			intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
		if (!TextUtils.isEmpty(_feature.getEmailSubject()))
			intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
		if (!TextUtils.isEmpty(_feature.getEmailAddress()))
			intent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split("\\,"));
		intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
		// Lets the receiving app read the content URI without holding any storage permission.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
	}

	private void startPlaying(String urlOrPath) {
		stopRecording();

		// Anything not starting with "http" is treated as a local path, while both http and https
		// pass through unchanged. Local paths become file URIs, the only kind setPlayingUri
		// highlights.
		Uri uri = !urlOrPath.startsWith("http") ? Uri.fromFile(new File(urlOrPath)) : Uri.parse(urlOrPath);
		audioManager.playFile(uri, "Recorded Audio", null);

		// Set right away rather than waiting for the state callback, so an immediate stopPlaying
		// still takes effect.
		_isPlaying = true;
	}

	private void stopPlaying() {
		if (!_isPlaying)
			return;

		audioManager.stop();
		_isPlaying = false;
	}

	private static String generateFilePath(String dirPath) {
		File directory = new File(dirPath);
		//noinspection ResultOfMethodCallIgnored
		directory.mkdirs();

		// Produces a path of the form dir/yyyyMMdd_HHmmss.m4a, which the loader parses back into
		// the recording's date.
		return dirPath + File.separator + FILE_DATE_FORMAT.format(new Date()) + ".m4a";
	}

	private static File getFileRoot(Context context) {
		// First check if we can write to the external storage
		String state = Environment.getExternalStorageState();

		// Uses the app-specific external directory when storage is mounted and the internal files
		// directory otherwise, and writing and listing both call this method.
		if (Environment.MEDIA_MOUNTED.equals(state))
			return new File(context.getExternalFilesDir(null), "RecordAudioFilesExternal");
		else
			return new File(context.getFilesDir(), "RecordAudioFilesInternal");
	}

	// RecordAudioAdapter

	private class RecordAudioAdapter extends RecyclerView.Adapter<RecordAudioHolder> {
		/**
		 * Stays null until the first setData with data, and getItemCount treats null as zero rows.
		 */
		private List<RecordAudioFile> items;
		/**
		 * Absolute path of the local file now playing, or null when nothing is playing or the
		 * stream is not a file.
		 */
		private String playingFile;

		private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

		private final RecordAudioListener listener = new RecordAudioListener() {
			@Override
			public void onPreviewClick(View v, int position) {
				// Skips clicks that report NO_POSITION, which happens while a row is being removed
				// or rebound.
				if (position != RecyclerView.NO_POSITION) {
					RecordAudioFragment.this.onPreviewClick(v.isSelected(), items.get(position));
				}
			}

			@Override
			public void onSendClick(View view, int position) {
				if (position != RecyclerView.NO_POSITION) {
					RecordAudioFragment.this.onSendClick(items.get(position));
				}
			}
		};

		RecordAudioAdapter() {
		}

		@Override
		public RecordAudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.record_audio_list_item, parent, false);
			return new RecordAudioHolder(view, highlightColor, _feature.getButtonBackgroundDrawable(), buttonColorStateList, buttonTextColor, listener);
		}

		@Override
		public void onBindViewHolder(RecordAudioHolder holder, int position) {
			RecordAudioFile item = items.get(position);

			holder.name.setText(getString(R.string.feature_record_audio_item_name_format, position + 1));
			holder.duration.setText(getString(R.string.feature_record_audio_item_duration_format, item.duration));
			holder.date.setText(dateFormat.format(item.date));
			// Matches the file's absolute path against the path of the playing file URI, which
			// startPlaying built from the same file path.
			holder.previewButton.setSelected(playingFile != null && playingFile.equals(item.filePath.getAbsolutePath()));
		}

		@Override
		public int getItemCount() {
			return items != null ? items.size() : 0;
		}

		@SuppressLint("NotifyDataSetChanged")
		void setPlayingUri(Uri uri) {
			// A null or non-file URI, such as a streamed example, clears the highlight. Rows are
			// rebound only when the playing file actually changes.
			if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
				if (playingFile != null) {
					playingFile = null;
					notifyDataSetChanged();
				}
			} else if (!uri.getPath().equals(playingFile)) {
				playingFile = uri.getPath();
				notifyDataSetChanged();
			}

		}

		@SuppressLint("NotifyDataSetChanged")
		void setData(List<RecordAudioFile> data) {
			// Reuses the existing list instance once it exists, and null data leaves it empty.
			if (items != null) {
				items.clear();
				if (data != null)
					items.addAll(data);
			} else {
				if (data != null)
					items = new ArrayList<>(data);
			}
			notifyDataSetChanged();
		}

		void removeItem(int position) {
			// Removes the entry, deletes its file from disk, and animates only that one row away.
			RecordAudioFile toDelete = items.remove(position);
			deleteRecording(toDelete);
			notifyItemRemoved(position);
		}
	}


	private interface RecordAudioListener {
		void onPreviewClick(View v, int position);

		void onSendClick(View view, int position);
	}

	/**
	 * Colors and click listeners are applied once per holder. The listeners look up the position
	 * at click time, so a recycled holder reports the row it currently shows.
	 */
	private static class RecordAudioHolder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView duration;
		final TextView date;
		final ImageView previewButton;
		final TextView sendButton;

		/**
		 * color sets the row background, buttontTintList colors the texts and preview icon, and
		 * textColorStateList with background styles the send button.
		 */
		public RecordAudioHolder(View v, int color, Drawable background, ColorStateList buttontTintList, ColorStateList textColorStateList, RecordAudioListener listener) {
			super(v);
			name = v.findViewById(R.id.recordAudioItemName);
			duration = v.findViewById(R.id.recordAudioItemDuration);
			date = v.findViewById(R.id.recordAudioItemDate);
			previewButton = v.findViewById(R.id.button_record_audio_item_preview);
			sendButton = v.findViewById(R.id.button_record_audio_item_send);

			v.setBackgroundColor(color);
			name.setTextColor(buttontTintList);
			duration.setTextColor(buttontTintList);
			date.setTextColor(buttontTintList);
			previewButton.setImageTintList(buttontTintList);
			sendButton.setTextColor(textColorStateList);
			sendButton.setBackground(background);

			if (listener != null) {
				previewButton.setOnClickListener(view -> listener.onPreviewClick(view, getBindingAdapterPosition()));

				sendButton.setOnClickListener(view -> listener.onSendClick(view, getBindingAdapterPosition()));
			}
		}
	}

}
