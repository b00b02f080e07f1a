/*
 * Process-wide registry of downloaded podcast episodes, kept as JSON strings in the "downloads"
 * preferences keyed by file name and mirrored in two maps, one by file name and one by media link.
 * Construction loads the stored records, removes any that fail to parse and, when external storage
 * is mounted, runs clean to delete stray files and restart missing ones. newDownload records and
 * persists an entry before asking DownloadService to fetch it, and deleteDownload reverses every
 * step and broadcasts the file name. close drops the context, which later getInstance calls put
 * back.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage file downloads.
 */
public class DownloadManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static DownloadManager __instance;
    /**
     * The context argument is used only on first creation or after close has cleared the stored
     * context; otherwise it is ignored.
     */
    public static DownloadManager getInstance(Context context) {
        if (__instance == null) {
            synchronized (DownloadManager.class) {
                if (__instance == null) {
                    __instance = new DownloadManager(context);
                }
            }
        } else if (__instance._context == null) {
            synchronized (DownloadManager.class) {
                if (__instance._context == null) {
                    __instance._context = context;
                }
            }
        }
        return __instance;
    }

    private Context _context;
    private final ConnectivityManager _connectivityManager;
    private final SharedPreferences _sharedPreferences;
    /**
     * Keyed by file name, the same key used in the preferences file.
     */
    private final Map<String, Download> _downloads;
    /**
     * Keyed by media link, so each link has at most one download; every put and remove on
     * _downloads is mirrored here.
     */
    private final Map<String, Download> _downloadsByLink;

    /**
     * Resolved lazily by getDownloadsDir and kept once found.
     */
    private File _downloadDirectory;
    /**
     * Second-resolution timestamp placed in new file names.
     */
    private static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private static final SimpleDateFormat EPISODE_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

    private DownloadManager(Context context) {
        _context = context;
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        _sharedPreferences = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        // Resolves the directory before clean needs it.
        getDownloadsDir();
        List<String> removeKeys = new ArrayList<>();
        Map<String, ?> allDownloads = _sharedPreferences.getAll();
        _downloads = new ArrayMap<>(allDownloads.size());
        _downloadsByLink = new ArrayMap<>(allDownloads.size());
        for (String key : allDownloads.keySet()) {
            // Every stored value is expected to be a JSON string; an entry that fails to parse is
            // collected for removal.
            String json = (String) allDownloads.get(key);
            try {
                Download download = new Download(new JSONObject(json));
                _downloads.put(key, download);
                _downloadsByLink.put(download.downloadLink, download);
            } catch (JSONException e) {
                removeKeys.add(key);
            }
        }

        // Clean invalid values
        if (removeKeys.size() > 0) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String key : removeKeys) {
                editor.remove(key);
            }
            // Removal is applied asynchronously; the bad entries are already absent from both
            // maps.
            editor.apply();
        }

        if (isStorageAvailable()) {
            clean();
        }
    }

    public boolean isStorageAvailable() {
        //noinspection deprecation
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getDownloadsDir();
    }

    public boolean isNetworkConnected() {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Matches by the podcast id as a string and returns a new list sorted by Download.compareTo.
     */
    public List<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        String podcastId = String.valueOf(podcast.getId());
        List<Download> result = new ArrayList<>(_downloads.size());
        for (Download download : _downloads.values()) {
            if (podcastId.equals(download.podcastId)) {
                result.add(download);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Returns null when no record exists for the episode's media link.
     */
    @Nullable
    public Download getDownload(FeedItem episode) {
        return _downloadsByLink.get(episode.getMediaLink());
    }

    /**
     * Create a new {@link Download}, add it to the list, and start downloading.
     */
    public Download newDownload(AudioRssFeed podcast, FeedItem episode, @Nullable EventTrackerInterface eventTracker) {
        // A repeat request for the same link returns the existing record without starting another
        // download.
        Download existing = _downloadsByLink.get(episode.getMediaLink());
        if (existing != null) {
            return existing;
        }

        if (!getDownloadsDir()) {
            return null;
        }

        Date date = new Date();
        // For example a link whose hashCode is -12345 gives "-12345_" plus the timestamp plus
        // ".mp3"; the hash may be negative.
        String filename =  episode.getMediaLink().hashCode() + "_" + FILENAME_FORMAT.format(date) + ".mp3";
        String filepath = _downloadDirectory.getPath() + File.separator + filename;
        String episodeDate = episode.getDateString(EPISODE_DATE_FORMAT);
        Download download = new Download(filename, filepath, String.valueOf(podcast.getId()), episode, episode.getTitle(), episodeDate, date, episode.getMediaLink());
        String json = download.toJson();
        // A record that cannot be serialized is never stored or started.
        if (json == null) {
            return null;
        }
        _downloads.put(download.fileName, download);
        _downloadsByLink.put(download.downloadLink, download);
        _sharedPreferences.edit().putString(download.fileName, json).apply();

        if (eventTracker != null) {
            // Counted after the put, so the first download reports "< 5"; 25 or more falls into ">
            // 25".
            final int count = _downloads.size();
            final String range;
            if (count < 5) {
                range = "< 5";
            } else if (count < 10) {
                range = "< 10";
            } else if (count < 25) {
                range = "< 25";
            } else {
                range = "> 25";
            }
            eventTracker.logEvent(EventTrackerInterface.EventType.DOWNLOAD_CLICK, range);
        }

        startDownload(download);

        return download;
    }

    public boolean deleteDownload(String filename) {
        // Unknown file names return false and change nothing.
        Download download = _downloads.remove(filename);
        if (download == null) {
            return false;
        }
        _downloadsByLink.remove(download.downloadLink);
        _sharedPreferences.edit().remove(filename).apply();

        // The file is removed after the maps and preferences, and a failed delete is ignored.
        new File(download.filePath).delete();

        // Local broadcast so open screens can drop the deleted item by its file name.
        LocalBroadcastManager.getInstance(_context).sendBroadcast(
                new Intent("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED")
                        .putExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME", filename)
        );

        return true;
    }

    public void close() {
        // Cleaning still uses the context, so it runs before the context is cleared.
        clean();
        _context = null;
    }

    private void startDownload(Download download) {
        // After close no download starts until getInstance supplies a context again.
        if (_context == null) {
            return;
        }

        // DownloadService receives the link as the intent data and the target path in the "SaveAs"
        // extra.
        Intent downloadIntent = new Intent(_context, DownloadService.class);
        downloadIntent.setData(Uri.parse(download.downloadLink));
        downloadIntent.putExtra("com.quavaren.wallaby.SaveAs", download.filePath);
        _context.startService(downloadIntent);
    }

    private void clean() {
        if (!getDownloadsDir()) {
            return; // Nothing to clean
        }

        // Names are removed from this copy as matching files are found, leaving the records that
        // have no file.
        List<String> myDownloadFileNames = new ArrayList<>(_downloads.keySet());
        List<File> myKnownDownloads = new ArrayList<>();

        File[] files = _downloadDirectory.listFiles();
        if (files == null) {
            return; // Nothing to clean
        }

        // Delete files not in the map, except those with a temp extension.
        for (File file : Arrays.asList(files)) {
            // A file whose name is a known record is kept; any other file is queued for deletion.
            if (!myDownloadFileNames.remove(file.getName())) {
                myKnownDownloads.add(file);
            }
        }
        for (File file : myKnownDownloads) {
            // Files ending in ".tmp" survive; for example with records a.mp3 and b.mp3 and files
            // a.mp3, x.mp3 and y.tmp, only x.mp3 is deleted and b.mp3 is restarted.
            if (!file.getName().endsWith(".tmp")) {
                file.delete();
            }
        }

        // Go through remaining ones that don't have a file and retry
        if (isNetworkConnected()) {
            for (String fileName : myDownloadFileNames) {
                Download download = _downloads.get(fileName);
                if (download != null) {
                    startDownload(download);
                }
            }
        }
    }

    private boolean getDownloadsDir() {
        if (_downloadDirectory == null) {
            // Returns false while the external files directory is unavailable and retries on the
            // next call; the mkdirs result is ignored.
            _downloadDirectory = _context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (_downloadDirectory == null) {
                return false;
            }
            //noinspection ResultOfMethodCallIgnored
            _downloadDirectory.mkdirs();
        }
        return true;
    }

    /**
     * One downloaded episode, serialized both as a Parcel and as JSON with short keys; the JSON
     * constructor must read the same keys toJson writes.
     */
    public static class Download implements Comparable<Download>, Parcelable {
        public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {

            @Override
            public Download createFromParcel(Parcel source) {
                return new Download(source);
            }

            @Override
            public Download[] newArray(int size) {
                return new Download[size];
            }
        };

        public final String fileName;
        public final String filePath;

        public final String podcastId;
        public final FeedItem episode;
        public final String episodeName;
        public final String episodeDate;
        public final Date downloadDate;
        public final String downloadLink;

        /**
         * Not written to JSON or to the parcel, so every restored record starts at -1.
         */
        public int percent = -1;

        public Download(String fileName, String filePath, String podcastId, FeedItem episode, String episodeName, String episodeDate, Date downloadDate, String downloadLink) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.podcastId = podcastId;
            this.episode = episode;
            this.episodeName = episodeName;
            this.episodeDate = episodeDate;
            this.downloadDate = downloadDate;
            this.downloadLink = downloadLink;
        }

        public Download(JSONObject json) throws JSONException {
            fileName = json.getString("fn");
            filePath = json.getString("fp");
            podcastId = json.getString("id");
            episode = new FeedItem(json.getJSONObject("ep"));
            episodeName = json.getString("en");
            episodeDate = json.getString("ed");
            downloadDate = new Date(json.getLong("dd"));
            downloadLink = json.getString("dl");
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them.
         */
        private Download(Parcel source) {
            fileName = source.readString();
            filePath = source.readString();
            podcastId = source.readString();
            episode = source.readParcelable(FeedItem.class.getClassLoader());
            episodeName = source.readString();
            episodeDate = source.readString();
            downloadDate = new Date(source.readLong());
            downloadLink = source.readString();
        }

        /**
         * Result ordered by episode date (newest first) and by download time as a fallback (latest first).
         */
        @Override
        public int compareTo(@NonNull Download another) {
            // Date orders newest first
            int result = another.episode.getDate().compareTo(episode.getDate());
            // Episodes with the same date fall back to the download time.
            if (result == 0) {
                result = another.downloadDate.compareTo(downloadDate);
            }
            // If either name is null the tie stays 0.
            if (result == 0 && episodeName != null && another.episodeName != null) {
                result = episodeName.compareTo(another.episodeName);
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(fileName);
            dest.writeString(filePath);
            dest.writeString(podcastId);
            dest.writeParcelable(episode, flags);
            dest.writeString(episodeName);
            dest.writeString(episodeDate);
            dest.writeLong(downloadDate.getTime());
            dest.writeString(downloadLink);
        }

        /**
         * Returns null on a JSONException, which newDownload treats as failure.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("fn", fileName);
                json.put("fp", filePath);
                json.put("id", podcastId);
                json.put("ep", episode.toJson());
                json.put("en", episodeName);
                json.put("ed", episodeDate);
                json.put("dd", downloadDate.getTime());
                json.put("dl", downloadLink);
                return json.toString();
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
