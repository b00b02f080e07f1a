/*
 * Draws one-pixel-per-dp divider bars between RecyclerView items, stacked either vertically or
 * horizontally. getItemOffsets reserves a gap of _size pixels before every item except adapter
 * position 0, and onDraw fills that gap with a rectangle for each attached child after the first,
 * so both must use the same size and side. Colour, margins and orientation are fixed in the
 * constructor, and one Rect is reused for every draw.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reused and overwritten on every draw call so drawing allocates nothing.
     */
    private final Rect _bounds = new Rect();
    private final Paint _paint;
    private final int _startMargin;
    private final int _endMargin;
    private final int _orientation;
    private final int _size;

    public DividerItemDecoration(Context context, @ColorInt int color, int startMargin, int endMargin, int orientation) {
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        _orientation = orientation;

        // Rounds one dp to whole pixels by adding 0.5 before truncation: density 2.75 gives 3.25,
        // so 3 px; density 1.0 gives 1 px.
        _size = (int) (context.getResources().getDisplayMetrics().density + 0.5f);

        _paint = new Paint();
        _paint.setColor(color);
        _startMargin = startMargin;
        _endMargin = endMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int adapterPosition = parent.getChildAdapterPosition(view);
        // The first adapter item gets no gap, so no divider sits before the list's first row or
        // column.
        if (adapterPosition == 0) {
            return;
        }

        if(_orientation == LinearLayout.VERTICAL) {
            outRect.top = _size;
        } else {
            outRect.left = _size;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (_orientation == LinearLayout.VERTICAL) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // The bar spans the parent's padded width, shortened by the start and end margins, and
        // these edges are the same for every child.
        _bounds.left = parent.getPaddingLeft() + _startMargin;
        _bounds.right = parent.getWidth() - parent.getPaddingRight() - _endMargin;

        // Starts at the second attached child and paints into the gap in front of each remaining
        // child.
        for (int index = 1, childCount = parent.getChildCount(); index < childCount; index++) {
            View child = parent.getChildAt(index);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar ends just above the child's top margin; for example, child top 100,
            // topMargin 8 and size 3 give a bar from 89 to 92.
            _bounds.bottom = child.getTop() - params.topMargin;
            _bounds.top = _bounds.bottom - _size;
            canvas.drawRect(_bounds, _paint);
        }
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        _bounds.top = parent.getPaddingTop() + _startMargin;
        _bounds.bottom = parent.getHeight() - parent.getPaddingBottom() - _endMargin;

        for (int index = 1, childCount = parent.getChildCount(); index < childCount; index++) {
            View child = parent.getChildAt(index);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Horizontal analogue: the bar sits immediately left of the child's left margin and is
            // _size pixels wide.
            _bounds.right = child.getLeft() - params.leftMargin;
            _bounds.left = _bounds.right - _size;
            canvas.drawRect(_bounds, _paint);
        }
    }
}
