package com.quavaren.media.companion;

/**
 * Receiver of the metadata a {@link MetadataProvider} supplies (the MediaService).
 */
public interface MetadataListener {
}
