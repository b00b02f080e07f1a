package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.service.MediaService;

/**
 * Service bound by the MediaService while it lives, to work along with playback.
 * May also implement {@link MetadataProvider}.
 */
public abstract class MediaCompanionService extends Service {

    private final IBinder _binder = new MediaCompanionBinder();

    public class MediaCompanionBinder extends Binder {

        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public abstract void onBoundToMediaService(MediaService mediaService);

    public abstract void onMediaServiceDestroyed(MediaService mediaService);
}
