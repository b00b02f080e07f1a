/*
 * Declares a final class with no members, so it holds no state and no behavior.
 */
package com.quavaren.media.service;

public final /* synthetic */ class MediaNotificationManager$$ExternalSyntheticApiModelOutline2 {
}
