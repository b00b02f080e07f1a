package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by the Application to have the MediaService bind to a {@link MediaCompanionService}.
 */
public interface MediaCompanionApplication {

    Intent getMediaCompanionIntent();
}
