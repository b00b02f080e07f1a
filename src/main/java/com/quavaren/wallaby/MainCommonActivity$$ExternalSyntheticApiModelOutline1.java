/*
 * Empty final class with no fields, methods or behavior.
 */
package com.quavaren.wallaby;

public final class MainCommonActivity$$ExternalSyntheticApiModelOutline1 {
}
