/*
 * Declares an empty final class with no fields or methods.
 */
package com.quavaren.wallaby.auto;

public final class WallabyMediaBrowserService$$ExternalSyntheticApiModelOutline0 {}
