package com.belvevex.network.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * @Description : 可侧滑的列表项。第一个子View是内容，占满整行；第二个子View是菜单（如删除），
 * 排在内容右侧，向左滑动时露出。拖动和惯性由SwipeExpandableListView驱动。
 */
public class SwipeItemLayout extends ViewGroup {

    public enum TouchMode {
        TAP, DRAG, FLING
    }

    private TouchMode touchMode = TouchMode.TAP;
    private Scroller scroller;
    private int minFlingVelocity;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * Finds the row under (x, y) among the parent's children, in parent coordinates, and returns
     * the SwipeItemLayout inside it (the row itself or a descendant), or null.
     */
    public static View findSwipeItemAt(ViewGroup parent, int x, int y) {
        Rect frame = new Rect();
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return findSwipeItem(child);
            }
        }
        return null;
    }

    private static View findSwipeItem(View view) {
        if (view instanceof SwipeItemLayout) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSwipeItem(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int getMenuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        if (content == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
        }
        // Keeps an open row open across relayouts, within the new menu width.
        int menuWidth = getMenuWidth();
        if (getScrollX() > menuWidth) {
            scrollTo(menuWidth, 0);
        }
    }

    public boolean isOpen() {
        return getScrollX() != 0;
    }

    public TouchMode getTouchMode() {
        return touchMode;
    }

    /**
     * Leaving FLING stops the running animation where it is, so a drag can take the row from
     * there.
     */
    public void setTouchMode(TouchMode mode) {
        if (touchMode == TouchMode.FLING && mode != TouchMode.FLING && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
        touchMode = mode;
    }

    /**
     * Moves the row by dx pixels (negative to the left, which opens the menu), kept between
     * closed and fully open.
     */
    public void dragBy(int dx) {
        int target = getScrollX() - dx;
        int menuWidth = getMenuWidth();
        if (target < 0) {
            target = 0;
        } else if (target > menuWidth) {
            target = menuWidth;
        }
        scrollTo(target, 0);
    }

    /**
     * Ends a drag with the release velocity: a fast swipe left opens, a fast swipe right closes,
     * otherwise the row settles to the nearer end.
     */
    public void fling(int xVelocity) {
        int menuWidth = getMenuWidth();
        boolean open;
        if (xVelocity < -minFlingVelocity) {
            open = true;
        } else if (xVelocity > minFlingVelocity) {
            open = false;
        } else {
            open = getScrollX() > menuWidth / 2;
        }
        smoothScrollTo(open ? menuWidth : 0);
    }

    /**
     * A drag cut off without a release settles to the nearer end.
     */
    public void cancelDrag() {
        fling(0);
    }

    public void close() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int target) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        int start = getScrollX();
        if (start == target) {
            touchMode = TouchMode.TAP;
            return;
        }
        touchMode = TouchMode.FLING;
        scroller.startScroll(start, 0, target - start, 0, 200);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (touchMode == TouchMode.FLING) {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postInvalidateOnAnimation();
            } else {
                touchMode = TouchMode.TAP;
            }
        }
    }
}
