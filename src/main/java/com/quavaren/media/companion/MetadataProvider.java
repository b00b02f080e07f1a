package com.quavaren.media.companion;

import androidx.annotation.Nullable;

/**
 * A {@link MediaCompanionService} that supplies metadata to the MediaService.
 */
public interface MetadataProvider {

    void setMetadataListener(@Nullable MetadataListener listener);
}
