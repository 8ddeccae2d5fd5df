/*
 * Makes a seek bar run vertically, turned 90 or 270 degrees, in one of two modes chosen by
 * isRotationEnabled. On API 11 and later, outside the layout editor, the bar stays an ordinary
 * horizontal seek bar and a VerticalSeekBarWrapper parent rotates it as a view, so touches go to
 * the superclass. Otherwise the bar turns itself: onMeasure and onSizeChanged swap width and
 * height, onDraw rotates the canvas, and touch and key input are mapped to progress by hand.
 * Progress set through setProgressInternal is flagged as coming from the user, and the size logic
 * runs again after each such change.
 */
package com.realsil.sdk.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import com.realsil.sdk.support.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * The default of 90 stays unless a valid angle comes from the layout attribute or
     * setRotationAngle.
     */
    private int rotationAngle = 90;
    private boolean tracking;
    private Drawable thumbDrawable;
    /**
     * Cached reflective handle to ProgressBar.setProgress(int, boolean); it stays null if that
     * method cannot be found.
     */
    private Method progressSetter;

    public VerticalSeekBar(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Fixes the layout direction to left-to-right (0), so progress along the bar is not
        // mirrored under a right-to-left locale.
        ViewCompat.setLayoutDirection(this, 0);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar, defStyle, defStyleRes);
            // The attribute default 0 is not a valid angle, so an unset attribute keeps 90.
            int angle = a.getInteger(R.styleable.VerticalSeekBar_seekBarRotation, 0);

            if (VerticalSeekBar.isValidAngle(angle)) {
                rotationAngle = angle;
            }

            a.recycle();
        }
    }

    @Override
    public void setThumb(Drawable thumb) {
        thumbDrawable = thumb;
        super.setThumb(thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view itself is rotated, touch dispatch maps touches into the bar's own axis, so
        // the stock handling is enough.
        return isRotationEnabled()
                ? handleRotatedTouch(event)
                : handleStandardTouch(event);
    }

    private boolean handleStandardTouch(MotionEvent event) {
        // A disabled bar consumes nothing; every other event returns true, so the whole gesture
        // stays with this view.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                startTracking();
                updateProgressFromTouch(event);
                // Stops scrolling parents from taking the drag once it has started.
                requestParentTouchIntercept(true);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateProgressFromTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    updateProgressFromTouch(event);
                    stopTracking();
                    setPressed(false);
                } else {
                    startTracking();
                    updateProgressFromTouch(event);
                    stopTracking();
                    requestParentTouchIntercept(false);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    stopTracking();
                    setPressed(false);
                }

                invalidate();
                break;
        }

        return true;
    }

    private boolean handleRotatedTouch(MotionEvent event) {
        // Parent interception is blocked only when the superclass reports the event handled, and
        // released again on UP or CANCEL.
        boolean handled = super.onTouchEvent(event);

        if (handled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    requestParentTouchIntercept(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    requestParentTouchIntercept(false);
                    break;
                default:
                    break;
            }
        }

        return handled;
    }

    private void updateProgressFromTouch(MotionEvent event) {
        // Padding is read from the left and right because the bar is drawn horizontal and then
        // turned, so these sides become its ends on the vertical axis.
        int paddingTop = super.getPaddingLeft();
        int paddingBottom = super.getPaddingRight();
        int height = getHeight() - paddingTop;
        // height is the view height less the first padding, and width is the usable track length;
        // height 200 with paddings 10 and 10 gives 190 and 180.
        int width = height - paddingBottom;
        int y = (int) event.getY();
        float fpos = 0f;
        float fsize = width;

        switch (rotationAngle) {
            case 90:
                // At 90 degrees progress grows downward, and at 270 it grows upward from the
                // bottom end; with the numbers above, y 100 gives 90 either way, half of 180.
                fpos = y - paddingTop;
                break;
            case 270:
                fpos = height - y;
                break;
            default:
                break;
        }

        // Clamps to 0..1, and a zero track length yields 0 instead of a division by zero; a
        // fraction of 0.5 with max 100 gives progress 50.
        if (fpos < 0f || fsize == 0f) {
            fpos = 0f;
        } else if (fpos > fsize) {
            fpos = 1f;
        } else {
            fpos = fpos / fsize;
        }

        int max = getMax();
        int progress = (int) (max * fpos);

        setProgressInternal(progress, true);
    }

    private void requestParentTouchIntercept(boolean intercept) {
        ViewParent parent = getParent();

        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(intercept);
        }
    }

    private void startTracking() {
        tracking = true;
    }

    private void stopTracking() {
        tracking = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled()) {
            int keyProgressIncrement = getKeyProgressIncrement();

            int progress;
            boolean isIncrement = false;
            boolean isDecrement = false;

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // With the bar turned 90 degrees the maximum is at the bottom, so DPAD_DOWN
                    // raises progress; at 270 it lowers it, and DPAD_UP does the reverse.
                    isIncrement = rotationAngle == 90;
                    isDecrement = !isIncrement;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    isIncrement = rotationAngle == 270;
                    isDecrement = !isIncrement;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Sideways keys are returned unhandled instead of reaching the superclass,
                    // which would move progress along the unturned axis.
                    return false;

                default:
                    break;
            }

            if (isIncrement || isDecrement) {
                progress = getProgress()
                        + (isIncrement ? keyProgressIncrement : -keyProgressIncrement);
                // A step that would leave 0..max is dropped rather than clamped, yet the key still
                // counts as handled; progress 98 with step 5 and max 100 stays at 98.
                if (progress >= 0 && progress <= getMax()) {
                    setProgressInternal(progress, true);
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

        if (!isRotationEnabled()) {
            reapplySize();
        }
    }

    private synchronized void setProgressInternal(int progress, boolean fromUser) {
        if (progressSetter == null) {
            try {
                // The two-argument overload is looked up once and cached so progress can be
                // flagged as user-made; if it is not found, the public setProgress is used.
                Method m = ProgressBar.class.getDeclaredMethod("setProgress",
                        int.class, boolean.class);

                m.setAccessible(true);
                progressSetter = m;
            } catch (NoSuchMethodException e) {
                // nothing we can do; just try ordinary setProgress
            }
        }

        if (progressSetter != null) {
            try {
                progressSetter.invoke(this, progress, fromUser);
            } catch (IllegalArgumentException e) {
                // nop
            } catch (IllegalAccessException e) {
                // nop
            } catch (InvocationTargetException e) {
                // nop
            }
        } else {
            super.setProgress(progress);
        }


        reapplySize();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isRotationEnabled()) {
            // Measures as a horizontal bar with the specs swapped, then reports the result swapped
            // back so the view takes up a vertical footprint.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            ViewGroup.LayoutParams lp = getLayoutParams();

            // In the layout editor, a fixed layout height overrides the measured length.
            if (isInEditMode() && lp != null && lp.height >= 0) {
                setMeasuredDimension(super.getMeasuredHeight(), lp.height);
            } else {
                setMeasuredDimension(super.getMeasuredHeight(), super.getMeasuredWidth());
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!isRotationEnabled()) {
            // Passes the sizes swapped so the superclass places its track and thumb as for a
            // horizontal bar of the turned dimensions.
            super.onSizeChanged(h, w, oldh, oldw);
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        if (!isRotationEnabled()) {
            switch (rotationAngle) {
                case 90:
                    // Turning 90 degrees clockwise moves the drawing to the left of the origin;
                    // shifting by the view width along the new y axis brings it back inside the
                    // bounds.
                    c.rotate(90);
                    c.translate(0, -getWidth());
                    break;
                case 270:
                    c.rotate(-90);
                    c.translate(-getHeight(), 0);
                    break;
                default:
                    break;
            }
        }

        super.onDraw(c);
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    /**
     * Set rotation angle.
     *
     * @param angle Only valid value is 90 or 270
     */
    public void setRotationAngle(int angle) {
        if (!VerticalSeekBar.isValidAngle(angle)) {
            throw new IllegalArgumentException("Invalid angle specified :" + angle);
        }

        if (rotationAngle == angle) {
            return;
        }

        rotationAngle = angle;

        // In wrapper mode the parent recomputes the view rotation, and nothing more happens
        // without a VerticalSeekBarWrapper parent; in self-turned mode a new layout pass picks up
        // the angle.
        if (isRotationEnabled()) {
            VerticalSeekBarWrapper wrapper = getWrapper();

            if (wrapper != null) {
                wrapper.refreshRotation();
            }
        } else {
            requestLayout();
        }
    }

    private void reapplySize() {
        // Calls onSizeChanged again with the current size and a zero old size, so the swapped
        // sizing it does is applied once more.
        onSizeChanged(super.getWidth(), super.getHeight(), 0, 0);
    }

    /**
     * Package-visible so the wrapper can choose the same mode as the bar.
     */
    boolean isRotationEnabled() {
        boolean isApi11 = Build.VERSION.SDK_INT >= 11;
        boolean isEditMode = isInEditMode();

        return isApi11 && !isEditMode;
    }

    private VerticalSeekBarWrapper getWrapper() {
        ViewParent parent = getParent();

        return (parent instanceof VerticalSeekBarWrapper)
                ? (VerticalSeekBarWrapper) parent
                : null;
    }

    private static boolean isValidAngle(int angle) {
        switch (angle) {
            case 90:
            case 270:
                return true;
            default:
                return false;
        }
    }
}
