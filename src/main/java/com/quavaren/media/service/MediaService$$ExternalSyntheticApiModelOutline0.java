/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.quavaren.media.service;

public final /* synthetic */ class MediaService$$ExternalSyntheticApiModelOutline0 {
}
