/*
 * Implements swipe-to-delete for RecyclerView rows: only left swipes are allowed, and dragging is
 * disabled. While a row slides, a red background is painted in the uncovered strip with a trash
 * icon centred vertically and inset from the right edge. onSwiped is left to subclasses.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.R;

public abstract class RecyclerItemTouchHelper extends ItemTouchHelper.Callback {

    private final ColorDrawable mBackground = new ColorDrawable();
    private final int backgroundColor;
    private final Paint mClearPaint;
    private final Drawable deleteDrawable;
    private final int intrinsicWidth;
    private final int intrinsicHeight;

    protected RecyclerItemTouchHelper(Context context) {
        backgroundColor = ContextCompat.getColor(context, R.color.swipe_delete_red);
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = ContextCompat.getDrawable(context, R.drawable.trash_icon_white);
        // Without the icon drawable the size is 0 and drawing the icon is skipped.
        if (deleteDrawable != null) {
            intrinsicWidth = deleteDrawable.getIntrinsicWidth();
            intrinsicHeight = deleteDrawable.getIntrinsicHeight();
        } else {
            intrinsicHeight = 0;
            intrinsicWidth = 0;
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag directions, and a swipe only to the left.
        return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reordering is always rejected.
        return false;
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int height = itemView.getHeight();
        // dX of 0 with no active touch means the row has settled back in place. The strip is
        // cleared with the CLEAR paint instead of painted red, so no background is left behind.
        boolean dragCancelled = dX == 0 && !isCurrentlyActive;
        if (dragCancelled) {
            clearCanvas(c, itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }


        mBackground.setColor(backgroundColor);
        // The background spans from the row's shifted right edge to its real right edge. For
        // example, right 1080 and dX -300 give a left edge of 780.
        mBackground.setBounds(itemView.getRight() + (int) dX,
                itemView.getTop(),
                itemView.getRight(),
                itemView.getBottom());
        mBackground.draw(c);

        if (deleteDrawable != null) {
            // The gap above the icon is also used as its right margin. For example, a row height
            // of 200 and an icon height of 48 give a top offset and margin of 76, and an icon left
            // edge of right - 124.
            int deleteIconTop = itemView.getTop() + (height - intrinsicHeight) / 2;
            int deleteIconMargin = (height - intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getRight() - deleteIconMargin - intrinsicWidth;
            int deleteIconRight = itemView.getRight() - deleteIconMargin;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;

            deleteDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            deleteDrawable.draw(c);
        }
    }

    /**
     * The boxed Float arguments are unboxed for drawRect.
     */
    private void clearCanvas(Canvas c, Float left, Float top, Float right, Float bottom) {
        c.drawRect(left, top, right, bottom, mClearPaint);
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // The row must move 70% of its width before the swipe counts and onSwiped is called.
        return .7f;
    }
}
