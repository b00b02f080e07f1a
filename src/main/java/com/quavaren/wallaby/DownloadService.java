/*
 * Downloads files named by queued intents to local paths on one worker thread, and reports start,
 * progress, completion and cancellation to bound listeners on the main thread. onStartCommand runs
 * on the main thread as each intent arrives. It registers the file's short name in the percent and
 * cancel tables, so a bound client can query or cancel the download before the worker reaches it.
 * onHandleIntent later streams the response body into a ".tmp" sibling file and checks the cancel
 * flag after each read. It then renames the temp file into place or deletes it, and drops the name
 * from both tables.
 */
package com.quavaren.wallaby;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends IntentService {
    private static final String TAG = DownloadService.class.getSimpleName();

    private final LocalBinder _binder = new LocalBinder();
    private final ArrayList<DownloadServiceListener> _listeners = new ArrayList<>(1);
    /**
     * Short name to last known percent; -1 means registered with no percent yet. Hashtable methods
     * are synchronized, which matters because the main thread and the worker thread both touch
     * this map.
     */
    private final Hashtable<String, Integer> _percents = new Hashtable<>(1);
    /**
     * Cancel flag per short name: cancelDownload sets it and the worker polls it.
     */
    private final Hashtable<String, Boolean> _canceled = new Hashtable<>(1);
    /**
     * Callbacks are posted to the main looper, so listeners never run on the worker thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private OkHttpClient _okHttpClient;

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public interface DownloadServiceListener {
        void onFileDownloadStarted(String filename);
        void onFileProgressUpdate(String filename, int percent);
        void onFileDownloadComplete(String filename);
        void onFileDownloadCanceled(String filename);
    }

    public DownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Reuses the application's shared client when one is available, otherwise builds a default
        // client.
        if (getApplication() instanceof WallabyCommonApplication) {
            _okHttpClient = ((WallabyCommonApplication) getApplication()).getOkHttpClient();
        } else {
            _okHttpClient = new OkHttpClient.Builder().build();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Look ahead and add the filename to _percents so it can be queried from the UI.
        if (intent != null && intent.hasExtra("com.quavaren.wallaby.SaveAs")) {
            final String saveAs = intent.getStringExtra("com.quavaren.wallaby.SaveAs");
            final File saveAsFile = new File(saveAs);
            final String shortName = saveAsFile.getName();
            // Keys are bare file names, so a second intent with the same name resets this entry
            // and the cancel flag.
            _percents.put(shortName, -1);
            _canceled.put(shortName, false);
            sendDownloadStartedToListeners(shortName);
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public void addDownloadServiceListener(@NonNull DownloadServiceListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeDownloadServiceListener(@NonNull DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    public List<String> getActiveDownloads() {
        return new ArrayList<>(_percents.keySet());
    }

    /**
     * Returns -2 for an unknown name, which is distinct from the -1 of a registered download with
     * no progress.
     */
    public int getPercentForDownload(String shortName) {
        Integer percent = _percents.get(shortName);
        return percent == null ? -2 : percent;
    }

    /**
     * Cancels the download.  Will happen on another thread so the caller
     * should not rely on this being met.  The caller should wait to be notified
     * when the canceled state is complete.
     * @return true if the service knows about this download.
     */
    public boolean cancelDownload(String shortName) {
        // Only registered names can be canceled; the worker sees the flag before starting or after
        // its next read.
        if (_canceled.containsKey(shortName)) {
            _canceled.put(shortName, true);
            return true;
        }
        return false;
    }

    private void sendProgressUpdateToListeners(final String filename, final int percent) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileProgressUpdate(filename, percent);
                }
            }
        });
    }

    private void sendDownloadStartedToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadStarted(filename);
                }
            }
        });
    }

    private void sendDownloadCompleteToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadComplete(filename);
                }
            }
        });
    }

    private void sendDownloadCanceledToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadCanceled(filename);
                }
            }
        });
    }

    /**
     * Called once the worker is done with a name, after which getPercentForDownload returns -2 for
     * it.
     */
    private void removeDownloadFromList(final String shortName) {
        _percents.remove(shortName);
        _canceled.remove(shortName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a target path are ignored here, and onStartCommand never registered
        // them.
        if (!intent.hasExtra("com.quavaren.wallaby.SaveAs")) return;

        final String saveAs = intent.getStringExtra("com.quavaren.wallaby.SaveAs");
        final File saveAsFile = new File(saveAs);
        final File tempFile = new File(saveAs + ".tmp");
        final String shortName = saveAsFile.getName();
        if (!_canceled.containsKey(shortName)) {
            // Should not happen.
            return;
        }
        // A download canceled while still queued is reported as canceled without any network
        // request.
        if (_canceled.get(shortName)) {
            sendDownloadCanceledToListeners(shortName);
            removeDownloadFromList(shortName);
            return;
        }

        // Save to a tmp file.  If the download is canceled or fails, delete the tmp file.

        String errorMsg = null;
        Response response;

        InputStream is = null;
        OutputStream os = null;
        try {
            // This is a blocking call, which is acceptable on the worker thread; the URL comes
            // from the intent's data string.
            response = _okHttpClient.newCall(new Request.Builder().url(intent.getDataString()).get().build()).execute();
            if (response.code() == 200) {
                long contentLength = response.body().contentLength();
                // A known length starts progress at 0; an unknown or empty length uses -1, and the
                // percent branch in the loop then never runs.
                int lastPercent = contentLength > 0 ? 0 : -1;
                if (lastPercent == 0) {
                    sendProgressUpdateToListeners(shortName, lastPercent);
                }
                is = response.body().byteStream();
                os = new BufferedOutputStream(new FileOutputStream(tempFile));

                byte[] buff = new byte[1024];
                int len;
                long count = 0;
                int percent;
                // read returns -1 only at end of stream, so a zero-length read simply loops again.
                while ((len = is.read(buff, 0, buff.length)) >= 0) {
                    // The chunk just read is dropped when canceled, because the check comes before
                    // the write.
                    if (_canceled.get(shortName)) {
                        errorMsg = "Canceled by user.";
                        break;
                    }
                    count += len;
                    if (contentLength > 0) {
                        // Long arithmetic, multiplied before dividing: with 2048 bytes total, 1024
                        // read gives 50, then 2048 gives 100.
                        percent = (int)(100 * count / contentLength);
                        // Only whole-percent changes are stored and posted, which limits posts to
                        // about 101 per file.
                        if (percent != lastPercent) {
                            _percents.put(shortName, percent);
                            sendProgressUpdateToListeners(shortName, percent);
                            lastPercent = percent;
                        }
                    }
                    os.write(buff, 0, len);
                }
            } else {
                Log.e(TAG, "Unexpected response while downloading: " + response.code() + " " + response.message());
                errorMsg = "Unexpected response while downloading: " + response.code();
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException downloading file: " + intent.getDataString() + " to " + saveAs, e);
            errorMsg = "IOException downloading file: " + intent.getDataString();
        } finally {
            // Closing the buffered stream flushes its last bytes before the temp file is renamed
            // below.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing output stream", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing input stream", e);
                }
            }
        }

        // The error text only decides the outcome; listeners are never given it.
        boolean downloadError = false;
        if (errorMsg != null) {
            tempFile.delete();
            downloadError = true;
        } else {
            // Any existing file at the target is removed first, and a failed rename counts as an
            // error.
            saveAsFile.delete();
            if (!tempFile.renameTo(saveAsFile)) {
                downloadError = true;
            }
        }

        // Errors and cancellations both reach listeners as onFileDownloadCanceled.
        if (downloadError) {
            sendDownloadCanceledToListeners(shortName);
        } else {
            sendDownloadCompleteToListeners(shortName);
        }
        // The entry is removed right away, while the callbacks above run later on the main thread,
        // so a listener that queries this name then gets -2.
        removeDownloadFromList(shortName);

    }
}
