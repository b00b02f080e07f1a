/*
 * Shares a Shareable item and supplies the app's store URL.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

public interface ShareProvider {
    void shareItem(Shareable item);
    String getStoreUrl();
}
