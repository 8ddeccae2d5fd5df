/*
 * A frame layout meant to hold a VerticalSeekBar as its first child, and to size and place it for
 * the bar's mode. In rotation mode it measures the bar with width and height exchanged, then sets
 * the bar's layout width to its own inner height and turns it 90 or 270 degrees with a pivot, a
 * translation and a centring offset. Without rotation it leaves the turning to the bar, sizes it
 * to the inner height and centres it horizontally with a left margin. With no such child it
 * behaves as a plain FrameLayout.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VerticalSeekBarWrapper extends FrameLayout {

    public VerticalSeekBarWrapper(Context context) {
        this(context, null);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isRotationEnabled()) {
            layoutRotatedChild(w, h, oldw, oldh);
        } else {
            layoutUnrotatedChild(w, h, oldw, oldh);
        }
    }

    private void layoutUnrotatedChild(int w, int h, int oldw, int oldh) {
        VerticalSeekBar seekBar = getChildSeekBar();

        if (seekBar != null) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            LayoutParams lp = (FrameLayout.LayoutParams) seekBar.getLayoutParams();
            // Sets the bar's length to the inner height and measures it unconstrained first to
            // learn its natural width.
            int height = h - verticalPadding;

            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = Math.max(0, height);
            seekBar.setLayoutParams(lp);
            seekBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            int measuredWidth = seekBar.getMeasuredWidth();
            int width = w - horizontalPadding;

            // The second pass fixes the height exactly and caps the width at the inner width.
            seekBar.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));

            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Centres the bar in the inner width: an inner width of 80 and a bar 40 wide give a
            // left margin of 20.
            lp.leftMargin = (Math.max(0, width) - measuredWidth) / 2;
            seekBar.setLayoutParams(lp);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void layoutRotatedChild(int w, int h, int oldw, int oldh) {
        VerticalSeekBar seekBar = getChildSeekBar();

        if (seekBar != null) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();

            // The specs are swapped because the bar is laid out horizontal: its width takes the
            // inner height exactly, and its height at most the inner width.
            seekBar.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - verticalPadding), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, w - horizontalPadding), MeasureSpec.AT_MOST));
        }

        // The rotation uses the bar's measured size, so it must follow the measure above.
        applyRotation(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        VerticalSeekBar child = getChildSeekBar();
        // childWidth and childHeight hold the spec modes, which are reused for the child specs
        // below.
        int childWidth = View.MeasureSpec.getMode(widthMeasureSpec);
        int childHeight = View.MeasureSpec.getMode(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The wrapper sizes itself from the bar only when its width is not fixed; an EXACTLY width
        // uses the FrameLayout measure.
        if (child != null && childWidth != View.MeasureSpec.EXACTLY) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.max(0, width - horizontalPadding),
                    childWidth);
            int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.max(0, height - verticalPadding),
                    childHeight);

            int wChildSpec = 0;
            int hChildSpec = 0;

            if (isRotationEnabled()) {
                // In rotation mode the bar is measured lying down, so its measured height becomes
                // the wrapper's content width, and its measured width the content height.
                child.measure(hMeasureSpec, wMeasureSpec);
                wChildSpec = child.getMeasuredHeight();
                hChildSpec = child.getMeasuredWidth();
            } else {
                child.measure(wMeasureSpec, hMeasureSpec);
                wChildSpec = child.getMeasuredWidth();
                hChildSpec = child.getMeasuredHeight();
            }

            width = wChildSpec + horizontalPadding;
            height = hChildSpec + verticalPadding;

            // Padding is added back, and the size is reconciled with the parent's specs, e.g.
            // clamped under AT_MOST.
            int measuredWidth = ViewCompat.resolveSizeAndState(width, widthMeasureSpec, 0);
            int measuredHeight = ViewCompat.resolveSizeAndState(height, heightMeasureSpec, 0);

            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Called by VerticalSeekBar.setRotationAngle to apply the turn again at the current size.
     */
    void refreshRotation() {
        applyRotation(getWidth(), getHeight());
    }

    private void applyRotation(int w, int h) {
        VerticalSeekBar seekBar = getChildSeekBar();

        if (seekBar == null) {
            return;
        }

        boolean layoutLtr = ViewCompat.getLayoutDirection(this) == 0;
        int rotationAngle = seekBar.getRotationAngle();
        int seekBarWidth = seekBar.getMeasuredWidth();
        int seekBarHeight = seekBar.getMeasuredHeight();
        int grooveLength = Math.max(0, w - (getPaddingLeft() + getPaddingRight()));
        // Half the spare inner width, which centres the turned bar: an inner width of 100 and a
        // bar height of 40 give 30.
        float offset = (grooveLength - seekBarHeight) * 0.5f;

        ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        int height = h - (getPaddingTop() + getPaddingBottom());

        params.width = Math.max(0, height);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        seekBar.setLayoutParams(params);
        // Pivots on the top-left corner for left-to-right layouts, and otherwise on the right end
        // of the bar's new length.
        ViewCompat.setPivotX(seekBar, layoutLtr ? 0 : Math.max(0, height));
        ViewCompat.setPivotY(seekBar, 0);

        switch (rotationAngle) {
            case 90:
                ViewCompat.setRotation(seekBar, 90);
                if (layoutLtr) {
                    // Turning 90 degrees about the top-left swings the bar to x -40..0 in the
                    // example above; shifting by 40 + 30 moves it to 30..70.
                    ViewCompat.setTranslationX(seekBar, seekBarHeight + offset);
                    ViewCompat.setTranslationY(seekBar, 0);
                } else {
                    ViewCompat.setTranslationX(seekBar, -offset);
                    ViewCompat.setTranslationY(seekBar, seekBarWidth);
                }
                break;
            case 270:
                ViewCompat.setRotation(seekBar, 270);
                if (layoutLtr) {
                    // At 270 degrees the bar swings above its origin, so it is moved down by its
                    // length and across by the centring offset.
                    ViewCompat.setTranslationX(seekBar, offset);
                    ViewCompat.setTranslationY(seekBar, seekBarWidth);
                } else {
                    ViewCompat.setTranslationX(seekBar, -(seekBarHeight + offset));
                    ViewCompat.setTranslationY(seekBar, 0);
                }
                break;
        }
    }

    private VerticalSeekBar getChildSeekBar() {
        // Only the first child is considered, and only if it is a VerticalSeekBar.
        int childCount = getChildCount();
        View child = (childCount > 0)
                ? getChildAt(0)
                : null;

        return (child instanceof VerticalSeekBar)
                ? (VerticalSeekBar) child
                : null;
    }

    private boolean isRotationEnabled() {
        VerticalSeekBar seekBar = getChildSeekBar();

        return (seekBar != null) && seekBar.isRotationEnabled();
    }
}
