/*
 * Draws two stroked arcs on one inset rectangle: a full light-grey track ring, then a blue arc
 * with rounded ends whose sweep is progress out of 100 of a full turn. setProgress clamps the
 * value and invalidates, so the next onDraw repaints.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * @Description : 圆环进度条，进度0~100，从顶部顺时针绘制
 */
public class CircularProgressView extends View {

    private Paint backPaint;
    private Paint progressPaint;
    private RectF rect = new RectF();
    private int progress;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 6 dp in pixels, for example 18 px at density 3.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setColor(Color.parseColor("#FFE5E5E5"));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#FF1E88E5"));
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps it inside the padded area: with no padding, a 100 px
        // view and an 18 px stroke give a rect from 9 to 91.
        float half = backPaint.getStrokeWidth() / 2;
        rect.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(rect, 0, 360, false, backPaint);
        // Progress 25 sweeps 90 degrees.
        canvas.drawArc(rect, -90, 360f * progress / 100, false, progressPaint);
    }
}
