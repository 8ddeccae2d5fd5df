/*
 * Draws a pale filled circle and, clipped to it, a filled wave whose surface rises with a progress
 * value from 0 to 100. setProgressValue stores the raw value and invalidates the view. The next
 * onDraw clamps the value, derives the water level and wave height from it, and builds the wave
 * path. Both paths are fields that are reset on each draw rather than created again.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * @Description : 水波进度：圆内的水位随进度(0~100)升高，水面是一道正弦波
 */
public class WaveProgressView extends View {

    private Paint circlePaint;
    private Paint wavePaint;
    private Path circlePath = new Path();
    private Path wavePath = new Path();
    /**
     * Stored as given, even outside 0..100; only onDraw clamps it.
     */
    private int progress;

    public WaveProgressView(Context context) {
        this(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.parseColor("#FFE3F0FC"));
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setColor(Color.parseColor("#FF1E88E5"));
    }

    /**
     * Values outside 0..100 are drawn as 0 or 100.
     */
    public void setProgressValue(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The smaller side sets the radius, so the circle fits. A 200×120 view gives radius 60 and
        // centre (100, 60).
        float radius = Math.min(width, height) / 2f;
        float cx = width / 2f;
        float cy = height / 2f;
        // The background circle is drawn first so that the wave paints over it.
        canvas.drawCircle(cx, cy, radius, circlePaint);

        int value = Math.max(0, Math.min(100, progress));
        float top = cy - radius;
        // Maps 0 to the circle's bottom and 100 to its top. With radius 60 and top 0, a value of
        // 25 gives 0 + 120 × 75 / 100 = 90.
        float level = top + 2 * radius * (100 - value) / 100f;
        // The surface lies flat when the circle is empty or full. Otherwise the wave height is
        // radius / 12, which is 5 for radius 60.
        float amplitude = value == 0 || value == 100 ? 0 : radius / 12;
        wavePath.reset();
        // Starts at the bottom-left corner of the circle's bounding square, so the closed path
        // fills everything below the surface.
        wavePath.moveTo(cx - radius, cy + radius);
        for (float x = cx - radius; x <= cx + radius; x += 2) {
            // The sine argument runs from 0 at the left edge to 4π at the right edge, so the
            // surface shows two full waves across the circle.
            float y = level + amplitude * (float) Math.sin((x - cx + radius) / radius * 2 * Math.PI);
            wavePath.lineTo(x, y);
        }
        // Drops to the bottom-right corner, and close() returns along the bottom, which makes the
        // region under the wave a closed shape.
        wavePath.lineTo(cx + radius, cy + radius);
        wavePath.close();

        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        // Clipping to the circle hides the square corners of the fill. save and restore keep the
        // clip from applying to any later drawing on this canvas.
        canvas.clipPath(circlePath);
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();
    }
}
