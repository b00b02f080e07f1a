/*
 * Exposes a push provider and a flag enabling push messaging.
 */
package com.quavaren.wallaby;

public interface PushManagerInterface {
    PushProvider getPushMessagingProvider();
    boolean isPushMessagingEnabled();
    void setPushMessagingEnabled(boolean enabled);
}
