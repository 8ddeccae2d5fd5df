/*
 * Draws a divider from a theme drawable after each visible RecyclerView child and reserves room
 * for it: below each item in a vertical list, or to its right in a horizontal one. The constructor
 * resolves the drawable and checks the orientation. getItemOffsets makes the gap and onDraw paints
 * into it. edgeInset shortens each line at both ends, and extraSpace widens the gap beyond the
 * line's thickness.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.realsil.sdk.support.R;

/**
 * 适用{@linkplain android.support.v7.widget.RecyclerView}绘制线;
 *
 * */
public class LineItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The single theme attribute read for the divider drawable, at index 0.
     */
    private static final int[] ATTRS = new int[]{
            R.attr.itemdecoration_line,
    };

    private int edgeInset = 0;
    private int extraSpace = 0;

    private int orientation;
    private Drawable divider;

    /**
     * insets becomes edgeInset; an orientation other than the two LinearLayoutManager values
     * throws IllegalArgumentException here.
     */
    public LineItemDecoration(Context context, int orientation, int insets, int extraSpace) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        setOrientation(orientation);
        setEdgeInset(insets);
        setExtraSpace(extraSpace);
    }

    public LineItemDecoration(Context context, int orientation, int insets) {
        this(context, orientation, insets, 0);
    }

    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    public void setEdgeInset(int edgeInset) {
        this.edgeInset = edgeInset;
    }

    public void setExtraSpace(int extraSpace) {
        this.extraSpace = extraSpace;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The line spans the padded width less edgeInset on each side; width 400, padding 16 and
        // inset 8 give x from 24 to 376.
        final int left = parent.getPaddingLeft()+edgeInset;
        final int right = parent.getWidth() - parent.getPaddingRight()-edgeInset;
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int bottomMargin = params.bottomMargin;
            // Starts just past the child's bottom margin, so the line sits at the top of the gap
            // that getItemOffsets reserves and any extraSpace falls below it.
            final int top = child.getBottom() + bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop()+edgeInset;
        final int bottom = parent.getHeight() - parent.getPaddingBottom()-edgeInset;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int rightMargin = params.rightMargin;
            // The same placement turned sideways: it starts at the child's right margin and is as
            // wide as the drawable's intrinsic width.
            final int left = child.getRight() + rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The bottom gap is the divider's intrinsic height plus extraSpace, e.g. 2 + 6 = 8
            // pixels under every item, the last one included.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight()+extraSpace);
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth()+extraSpace,0);
        }
    }

}
