/*
 * Declares an empty final class with no members or behavior.
 */
package com.quavaren.wallaby;

public final class LocationDirectoryFragment$$ExternalSyntheticApiModelOutline1 {
}
