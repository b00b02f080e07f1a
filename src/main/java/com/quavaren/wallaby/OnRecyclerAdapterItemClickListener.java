/*
 * Callback for a click on a RecyclerView item, giving its view, position and id.
 */
package com.quavaren.wallaby;

import android.view.View;

public interface OnRecyclerAdapterItemClickListener {
    void onItemClick(View view, int position, long id);
}
