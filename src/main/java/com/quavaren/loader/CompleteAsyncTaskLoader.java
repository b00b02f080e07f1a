package com.quavaren.loader;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that does the whole life cycle: it loads when started, keeps its result and
 * delivers it again when restarted, loads again on a content change, and drops the result on reset.
 * Subclasses only implement {@link #loadInBackground()}.
 *
 * @param <D> the type of the result
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    private D _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(@Nullable D data) {
        if (isReset()) {
            return;
        }
        _data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (_data != null) {
            deliverResult(_data);
        }
        if (takeContentChanged() || _data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        _data = null;
    }
}
