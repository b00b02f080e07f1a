/*
 * Supplies a subject, a full message and a link as strings.
 */
package com.quavaren.wallaby.data;

public interface Shareable {
    String getSubject();
    String getFullMessage();
    String getLink();
}
