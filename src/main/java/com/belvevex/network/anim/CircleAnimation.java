/*
 * Moves a view once along a circle: applyTransformation turns the interpolated time into an angle,
 * rotatePoint turns that angle into a point on a circle centred at the origin, and the point is
 * shifted up by the radius so the translation is zero at the start and end.
 */
package com.belvevex.network.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the view once around a circle of the given radius, starting and
 * ending at its original position.
 */
public class CircleAnimation extends Animation {
    /**
     * Circle radius in the same units as the translation, that is pixels.
     */
    private int radius;

    public CircleAnimation(int radius) {
        this.radius = radius;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Starting at 180 degrees puts the first point at the bottom, (0, r), which the shift
        // below turns into (0, 0); at time 0.5 the angle is 360, giving (0, -r) and a translation
        // of (0, -2r).
        float angle = interpolatedTime * 360f + 180f;
        // Wraps the second half back into range; time 0.75 gives 450, then 90, so the point is (r,
        // 0) and the translation (r, -r).
        if (angle > 360f) angle -= 360f;
        int[] points = rotatePoint((int) angle, radius, 0, 0);

        t.getMatrix().setTranslate(points[0], points[1]-radius);
    }

    /**
     * Returns the point at angle a (in degrees, clockwise from the top) on a
     * circle of radius r around (offsetX, offsetY).
     */
    public int[] rotatePoint(int a, int r, int offsetX, int offsetY) {
        int x, y;
        double a1, x1, y1;

        if (a == 0) {
            x = offsetX;
            y = offsetY - r;
        } else if (a == 90) {
            x = offsetX + r;
            y = offsetY;
        } else if (a == 180) {
            x = offsetX;
            y = offsetY + r;
        } else if (a == 270) {
            x = offsetX - r;
            y = offsetY;
        } else if (a == 360) {
            x = offsetX;
            y = offsetY - r;
        } else if (a > 360) {
            x = offsetX;
            y = offsetY - r;
        } else if (a > 0 && a < 90) {
            a1 = a * Math.PI / 180;
            x1 = r * Math.sin(a1);
            y1 = r * Math.cos(a1);
            x = (int) (offsetX + x1);
            y = (int) (offsetY - y1);
        } else if (a > 90 && a < 180) {
            a1 = (180 - a) * Math.PI / 180;
            x1 = r * Math.sin(a1);
            y1 = r * Math.cos(a1);
            x = (int) (offsetX + x1);
            y = (int) (offsetY + y1);
        } else if (a > 180 && a < 270) {
            a1 = (270 - a) * Math.PI / 180;
            x1 = r * Math.cos(a1);
            y1 = r * Math.sin(a1);
            x = (int) (offsetX - x1);
            y = (int) (offsetY + y1);
        } else if (a > 270 && a < 360) {
            a1 = (360 - a) * Math.PI / 180;
            x1 = r * Math.sin(a1);
            y1 = r * Math.cos(a1);
            x = (int) (offsetX - x1);
            y = (int) (offsetY - y1);
        } else {
            x = 0;
            y = 0;
        }
        return new int[]{x, y};
    }
}
