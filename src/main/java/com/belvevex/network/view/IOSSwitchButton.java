/*
 * Draws a checkbox as a switch: a green or white track bitmap with a thumb bitmap at thumbX, all
 * sized from dimension resources. A short tap with little movement animates to the other state. A
 * drag moves the thumb, and on release it animates toward whichever side the thumb passed the
 * middle of. The animation ticks about every 16 ms through a Handler; at either end setChecked
 * runs 10 ms later, swaps the track, and notifies both listeners. The private checked field, not
 * CheckBox's own state, decides what is drawn and reported.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.taotronics.router.R;

public class IOSSwitchButton extends AppCompatCheckBox {

    /**
     * Bitmap
     */
    private Bitmap bitmapOn;
    private Bitmap bitmapOff;
    private Bitmap thumbNormal;
    private Bitmap thumbPressed;
    /**
     * onDraw paints only thumbBitmap and trackBitmap; the other bitmaps are what they are switched
     * between.
     */
    private Bitmap thumbBitmap;
    private Bitmap trackBitmap;

    /**
     * The view size depends on background.
     */
    private float viewWidth;
    /**
     * Taken from the scaled track, and onMeasure reports exactly this size.
     */
    private float viewHeight;
    private RectF bounds;

    /**
     * Size of slider button
     */
    private float thumbWidth;

    /**
     * The range that the button can move
     */
    private float minThumbX;   // Max left offset
    /**
     * Worked case: a 170 px track and a 100 px square thumb give a maxThumbX of 70.
     */
    private float maxThumbX;   // Max right offset
    private float thumbX;    // Current x-position of button

    /**
     * Keep old state when perform a check animation in drag mode.
     */
    private float pressStartThumbX;

    /**
     * switch animation
     */
    private boolean animating;
    private float animPosition;      // the position of animation
    private float animVelocity;      // animation speed
    /**
     * 350 times the display density, rounded: density 2 gives 700 px per second.
     */
    private float animDistance;      // animation speed magnitude in pixels per second

    /**
     * Touch slop
     */
    private float downX;        // Touch X
    private float downY;        // Touch Y
    private int touchSlop;     // If the point move out of the slop then the event should be cancelled.
    private ClickAction clickAction;
    /**
     * A press must be shorter than this, as well as inside touchSlop, to count as a tap.
     */
    private int pressTimeout;

    /**
     * global attributes
     */
    private boolean pendingTargetChecked;
    private final int maxAlpha = 255;
    /**
     * Full 255 when enabled, 85 when disabled.
     */
    private int alpha = maxAlpha;
    /**
     * Set while listeners run, so a setChecked call from a listener changes state without
     * notifying again.
     */
    private boolean notifying;
    /**
     * Starts on, and initResources reads it to pick the first track and thumb end.
     */
    private boolean checked = true;    // on & off status
    private Paint paint;
    private OnCheckedChangeListener checkedChangeListener;
    private OnCheckedChangeListener widgetCheckedListener;
    private final float animDuration = 350f;
    /**
     * Any new DOWN within 1000 ms of the last touch event of any kind is refused.
     */
    private long lastTouchTime = -1;
    /**
     * message handler for animation
     */
    private UiHandler handler = new UiHandler();

    public IOSSwitchButton(Context context) {
        this(context, null);
    }

    public IOSSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public IOSSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initResources(context, attrs);
    }

    /**
     * Initial switch button
     */
    private void initResources(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);

        Resources res = context.getResources();
        // The thumb is scaled to a square of the track height, so its width equals the height.
        int width = context.getResources().getDimensionPixelOffset(R.dimen.layout_dimen_85);
        int height = context.getResources().getDimensionPixelOffset(R.dimen.layout_dimen_50);

        pressTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        bitmapOn = BitmapFactory.decodeResource(res, R.drawable.switch_btn_bg_green);
        bitmapOff = BitmapFactory.decodeResource(res, R.drawable.switch_btn_bg_white);
        thumbNormal = BitmapFactory.decodeResource(res, R.drawable.switch_btn_normal);
        thumbPressed = BitmapFactory.decodeResource(res, R.drawable.switch_btn_normal);

        bitmapOn = Bitmap.createScaledBitmap(bitmapOn, width, height, true);
        bitmapOff = Bitmap.createScaledBitmap(bitmapOff, width, height, true);
        thumbNormal = Bitmap.createScaledBitmap(thumbNormal, height, height, true);
        thumbPressed = Bitmap.createScaledBitmap(thumbPressed, height, height, true);

        thumbBitmap = thumbNormal;
        trackBitmap = checked ? bitmapOn : bitmapOff;


        viewWidth = bitmapOn.getWidth();
        viewHeight = bitmapOn.getHeight();

        thumbWidth = thumbNormal.getWidth();
        minThumbX = 0;
        maxThumbX = viewWidth - thumbWidth;
        thumbX = checked ? maxThumbX : minThumbX;
        animDistance = (int) (animDuration * res.getDisplayMetrics().density + 0.5f);
        bounds = new RectF(0, 0, viewWidth, viewHeight);
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Disabled draws at a third of full opacity: 255 / 3 = 85.
        alpha = enabled ? maxAlpha : maxAlpha / 3;
        super.setEnabled(enabled);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Switches at once without animating, through the same listener path.
        setChecked(!checked);
    }

    /**
     * 10ms later，make change to State and triggerevent
     */
    private void setCheckedDelayed(final boolean newStatus) {
        // The state change runs on the view's message queue 10 ms later, outside the animation
        // step that asked for it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setChecked(newStatus);
            }
        }, 10);
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value returns here, so no listener fires; otherwise the thumb snaps to the
        // matching end.
        if (this.checked != checked) {
            this.checked = checked;
            thumbX = this.checked ? maxThumbX : minThumbX;
            trackBitmap = checked ? bitmapOn : bitmapOff;
            invalidate();
        } else {
            return;
        }
        if (notifying)
            return;
        notifying = true;
        if (null != checkedChangeListener) {
            checkedChangeListener.onCheckedChanged(this, this.checked);
        }
        if (null != widgetCheckedListener) {
            widgetCheckedListener.onCheckedChanged(this, this.checked);
        }
        notifying = false;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * Package-private second listener, called after the public one.
     */
    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        this.widgetCheckedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false on DOWN means this view receives none of the rest of that gesture.
            if (System.currentTimeMillis() - lastTouchTime < 1000) {
                return false;
            }
        }
        lastTouchTime = System.currentTimeMillis();
        float x = ev.getX();
        float y = ev.getY();
        // Measured against the previous DOWN; only the UP branch uses them.
        float dx = Math.abs(x - downX);
        float dy = Math.abs(y - downY);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // parent now cannot intercept touch event
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                downX = x;
                downY = y;

                thumbBitmap = thumbPressed;
                // The drag measures from the committed end, not from a thumb still moving in an
                // animation.
                pressStartThumbX = checked ? maxThumbX : minThumbX;
                pendingTargetChecked = checked;
                break;
            // Cancel returns the thumb to the committed end.
            case MotionEvent.ACTION_CANCEL:
                thumbBitmap = thumbNormal;
                thumbX = checked ? maxThumbX : minThumbX;
                break;
            case MotionEvent.ACTION_UP:
                thumbBitmap = thumbNormal;
                long duration = ev.getEventTime() - ev.getDownTime();
                //click
                if (dy < touchSlop && dx < touchSlop && duration < pressTimeout) {
                    if (null == clickAction) {
                        clickAction = new ClickAction();
                    }
                    // post fails only when the runnable cannot be queued, and then the click runs
                    // at once.
                    if (!post(clickAction)) {
                        performClick();
                    }
                } else {    //stop
                    // pendingTargetChecked starts at the current state on DOWN and is updated during MOVE.
                    animateTo(pendingTargetChecked);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                duration = ev.getEventTime() - ev.getDownTime();
                // maxThumbX is the right limit, and the next check pins the thumb at 0 on the
                // left.
                float thumbScrollableRange = maxThumbX;
                thumbX = pressStartThumbX + ev.getX() - downX;
                if (thumbX >= thumbScrollableRange) {
                    thumbX = thumbScrollableRange;
                }
                if (thumbX <= minThumbX) {
                    thumbX = 0;
                }
                // The midpoint test: with a 170 px track and 100 px thumb the threshold is 35, so
                // a thumb at 40 means on.
                pendingTargetChecked = thumbX > (viewWidth / 2 - (thumbWidth / 2));
                break;
        }
        invalidate();
        // The event is consumed only while the view is enabled.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // Does not call the base method, so a click listener set on the view is not invoked.
        animateTo(!checked);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = this.paint;
        paint.setAlpha(alpha);
        canvas.drawBitmap(trackBitmap, 0, 0, paint);
        canvas.drawBitmap(thumbBitmap, thumbX, 0, paint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given measure specs are ignored, so layout constraints cannot resize the switch.
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    /**
     * switch ON/OFF
     *
     * @param to setChecked
     */
    private void animateTo(boolean to) {
        // The animation starts from the current thumb position, so a released drag continues from
        // where the finger left it.
        animating = true;
        animVelocity = to ? animDistance : -animDistance;
        animPosition = thumbX;

        new AnimationTicker().run();
    }

    private void stopAnimation() {
        animating = false;
    }

    private void stepAnimation() {
        // One 16 ms step: at 700 px per second the thumb moves 11.2 px.
        animPosition += animVelocity * 16 / 1000;

        // Reaching either end stops the ticker, clamps the thumb and commits that state.
        if (animPosition <= minThumbX) {
            stopAnimation();

            animPosition = minThumbX;
            setCheckedDelayed(false);
        } else if (animPosition >= maxThumbX) {
            stopAnimation();

            animPosition = maxThumbX;
            setCheckedDelayed(true);
        }
        thumbX = animPosition;
        invalidate();
    }

    /**
     * run the given action on the handler after one frame
     *
     * @param action the action to run
     */
    public void postFrame(Runnable action) {
        Message message = new Message();
        message.what = 1000;
        message.obj = action;
        // 1000 / 60 is integer division, so a frame here is 16 ms.
        handler.sendMessageDelayed(message, 1000 / 60);
    }

    private static final class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only messages tagged 1000 with a runnable attached are run.
            if (msg.what == 1000) {
                if (msg.obj != null) {
                    ((Runnable) msg.obj).run();
                }
            }
        }
    }

    private final class AnimationTicker implements Runnable {
        @Override
        public void run() {
            // The ticker requeues itself each frame until stopAnimation clears the flag; its first
            // step runs at once on the caller's thread.
            if (!animating) {
                return;
            }

            stepAnimation();
            postFrame(this);
        }
    }

    /**
     * Posted from ACTION_UP so the toggle animation begins after the touch event has been handled.
     */
    private class ClickAction implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }
}
