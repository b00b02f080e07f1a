/*
 * Lets the user add photos and videos from the gallery or the camera, keeps a record of each in a
 * local SQLite table, and shows the records in a list where they can be previewed, sent or swiped
 * away. Button clicks start an external activity, onActivityResult checks the MIME type, and
 * handlePick or handleCapture builds a RecordMediaItem. On Android Q and above,
 * checkLocalFileAndUri reserves a local copy target, and AddItemTask copies the content and
 * inserts the row before the loader is restarted. The restarted RecordMediaItemLoader reads all
 * rows back and feeds the adapter. onAttach must run before capture or copy, because it sets the
 * FileProvider authority and storage directory, and onActivityCreated creates the SQL helper
 * before the loader is initialised.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.databinding.FragmentRecordMediaV5Binding;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordMedia;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.Intent.CATEGORY_DEFAULT;
import static android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NO_HISTORY;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class RecordMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>> {
    private static final String TAG = RecordMediaFragment.class.getSimpleName();

    // Gives temp files a year-month-day_hour-minute-second prefix; File.createTempFile appends
    // random digits, so two files made in the same second still get distinct names.
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    // Captures the word characters after the last slash of a MIME type to build a file extension:
    // "image/jpeg" gives "jpeg" and "video/3gpp" gives "3gpp", but "video/x-matroska" does not
    // match because '-' is not a word character.
    private static final Pattern TYPE_PATTERN = Pattern.compile("^.+/(\\w+)$");

    // Request codes that route results back into onActivityResult; CAPTURE_IMAGE is used for photo
    // capture, video capture and the combined chooser alike.
    private static final int PICK_GALLERY_ITEM = 1943;
    private static final int CAPTURE_IMAGE = 1984;
    // Matched in onRequestPermissionsResult, where a grant retries startCapture.
    private static final int RECORD_MEDIA_PERMISSION_REQUEST = 246;

    // Set when the permission is refused and consumed once in onResume, which clears it and shows
    // the settings snackbar.
    private boolean _wasPermissionDenied = false;
    private RecordMedia _feature;
    // Temp file handed to the camera as EXTRA_OUTPUT; it is deleted and nulled whenever the
    // capture fails, cannot start, or returns a different URI.
    private File _cameraFile;
    private FragmentRecordMediaV5Binding binding;
    // Created in onActivityCreated and closed in onDestroy; the same instance is shared with the
    // loader and both background tasks.
    private RecordMediaSqlHelper _sqlHelper;
    private RecordMediaAdapter adapter;
    // Package name plus ".fileprovider"; besides building URIs, it tells this app's own files
    // apart from external content URIs by comparing authorities.
    private String _contentAuthority;
    // Most recent item built from a pick or capture, assigned just before it is handed to
    // AddItemTask.
    private RecordMediaItem _lastItem;
    // Colours read in onCreateView and reused by the adapter when it builds each row holder.
    private int highlightColor;
    private ColorStateList buttonColorStateList;
    private ColorStateList buttonTextColor;
    // App-specific external pictures directory that holds camera temp files and local copies;
    // deleteItem resolves file names against it.
    private File filePath;

    public RecordMediaFragment() {
        // Required empty public constructor
    }

    // Stores the feature under a fixed key that onCreateView reads back; a fragment built without
    // it throws there.
    public static RecordMediaFragment newInstance(RecordMedia feature) {
        RecordMediaFragment fragment = new RecordMediaFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Must equal the authority the FileProvider is registered under, or every
        // FileProvider.getUriForFile call below throws IllegalArgumentException.
        _contentAuthority = context.getPackageName() + ".fileprovider";
        filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = FragmentRecordMediaV5Binding.inflate(inflater, container, false);
        View root = binding.getRoot();

        // Consumes every touch on the root so it does not fall through to views behind the
        // fragment; performClick keeps the accessibility click event.
        root.setOnTouchListener((v, me) -> {
            v.performClick();
            return true;
        });

        _feature = getArguments() != null ? getArguments().getParcelable("com.quavaren.wallaby.feature") : null;
        // The screen cannot be built without feature data, so a missing argument fails
        // immediately.
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        int foregroundColor = _feature.getForegroundColor();
        highlightColor = _feature.getColors().getHighlight();
        ColorStateList bigButtonColorStateList = _feature.getBigButtonColorStateList();
        ColorStateList highlightColorStateList = ColorStateList.valueOf(highlightColor);
        buttonColorStateList = _feature.getButtonColorStateList();
        buttonTextColor = _feature.getButtonTextColor();

        root.setBackgroundColor(_feature.getBackgroundColor());

        FeatureColors colors = _feature.getColors();
        binding.recordMediaTitle.setBackgroundColor(colors.getTitleBackground());
        binding.recordMediaTitle.setTextColor(colors.getTitleText());
        binding.recordMediaTitle.setText(_feature.getName());
        // Title text sits at the bottom, aligned to the start or centred depending on the feature
        // setting.
        binding.recordMediaTitle.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ?
                Gravity.START : Gravity.CENTER_HORIZONTAL));

        if (!TextUtils.isEmpty(_feature.getDirections())) {
            binding.recordMediaDirections.setText(_feature.getDirections());
            binding.recordMediaDirections.setTextColor(foregroundColor);
        }

        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            binding.recordMediaDisclaimer.setText(_feature.getDisclaimer());
            binding.recordMediaDisclaimer.setTextColor(foregroundColor);
        }

        // The example button is hidden only when neither a video nor a photo example is
        // configured; playExample prefers the video when both are.
        if (TextUtils.isEmpty(_feature.getVideoExample()) && TextUtils.isEmpty(_feature.getPhotoExample())) {
            binding.recordMediaPlayExampleButton.setVisibility(View.GONE);
        }
        else {
            binding.recordMediaPlayExampleButton.setTextColor(buttonTextColor);
            binding.recordMediaPlayExampleButton.setBackgroundTintList(buttonColorStateList);
        }

        binding.buttonRecordMediaGallery.setImageTintList(bigButtonColorStateList);
        binding.buttonRecordMediaCamera.setImageTintList(bigButtonColorStateList);

        binding.backgroundRecordMediaGallery.setImageTintList(highlightColorStateList);
        binding.backgroundRecordMediaCamera.setImageTintList(highlightColorStateList);

        // Devices with no camera of any kind get no capture button, so startCapture is reachable
        // only through the permission retry path.
        PackageManager pm = requireContext().getPackageManager();
        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        binding.buttonRecordMediaCamera.setVisibility(hasCamera ? View.VISIBLE : View.GONE);

        binding.recordMediaList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        binding.recordMediaList.setHasFixedSize(true);

        binding.recordMediaPlayExampleButton.setOnClickListener(v -> playExample());
        binding.buttonRecordMediaGallery.setOnClickListener(v -> startGalleryPick());
        binding.buttonRecordMediaCamera.setOnClickListener(v -> startCapture());

        return root;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getContext() != null) {
            Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.om_divider);
            if (divider != null) {
                DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getContext(),
                        DividerItemDecoration.VERTICAL);
                mDividerItemDecoration.setDrawable(divider);
                binding.recordMediaList.addItemDecoration(mDividerItemDecoration);
            }

            // A swipe in either direction removes the row from the adapter, which then deletes the
            // database record and any local file.
            RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(getContext()) {
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    adapter.removeItem(viewHolder.getAdapterPosition());
                }
            };
            new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(binding.recordMediaList);
        }
        // Created even when getContext() returned null above, because the loader needs a helper in
        // every case.
        _sqlHelper = new RecordMediaSqlHelper(getContext());

        adapter = new RecordMediaAdapter();
        binding.recordMediaList.setAdapter(adapter);


        // Loader id 0 is the same id that restartLoader uses after every add and failed delete.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset before showing, so the snackbar appears once per denial rather than on every
        // resume.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            showPermissionInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_sqlHelper != null) {
            _sqlHelper.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the view tree is not held after destruction; showPermissionInfo and the
        // scan-failure path dereference binding, so they need a live view.
        binding = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String mimeType = null;
        if (requestCode == PICK_GALLERY_ITEM) {
            if (getContext() != null && data != null && data.getData() != null) {
                mimeType = getContext().getContentResolver().getType(data.getData());
                // Rejects when the type is unknown or matches no enabled kind: with saveVideos
                // off, "video/mp4" makes both bracketed clauses true, so it is refused even though
                // photos are allowed.
                if (mimeType == null ||
                        (!_feature.savePhotos() || !mimeType.startsWith("image/")) &&
                                (!_feature.saveVideos() || !mimeType.startsWith("video/"))) {
                    AlertDialogFragment.newInstance(R.string.feature_record_media_not_chosen, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }

            // With a null mimeType, handlePick takes its error branch unless the result was a
            // cancel.
            handlePick(resultCode, data, mimeType);
        }
        else if (requestCode == CAPTURE_IMAGE) {
            // A photo written to EXTRA_OUTPUT usually returns no data URI, so this check is
            // skipped and handleCapture falls back to _cameraFile.
            if (getContext() != null && data != null && data.getData() != null) {
                mimeType = getContext().getContentResolver().getType(data.getData());
                if (mimeType == null ||
                        (!_feature.savePhotos() || !mimeType.startsWith("image/")) &&
                                (!_feature.saveVideos() || !mimeType.startsWith("video/"))) {
                    AlertDialogFragment.newInstance(R.string.feature_record_media_not_chosen, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }
            Log.d(TAG, "onActivityResult camera: " + (data != null ? data.getData() : "null") + " " + mimeType);
            handleCapture(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == RECORD_MEDIA_PERMISSION_REQUEST) {
            // Only the first grant result is checked; on a grant the capture is retried straight
            // away.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    @NonNull
    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args) {
        return new RecordMediaItemLoader(getContext(), _sqlHelper);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordMediaItem>> loader,
                               List<RecordMediaItem> data) {
        // The adapter copies the list, so later loads do not change what the loader returned.
        adapter.setData(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RecordMediaItem>> loader) {
        // A reset empties the list but keeps the adapter's list instance.
        adapter.setData(null);
    }

    // Opens the configured example in the matching viewer; a video example wins over a photo
    // example.
    public void playExample() {
        if (!TextUtils.isEmpty(_feature.getVideoExample())) {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(Uri.parse(_feature.getVideoExample()));
            startActivity(intent);
        }
        else if (!TextUtils.isEmpty(_feature.getPhotoExample())) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(),
                    Uri.parse(_feature.getPhotoExample())));
        }
    }

    private void onPreviewClick(final RecordMediaItem item) {
        // Items added as photos open in the fullscreen image viewer, and all others open in the
        // video player.
        if (item.isPhoto) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), item.uri));
        }
        else {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(item.uri);
            startActivity(intent);
        }
    }

    // Shares the item through ACTION_SEND with the feature's optional text, subject and
    // recipients.
    private void onSendClick(final RecordMediaItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(item.type);
        if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
            intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
        }
        if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
        }
        if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
            // Split on bare commas: a value with one comma gives two recipients, and any spaces
            // after the comma stay in the second entry.
            String[] address = _feature.getEmailAddress().split(",");
            intent.putExtra(Intent.EXTRA_EMAIL, address);
        }

        // Use the content uri so recipient can read the file
        intent.putExtra(Intent.EXTRA_STREAM, item.uri);
        // Lets the chosen app read the content URI put in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
    }

    private void startGalleryPick() {
        if (getContext() == null) {
            return;
        }
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        if (_feature.savePhotos()) {
            pickIntent.setType("image/*");
            if (_feature.saveVideos()) {
                pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*"});
            }
        }
        else {
            pickIntent.setType("video/*");
        }

        // A device with no gallery app gets an alert instead of a crash.
        try {
            startActivityForResult(pickIntent, PICK_GALLERY_ITEM);
        }
        catch (ActivityNotFoundException e) {
            AlertDialogFragment.newInstance(R.string.feature_record_media_gallery_unavailable, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    // Builds a photo intent that writes into a fresh temp file and/or a video intent with a
    // duration limit, then launches one of them or a chooser offering both. If the temp file
    // cannot be made, imageIntent stays null and only video capture, or the file-error alert,
    // remains.
    private void startCapture() {
        Intent imageIntent = null;
        if (_feature.savePhotos()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                filePath.mkdirs();
                Log.d(TAG, "FILE_PATH " + filePath.getAbsolutePath() + " exists: " + filePath.exists());

                Log.d(TAG, "temp file for camera photo: " + FILE_DATE_FORMAT.format(new Date()) + " .jpg " + filePath);
                // createTempFile needs a prefix of at least three characters; the
                // fifteen-character date stamp satisfies that.
                _cameraFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ".jpg", filePath);

                // Throws IllegalArgumentException when the directory is not covered by the
                // provider's paths, which lands in the catch below.
                Uri cameraFileUri = FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile);

                Log.d(TAG, "cameraFileUri = " + cameraFileUri.toString());

                imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                // The camera app needs write access to fill the file and read access to confirm
                // it.
                imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Error creating temp file for camera photo: " + e.getMessage(), e);
                // Removes the half-created temp file so a failed setup leaves nothing behind.
                if (_cameraFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    _cameraFile.delete();
                    _cameraFile = null;
                }
            }
        }

        Intent videoIntent = null;
        if (_feature.saveVideos()) {
            videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // EXTRA_DURATION_LIMIT is measured in seconds.
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature.getDuration());
        }

        if (imageIntent != null) {
            if (videoIntent != null) {
                // The photo intent is primary and the video intent is added as an extra choice;
                // both report back under CAPTURE_IMAGE.
                Intent selector = Intent.createChooser(imageIntent, getString(R.string.feature_record_media_picture_or_video));
                selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});
                try {
                    startActivityForResult(selector, CAPTURE_IMAGE);
                } catch (ActivityNotFoundException e) {
                    // No camera activity ran, so the reserved file is deleted.
                    if (_cameraFile != null) {
                        //noinspection ResultOfMethodCallIgnored
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
            else {
                try {
                    startActivityForResult(imageIntent, CAPTURE_IMAGE);
                } catch (ActivityNotFoundException e) {
                    if (_cameraFile != null) {
                        //noinspection ResultOfMethodCallIgnored
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        }
        else if (videoIntent != null) {
            // Video-only capture reserves no file, so there is nothing to clean up.
            try {
                startActivityForResult(videoIntent, CAPTURE_IMAGE);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
        else {
            // Reached when neither intent exists, either because both kinds are disabled or
            // because photo setup failed while videos are off.
            AlertDialogFragment.newInstance(R.string.feature_record_media_file_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    // Builds the item from the picked URI and queues the add; video types get their duration
    // measured, and every other accepted type is stored as a photo.
    private void handlePick(int resultCode, Intent dataIntent, String mimeType) {
        if (resultCode == RESULT_OK && dataIntent != null && mimeType != null) {
            if (mimeType.startsWith("video/")) {
                _lastItem = RecordMediaItem.newVideoInstance(getContext(), dataIntent.getData(),
                        mimeType, new Date());
            }
            else {
                _lastItem = new RecordMediaItem(dataIntent.getData(), mimeType, new Date());
            }

            // Null below Android Q or for this app's own URIs; the resolver is then passed as null
            // too, so AddItemTask stores the original URI without copying.
            LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
            AddItemTask task = new AddItemTask(_sqlHelper, localFileAndUri,
                    localFileAndUri != null ? requireContext().getContentResolver() : null,
                    result ->
                    {
                        // The reload runs whatever the task returned, so the list always mirrors
                        // the table.
                        LoaderManager.getInstance(RecordMediaFragment.this).restartLoader(0, null, RecordMediaFragment.this);
                    });
            task.execute(_lastItem);
        }
        else if (resultCode != RESULT_CANCELED){
            AlertDialogFragment.newInstance(R.string.feature_record_media_pick_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    // Three paths: a photo saved to _cameraFile (no data URI), a returned content URI (always
    // recorded as a video), or a failure that discards _cameraFile.
    private void handleCapture(int resultCode, Intent dataIntent) {
        if (resultCode == RESULT_OK) {
            // No URI in the result means the camera wrote into the EXTRA_OUTPUT file, if one was
            // reserved.
            if (dataIntent == null || dataIntent.getData() == null) {
                if (_cameraFile == null) {
                    AlertDialogFragment.newInstance(R.string.feature_record_media_capture_error, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
                // Result is in file we specified earlier
                MediaScannerConnection.scanFile(getContext(), new String[]{_cameraFile.toString()},
                        null, (path, uri) ->
                {
                    // The scanner reports a media-store URI, or null when it could not index the
                    // file; null falls back to the FileProvider URI with an assumed JPEG type.
                    Log.d(TAG, "scanFile: " + path + " = " + (uri == null ? "null" : uri.toString()));
                    String type;
                    if (uri == null) {
                        try {
                            uri = FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile);
                            type = "image/jpeg";
                        }
                        catch (IllegalArgumentException e) {
                            Log.w(TAG, "Unable to get camera file URI: " + e.getMessage(), e);
                            if (_cameraFile != null) {
                                //noinspection ResultOfMethodCallIgnored
                                _cameraFile.delete();
                                _cameraFile = null;
                            }
                            // View.post runs the alert on the list view's UI thread.
                            binding.recordMediaList.post(() ->
                                    AlertDialogFragment.newInstance(R.string.feature_record_media_capture_error, false)
                                            .show(getChildFragmentManager(), "alert"));
                            return;
                        }
                    }
                    else {
                        type = requireContext().getContentResolver().getType(uri);
                    }
                    // The scanned file is always recorded as a photo, whatever type the resolver
                    // reports.
                    _lastItem = new RecordMediaItem(uri, type, new Date());

                    // On Android Q and above, a media-store URI from the scan has a different
                    // authority, so the photo is copied into a second local file and that file's
                    // URI is stored.
                    LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                    AddItemTask task = new AddItemTask(_sqlHelper, localFileAndUri,
                            localFileAndUri != null ? requireContext().getContentResolver() : null,
                            result ->
                            {
                                LoaderManager.getInstance(RecordMediaFragment.this).restartLoader(0, null, RecordMediaFragment.this);
                            });
                    task.execute(_lastItem);
                });
            }
            else {
                // If what we got back is not the file we requested, we'll want
                // to delete the file we requested, since we won't use it.
                if (_cameraFile != null && !dataIntent.getData().equals(
                        FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile))) {
                    //noinspection ResultOfMethodCallIgnored
                    _cameraFile.delete();
                    // Only a URI different from the reserved file triggers deletion; when they
                    // match, the file is kept and _cameraFile is left set.
                    _cameraFile = null;
                }

                // The returned URI is recorded as a video; if MediaPlayer cannot open it, the
                // duration stays 0.
                _lastItem = RecordMediaItem.newVideoInstance(getContext(), dataIntent.getData(),
                        requireContext().getContentResolver().getType(dataIntent.getData()), new Date());

                LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                AddItemTask task = new AddItemTask(_sqlHelper, localFileAndUri,
                        localFileAndUri != null ? requireContext().getContentResolver() : null,
                        result ->
                        {
                            LoaderManager.getInstance(RecordMediaFragment.this).restartLoader(0, null, RecordMediaFragment.this);
                        });
                task.execute(_lastItem);
            }
        }
        else {
            // The capture did not succeed, so the requested file is not needed
            if (_cameraFile != null) {
                //noinspection ResultOfMethodCallIgnored
                _cameraFile.delete();
                // Failed or cancelled captures never keep the reserved file.
                _cameraFile = null;
            }

            // Cancelling the camera is silent, while other non-OK results show an error.
            if (resultCode != RESULT_CANCELED){
                AlertDialogFragment.newInstance(R.string.feature_record_media_capture_error, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    // Deletes the row in the background. If that fails, the loader is restarted so the row the
    // adapter already removed comes back. If it succeeds and the URI is this app's own, the file
    // is deleted as well.
    private void deleteItem(RecordMediaItem item) {
        DeleteItemTask task = new DeleteItemTask(_sqlHelper, result ->
        {
            if (!result) {
                LoaderManager.getInstance(RecordMediaFragment.this).restartLoader(0, null, RecordMediaFragment.this);
            }
            else if (item.uri != null && _contentAuthority.equals(item.uri.getAuthority())) {
                // The URI's last segment is used as the file name under filePath, so a URI ending
                // in "/x123.jpg" maps to filePath/x123.jpg; only files stored directly in that
                // directory are found.
                String filename = item.uri.getLastPathSegment();
                if (filename != null) {
                    File file = new File(filePath, filename);
                    boolean deleted = file.delete();
                    Log.d(TAG, "deleteItem: " + deleted + " " + file.getPath());
                }
            }
        });
        task.execute(item);
    }

    // On Android Q and above, reserves an empty local file and its FileProvider URI for content
    // from another authority. It returns null on older versions, for this app's own URIs, or when
    // the file or URI cannot be made, and a null return keeps the original URI.
    private LocalFileAndUri checkLocalFileAndUri(RecordMediaItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null &&
                !_contentAuthority.equals(item.uri.getAuthority())) {
            Log.d(TAG, "checkLocalFileAndUri: " + item.type + " - " + item.uri);
            File file = null;
            String ext;
            Matcher matcher = TYPE_PATTERN.matcher(item.type);
            if (matcher.matches()) {
                ext = "." + matcher.group(1);
            }
            else {
                // Fallback extension from the last slash-separated part, with non-word characters
                // replaced: "video/x-matroska" gives ".x_matroska".
                String[] parts = item.type.split("/");
                ext = "." + parts[parts.length-1].replaceAll("\\W", "_");
            }
            try {
                // The file is created empty here; AddItemTask writes the content into it later.
                file = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ext, filePath);

                Uri uri = FileProvider.getUriForFile(requireContext(), _contentAuthority, file);
                Log.d(TAG, "checkLocalFileAndUri Result: " + file.getPath() + " - " + uri);
                return new LocalFileAndUri(uri, file);
            }
            catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Error creating local file", e);
                // Removes the empty file when only the URI step failed.
                if (file != null) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        return null;
    }

    // Shows a snackbar whose action opens this app's system settings page; the settings activity
    // runs in its own task, keeps no history and stays out of recents.
    private void showPermissionInfo() {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + requireContext().getPackageName()))
                .addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_NO_HISTORY | FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addCategory(CATEGORY_DEFAULT);

        Snackbar.make(binding.buttonRecordMediaGallery,
                getString(R.string.feature_record_media_no_permission, getString(R.string.app_name)),
                Snackbar.LENGTH_LONG)
                .setAction(R.string.feature_record_audio_permission_settings, v -> {
                    try {
                        // A device without the settings screen simply does nothing when the action
                        // is tapped.
                        startActivity(settingsIntent);
                    } catch (ActivityNotFoundException e) {
                        // Nothing to do here
                    }
                })
                .show();
    }

    // Owns the single "items" table (database version 2); each operation opens and closes the
    // database itself.
    private static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns {
        private static final String TAG = RecordMediaSqlHelper.class.getName();
        public RecordMediaSqlHelper(Context context) {
            super(context, "RecordMediaDatabase", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matters: getItems reads the columns by index 0 to 5 in exactly this
            // order.
            db.execSQL("CREATE TABLE items(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uri TEXT,"
            + "type TEXT,"
            + "duration INTEGER,"
            + "date INTEGER,"
            + "photo INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every stored record and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS items");
            onCreate(db);
        }

        /**
         * Inserts the item and writes the new row id back into item.id; returns false only when an
         * SQLiteException is thrown.
         */
        public boolean addItem(RecordMediaItem item) {
            boolean ok = true;
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues(5);
                // The item's URI must be non-null here; AddItemTask checks item.uri only before
                // copying.
                values.put("uri", item.uri.toString());
                values.put("type", item.type);
                values.put("duration", item.duration);
                values.put("date", item.date.getTime());
                values.put("photo", item.isPhoto ? 1 : 0);
                item.id = db.insert("items", null, values);

                // Closing after each call is allowed because the next getWritableDatabase or
                // getReadableDatabase call reopens the database.
                db.close();
            }
            catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception adding item: " + e.getMessage(), e);
                ok = false;
            }

            return ok;
        }

        public boolean deleteItem(RecordMediaItem item) {
            boolean ok = true;
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Deletes by the row id that addItem or getItems stored on the item; an item that
                // was never inserted has id 0.
                db.delete("items", "_id = " + item.id, null);
                db.close();
            }
            catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception deleting item: " + e.getMessage(), e);
                ok = false;
            }

            return ok;
        }

        public List<RecordMediaItem> getItems() {
            List<RecordMediaItem> items = new ArrayList<>();
            try {
                SQLiteDatabase db = getReadableDatabase();
                // Newest first by stored epoch milliseconds, which is the same order compareTo
                // defines.
                Cursor cursor = db.rawQuery("SELECT * FROM items ORDER BY date DESC", null);
                if (cursor.moveToFirst()) {
                    RecordMediaItem item;
                    do {
                        // Indices follow the CREATE TABLE order: id, uri, type, duration, date,
                        // then photo stored as 1 or 0.
                        item = new RecordMediaItem(cursor.getLong(0),
                                Uri.parse(cursor.getString(1)), cursor.getString(2),
                                cursor.getInt(3), new Date(cursor.getLong(4)),
                                cursor.getInt(5) == 1);
                        items.add(item);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                db.close();
            }
            catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception getting items: " + e.getMessage(), e);
            }

            // On an SQLiteException, the rows read so far, possibly none, are returned rather than
            // an error.
            return items;
        }
    }

    // Runs the table query off the main thread and delivers the list to onLoadFinished.
    private static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaItem>> {
        private final RecordMediaSqlHelper _sqlHelper;

        public RecordMediaItemLoader(Context context, RecordMediaSqlHelper sqlHelper) {
            super(context);
            _sqlHelper = sqlHelper;
        }

        @Override
        public List<RecordMediaItem> loadInBackground() {
            return _sqlHelper.getItems();
        }

    }

    // Called on the main thread with true when the database operation and any copy succeeded.
    private interface TaskCompleteListener {
        void onTaskComplete(boolean result);
    }

    // Deletes one item's row in the background and reports the outcome to the listener.
    private static class DeleteItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;

        public DeleteItemTask(RecordMediaSqlHelper sqlHelper, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
        }

        @Override
        protected Boolean doInBackground(RecordMediaItem... recordMediaItems) {
            // Only the first item passed to execute is handled.
            return _sqlHelper.deleteItem(recordMediaItems[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (_listener != null) {
                _listener.onTaskComplete(result);
            }
        }
    }

    // Pairs an empty local file with the FileProvider URI that refers to it.
    private static class LocalFileAndUri {
        final File file;
        final Uri uri;

        LocalFileAndUri(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }
    }

    // Copies the item's content into the reserved local file when one is given, then inserts the
    // item in the background.
    private static class AddItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {
        private final RecordMediaSqlHelper _sqlHelper;
        private final TaskCompleteListener _listener;
        private final LocalFileAndUri localFileAndUri;
        private final ContentResolver contentResolver;

        public AddItemTask(RecordMediaSqlHelper sqlHelper, LocalFileAndUri localFileAndUri,
                           ContentResolver contentResolver, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
            this.localFileAndUri = localFileAndUri;
            this.contentResolver = contentResolver;
        }

        @Override
        protected Boolean doInBackground(RecordMediaItem... recordMediaItems) {
            RecordMediaItem item = recordMediaItems[0];
            // The copy runs only when a target file, a resolver and a source URI are all present;
            // otherwise the item is inserted as it is.
            if (localFileAndUri != null && contentResolver != null && item.uri != null) {
                // Copy the content into the local file and store the local uri instead
                try (InputStream from = contentResolver.openInputStream(item.uri);
                     Source copyFrom = from == null ? null : Okio.source(from);
                     BufferedSink copyTo = Okio.buffer(Okio.sink(localFileAndUri.file))) {
                    if (copyFrom != null) {
                        long bytesCopied = copyTo.writeAll(copyFrom);
                        Log.d(TAG, "AddItemTask copied " + bytesCopied + " bytes");
                        // Swaps in the local URI while keeping id, type, duration, date and photo
                        // flag.
                        item = item.withUri(localFileAndUri.uri);
                    } else {
                        Log.d(TAG, "AddItemTask null content");
                        return false;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error copying to local file", e);
                    //noinspection ResultOfMethodCallIgnored
                    localFileAndUri.file.delete();
                    // On a failed copy, the partial file is deleted and no row is inserted.
                    return false;
                }
            }

            return _sqlHelper.addItem(item);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (_listener != null) {
                _listener.onTaskComplete(result);
            }
        }
    }

    // A media record with three constructors: one for a new video with its duration, one for a new
    // photo with duration 0, and one for a row loaded from the table.
    public static class RecordMediaItem implements Comparable<RecordMediaItem> {
        /**
         * Left mutable because addItem assigns it after the insert.
         */
        public long id;
        public final Uri uri;
        public final String type;
        /**
         * Duration in whole seconds; always 0 for photos.
         */
        public final int duration;
        public final Date date;
        public final boolean isPhoto;

        public RecordMediaItem(Uri uri, String type, int duration, Date date) {
            id = 0;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            isPhoto = false;
        }

        public RecordMediaItem(Uri uri, String type, Date date) {
            id = 0;
            this.uri = uri;
            this.type = type;
            this.duration = 0;
            this.date = date;
            isPhoto = true;
        }

        public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto) {
            this.id = id;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = isPhoto;
        }

        @SuppressWarnings("deprecation")
        public static RecordMediaItem newVideoInstance(Context context, Uri uri, String type, Date date) {
            // MediaPlayer.create returns null when the URI cannot be prepared, so the duration
            // stays 0.
            MediaPlayer ml = MediaPlayer.create(context, uri);
            int duration = 0;
            if (ml != null) {
                // Milliseconds are truncated to seconds: 12500 ms becomes 12.
                duration = ml.getDuration() / 1000;
                ml.release();
            }
            return new RecordMediaItem(uri, type, duration, date);
        }

        /**
         * Returns a copy pointing at a different URI; this object is unchanged.
         */
        public RecordMediaItem withUri(Uri uri) {
            return new RecordMediaItem(id, uri, type, duration, date, isPhoto);
        }

        @Override
        public int compareTo(RecordMediaItem o) {
            // Negated so that later dates sort first, matching the SQL ORDER BY date DESC.
            return -date.compareTo(o.date);
        }
    }

    // Passes a row's position from the holder's click handlers to the adapter.
    private interface RecordMediaListener {
        void onPreviewClick(View v, int pos);
        void onSendClick(View v, int pos);
    }

    // Applies the row colours once at creation and forwards preview and send clicks with the
    // holder's current adapter position, which can be NO_POSITION.
    private static class RecordMediaHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView sendButton;
        final ImageView previewButton;

        public RecordMediaHolder(View itemView, int background, Drawable buttonBackground,
                                 ColorStateList textColor, ColorStateList buttonTextColor,
                                 final RecordMediaListener listener) {
            super(itemView);

            name = itemView.findViewById(R.id.recordMediaItemName);
            previewButton = itemView.findViewById(R.id.image_record_item);
            sendButton = itemView.findViewById(R.id.button_record_media_item_send);

            itemView.setBackgroundColor(background);
            name.setTextColor(textColor);
            sendButton.setTextColor(buttonTextColor);
            sendButton.setBackground(buttonBackground);

            if (listener != null) {
                previewButton.setOnClickListener(v -> listener.onPreviewClick(v, getAdapterPosition()));
                sendButton.setOnClickListener(v -> listener.onSendClick(v, getAdapterPosition()));
            }
        }
    }

    // A non-static inner class, so it can read the fragment's colours and feature and call its
    // preview, send and delete methods.
    private class RecordMediaAdapter extends RecyclerView.Adapter<RecordMediaHolder> {
        /**
         * Row labels show the item's date only, such as month abbreviation, day and year, in the
         * device locale.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy",
                Locale.getDefault());
        /**
         * Null until the first setData with data; getItemCount treats null as empty.
         */
        private List<RecordMediaItem> items;
        private final RecordMediaListener listener = new RecordMediaListener() {
            @Override
            public void onPreviewClick(View v, int pos) {
                // Positions can be NO_POSITION while a row is being removed or rebound, and such
                // clicks are ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    RecordMediaFragment.this.onPreviewClick(items.get(pos));
                }
            }

            @Override
            public void onSendClick(View v, int pos) {
                if (pos != RecyclerView.NO_POSITION) {
                    RecordMediaFragment.this.onSendClick(items.get(pos));
                }
            }
        };

        @NonNull
        @Override
        public RecordMediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.record_media_list_item, parent, false);
            // Each holder gets its own background drawable from the feature; the row background
            // uses the highlight colour.
            return new RecordMediaHolder(itemView, highlightColor,
                    _feature.getButtonBackgroundDrawable(), buttonColorStateList, buttonTextColor, listener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordMediaHolder holder, int position) {
            RecordMediaItem item = items.get(position);

            holder.name.setText(dateFormat.format(item.date));
            // Glide ties the request to the fragment's lifecycle and replaces any earlier load
            // into the same recycled view.
            Glide.with(RecordMediaFragment.this)
                    .load(item.uri)
                    .centerCrop()
                    .into(holder.previewButton);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Copies the given list into the adapter's own list, creating that list on the first
         * non-null call; a null data empties the list.
         */
        void setData(List<RecordMediaItem> data) {
            if (items != null) {
                items.clear();
                if (data != null) {
                    items.addAll(data);
                }
            }
            else if (data != null) {
                items = new ArrayList<>(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Removes the row at once and deletes it in the background; if the database delete fails,
         * deleteItem reloads the list and the row reappears.
         */
        void removeItem(int position) {
            RecordMediaItem item = items.remove(position);
            deleteItem(item);
            notifyItemRemoved(position);
        }
    }
}
