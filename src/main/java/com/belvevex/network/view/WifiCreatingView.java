/*
 * Animates a signal graphic: a dot near the bottom center with three concentric 100-degree arcs
 * above it, drawn gray and filled in one ring per second. start posts TickRunnable on the view's
 * handler. Each tick advances step through 0 to 3 and schedules the next tick, and onDraw colors
 * the arcs up to step. A positive count stops the animation after that many cycles, and stop
 * cancels pending ticks.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.taotronics.router.R;

/***************************************************************************                           ***
 ***
 * <p>
 * Description : 波纹开启的效果 ;
 ***
 ****************************************************************************
 */

public class WifiCreatingView extends View {

    private int width;
    private int height;
    private Paint trackPaint;
    private Paint progressPaint;
    /**
     * -1 means no ring is highlighted; ticks cycle it 0, 1, 2, 3, 0.
     */
    private int step = -1;
    private Paint dotPaint;
    private TickRunnable tickRunnable = new TickRunnable();
    int cycleCount = 0;
    private boolean isRunning = false;

    public WifiCreatingView(Context context) {
        this(context, null);
    }

    public WifiCreatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WifiCreatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initPaints runs after all field initializers, so strokeWidth and the colors are already
        // loaded. Calling it from an initializer placed above them would read zero.
        initPaints();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
    }

    private int dotRadius = getResources().getDimensionPixelSize(R.dimen.layout_dimen_7);
    private float strokeWidth = getResources().getDimensionPixelSize(R.dimen.layout_dimen_12);

    private int bottomOffset = getResources().getDimensionPixelSize(R.dimen.layout_dimen_35);
    private float ringSpacing = getResources().getDimensionPixelSize(R.dimen.layout_dimen_35);
    private int trackColor = Color.parseColor("#EEEEEE");
    private int progressColor = Color.parseColor("#57B47C");

    private void initPaints() {
        trackPaint = new Paint();
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);

        // The progress and dot paints copy the track's stroke setup. trackPaint gets its own color
        // only after the copies, so they don't inherit it.
        progressPaint = new Paint(trackPaint);
        progressPaint.setColor(progressColor);

        dotPaint = new Paint(trackPaint);
        dotPaint.setColor(progressColor);
        dotPaint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.layout_dimen_15));
        trackPaint.setColor(trackColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division: a width of 301 puts the center at 150.
        float center_x = width / 2;
        float center_y = height - bottomOffset;
        RectF oval = new RectF(center_x - dotRadius, center_y - dotRadius, center_x + dotRadius, center_y + dotRadius);
        canvas.drawOval(oval, dotPaint);
        // Ring k has radius dotRadius plus k times ringSpacing; with 10 and 30 px the radii would
        // be 40, 70 and 100.
        RectF oval1 = new RectF(center_x - dotRadius - ringSpacing, center_y - dotRadius - ringSpacing, center_x + dotRadius + ringSpacing, center_y + dotRadius + ringSpacing);
        // Angles run clockwise from the positive x axis, so starting at -40 and sweeping -100
        // draws counter-clockwise to -140, an arc centered straight up.
        canvas.drawArc(oval1, -40, -100, false, trackPaint);
        RectF oval2 = new RectF(center_x - dotRadius - ringSpacing * 2, center_y - dotRadius - ringSpacing * 2, center_x + dotRadius + ringSpacing * 2, center_y + dotRadius + ringSpacing * 2);
        canvas.drawArc(oval2, -40, -100, false, trackPaint);
        RectF oval3 = new RectF(center_x - dotRadius - ringSpacing * 3, center_y - dotRadius - ringSpacing * 3, center_x + dotRadius + ringSpacing * 3, center_y + dotRadius + ringSpacing * 3);
        canvas.drawArc(oval3, -40, -100, false, trackPaint);
        // Progress arcs are painted over the gray tracks; step -1 adds nothing.
        switch (step) {
            case 0:
                canvas.drawOval(oval, dotPaint);
                break;
            case 1:
                canvas.drawOval(oval, dotPaint);
                canvas.drawArc(oval1, -40, -100, false, progressPaint);
                break;
            case 2:
                canvas.drawOval(oval, dotPaint);
                canvas.drawArc(oval1, -40, -100, false, progressPaint);
                canvas.drawArc(oval2, -40, -100, false, progressPaint);
                break;
            case 3:
                canvas.drawOval(oval, dotPaint);
                canvas.drawArc(oval1, -40, -100, false, progressPaint);
                canvas.drawArc(oval2, -40, -100, false, progressPaint);
                canvas.drawArc(oval3, -40, -100, false, progressPaint);
                break;
        }
    }
    // 波纹个数,0无限循环
    int count;

    /**
     * Created on the thread that builds the view, so posted ticks run on that thread's looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                postInvalidate();
            }
        }
    };

    /**
     * Repeated calls while running are ignored. The first tick arrives after one second and turns
     * step from -1 to 0.
     */
    public void start() {
        if (!isRunning) {
            isRunning = true;
            step = -1;
            cycleCount = 0;
            progressPaint.setColor(progressColor);
            handler.postDelayed(tickRunnable, 1000);
        }
    }

    public void stop() {
        if (isRunning) {
            isRunning = false;
            // Progress arcs now draw in the track color, leaving gray rings and the dot even
            // though step keeps its value.
            progressPaint.setColor(trackColor);
            invalidate();
            handler.removeCallbacks(tickRunnable);
        }
    }

    private class TickRunnable implements Runnable {
        @Override
        public void run() {
            step++;
            step = step % 4;
            // With count 2, the first wrap to 0 counts as cycle 1 and the second as cycle 2. The
            // third makes cycleCount 3, so stop runs instead of a redraw.
            if (count != 0) {
                if (step == 0) {
                    cycleCount++;
                    if (cycleCount <= count) {
                        postInvalidate();
                        handler.postDelayed(tickRunnable, 1000);
                    } else {
                        stop();
                    }
                } else {
                    postInvalidate();
                    handler.postDelayed(tickRunnable, 1000);
                }
            } else {
                postInvalidate();
                handler.postDelayed(tickRunnable, 1000);
            }

        }
    }
}
