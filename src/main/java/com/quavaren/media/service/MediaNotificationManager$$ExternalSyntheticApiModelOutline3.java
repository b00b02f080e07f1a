/*
 * Declares a final class whose only member is a static method that takes no arguments and returns
 * at once with no effect.
 */
package com.quavaren.media.service;

public final /* synthetic */ class MediaNotificationManager$$ExternalSyntheticApiModelOutline3 {
    public static /* synthetic */ void m() {
    }
}
