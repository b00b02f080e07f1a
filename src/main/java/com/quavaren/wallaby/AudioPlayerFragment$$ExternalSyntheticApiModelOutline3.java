/*
 * Declares an empty final class; it has no fields, constructors or methods.
 */
package com.quavaren.wallaby;

public final class AudioPlayerFragment$$ExternalSyntheticApiModelOutline3 {}
