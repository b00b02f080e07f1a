/*
 * Maps an item position, as in an adapter, to a Date.
 */
package com.quavaren.wallaby.feature;

import java.util.Date;

public interface DateAdapterInterface {
    Date getDateForItem(int position);
}
