/*
 * Single-method callback that receives the parent Feature when a menu changes.
 */
package com.quavaren.wallaby.feature;

public interface MenuChangeListener {
    void onMenuChange(Feature parent);
}
