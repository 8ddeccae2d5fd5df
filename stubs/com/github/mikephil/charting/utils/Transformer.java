// Stand-in for MPAndroidChart 3.0.x utils.Transformer: maps chart values to pixels (and back) through
// a value matrix, the view port's touch matrix and an offset matrix for the content rect.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

public class Transformer {

    protected Matrix mMatrixValueToPx = new Matrix();
    protected Matrix mMatrixOffset = new Matrix();
    protected ViewPortHandler mViewPortHandler;
    private final Matrix mAll = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Scales the value range (xChartMin + deltaX, yChartMin + deltaY) onto the content size. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        float scaleX = mViewPortHandler.ua() / (deltaX == 0 ? 1f : deltaX);
        float scaleY = mViewPortHandler.ub() / (deltaY == 0 ? 1f : deltaY);
        mMatrixValueToPx.reset();
        mMatrixValueToPx.postTranslate(-xChartMin, -yChartMin);
        // y grows upwards in value space and downwards in pixels
        mMatrixValueToPx.postScale(scaleX, -scaleY);
    }

    /** Moves the origin to the bottom left corner of the content rect (top left when inverted). */
    public void prepareMatrixOffset(boolean inverted) {
        mMatrixOffset.reset();
        if (!inverted) {
            mMatrixOffset.postTranslate(mViewPortHandler.tS(), mViewPortHandler.ud() - mViewPortHandler.tV());
        } else {
            mMatrixOffset.setTranslate(mViewPortHandler.tS(), -mViewPortHandler.tU());
            mMatrixOffset.postScale(1f, -1f);
        }
    }

    private Matrix all() {
        mAll.set(mMatrixValueToPx);
        mAll.postConcat(mViewPortHandler.ug());
        mAll.postConcat(mMatrixOffset);
        return mAll;
    }

    /** Transforms value pairs (x, y, x, y, ...) into pixels in place. */
    public void pointValuesToPixel(float[] pts) {
        all().mapPoints(pts);
    }

    public void rectValueToPixel(RectF r) {
        all().mapRect(r);
    }

    /** Transforms pixel pairs back into values in place. */
    public void pixelsToValue(float[] pixels) {
        Matrix inverse = new Matrix();
        all().invert(inverse);
        inverse.mapPoints(pixels);
    }
}
