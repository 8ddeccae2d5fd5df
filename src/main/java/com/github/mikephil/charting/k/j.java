package com.github.mikephil.charting.k;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class j {

    // the matrix holding the current zoom and translation
    protected final Matrix ayE = new Matrix();

    // access to the content-rectangle, describes the area where content is
    // drawn, without padding
    protected RectF ayF = new RectF();

    // chart width and height
    protected float ayG = 0.f;
    protected float ayH = 0.f;

    //人为限制
    private float ayI = 1.f;
    private float ayJ = Float.MAX_VALUE;
    private float ayK = 1.f;
    private float ayL = Float.MAX_VALUE;

    //限制后的缩放
    private float ts = 1.f;
    private float tt = 1.f;

    // translation after limiting
    private float ayM = 0.f;
    private float ayN = 0.f;

    //缩放绘制越界控制
    private float ayO = 0.f;
    private float ayP = 0.f;

    /**
     * Set chart dimensions
     */
    public void Q(float width, float height) {

        // Offsets are read before the size changes so the padding on each side is kept. For
        // example, width 100 with right offset 10 gives right 90; after resizing to 200 it gives
        // right 190.
        float offsetLeft = tS();
        float offsetTop = tU();
        float offsetRight = tT();
        float offsetBottom = tV();

        ayH = height;
        ayG = width;

        m(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }

    /**
     * Sets the content rect from the given offsets (if a padding is added etc.)
     */
    public void m(float left, float top, float right, float bottom) {
        // The right and bottom values are distances from the chart edges, so they depend on the
        // chart width and height being set first.
        ayF.set(left, top, ayG - right, ayH - bottom);
    }

    /**
     * Returns the left offset of the content rect.
     */
    public float tS() {
        return ayF.left;
    }

    /**
     * Returns the right offset of the content rect.
     */
    public float tT() {
        return ayG - ayF.right;
    }

    /**
     * Returns the top offset of the content rect.
     */
    public float tU() {
        return ayF.top;
    }

    /**
     * Returns the bottom offset of the content rect.
     */
    public float tV() {
        return ayH - ayF.bottom;
    }

    /**
     * Returns the y position of the top edge the chart-view's content area, in
     * pixels.
     */
    public float tW() {
        return ayF.top;
    }

    /**
     * Returns the x position of the left edge the chart-view's content area, in
     * pixels.
     */
    public float tX() {
        return ayF.left;
    }

    /**
     * Returns the x position of the right edge the chart-view's content area,
     * in pixels.
     */
    public float tY() {
        return ayF.right;
    }

    /**
     * Returns the y position of the bottom edge the chart-view's content area,
     * in pixels.
     */
    public float tZ() {
        return ayF.bottom;
    }

    /**
     * Returns the width of the content rectangle.
     */
    public float ua() {
        return ayF.width();
    }

    /**
     * Returns the height of the content rectangle.
     */
    public float ub() {
        return ayF.height();
    }

    public RectF getContentRect() {
        return ayF;
    }

    /**
     * Returns the center of the content rectangle.
     */
    public e uc() {
        return e.N(ayF.centerX(), ayF.centerY());
    }

    public float ud() {
        return ayH;
    }

    public float ue() {
        return ayG;
    }

    /**
     * Returns the smallest extension (width or height) of the content rect.
     */
    public float uf() {
        return Math.min(ayF.width(), ayF.height());
    }

    /**
     * Writes the touch matrix, scaled around the given point, into the given
     * matrix.
     *
     * @param x
     * @param y
     * @param matrix
     */
    public void a(float x, float y, float pointX, float pointY, Matrix matrix) {
        matrix.reset();
        matrix.set(ayE);
        // Post-scaling applies the new zoom on top of the current zoom and translation, pivoting
        // around (pointX, pointY) in pixels.
        matrix.postScale(x, y, pointX, pointY);
    }

    /**
     * Translates the view so that the given position ends up at the top left
     * corner of the content rect.
     *
     * @param pts the position to move the view window to
     */
    public void a(float[] pts, View view) {
        // This reuses one scratch matrix rather than allocating a new one on every call.
        final Matrix tMatrix = ayR;
        tMatrix.reset();
        tMatrix.set(ayE);
        float offsetX = pts[0] - tS();
        float offsetY = pts[1] - tU();
        tMatrix.postTranslate(-offsetX, -offsetY);

        a(tMatrix, view, true);
    }

    /**
     * refresh the matrix
     *
     * @param newMatrix
     * @param chart
     * @param invalidate
     */
    public Matrix a(Matrix newMatrix, View chart, boolean invalidate) {
        // The new matrix is clamped in place. It is then copied back into newMatrix, so the caller
        // sees the limited values and not the requested ones.
        ayE.set(newMatrix);
        a(ayE, ayF);

        if (invalidate)
            chart.invalidate();

        newMatrix.set(ayE);
        return newMatrix;
    }

    /**
     * limit the matrix within the bounds
     * Limits the scale and translation of the given matrix.
     *
     * @param matrix
     * @param content
     */
    public void a(Matrix matrix, RectF content) {
        // ayS is a shared scratch array. Only scale and translation are rewritten below; the other
        // matrix entries pass through unchanged.
        matrix.getValues(ayS);

        float scaleX = ayS[Matrix.MSCALE_X];
        float transX = ayS[Matrix.MTRANS_X];
        float scaleY = ayS[Matrix.MSCALE_Y];
        float transY = ayS[Matrix.MTRANS_Y];

        // Each scale is clamped into [min, max]. The minimums are never below 1, so the chart
        // can't zoom out past its unzoomed size.
        ts = Math.min(Math.max(ayK, scaleX), ayL);
        tt = Math.min(Math.max(ayI, scaleY), ayJ);

        // With a null content rect, the size is 0 and translation is bounded only by the drag
        // offsets.
        float width = 0;
        float height = 0;

        if (content != null) {
            width = content.width();
            height = content.height();
        }

        // X translation stays in [-width*(scale-1) - dragX, dragX]. For example, width 100, scale
        // 2 and dragX 0 give a range of [-100, 0], so the zoomed content always covers the rect.
        ayM = Math.min(Math.max(transX, -width * (ts - 1f) - ayO), ayO);

        // Y uses the mirrored range [-dragY, height*(scale-1) + dragY].
        ayN = Math.max(Math.min(transY, height * (tt - 1f) + ayP), -ayP);

        ayS[Matrix.MSCALE_X] = ts;
        ayS[Matrix.MTRANS_X] = ayM;
        ayS[Matrix.MSCALE_Y] = tt;
        ayS[Matrix.MTRANS_Y] = ayN;
        matrix.setValues(ayS);
    }

    /**
     * Set an offset that allows the user to drag the chart over it's
     * bounds on the x-axis.
     *
     * @param offset
     */
    public void setDragOffsetX(float offset) {
        ayO = i.Z(offset);
    }

    /**
     * Set an offset that allows the user to drag the chart over it's
     * bounds on the y-axis.
     *
     * @param offset
     */
    public void setDragOffsetY(float offset) {
        ayP = i.Z(offset);
    }

    /**
     * Returns true if both drag offsets (x and y) are zero or smaller.
     */
    public boolean ql() {
        return ayO <= 0 && ayP <= 0;
    }

    public Matrix ug() {
        return ayE;
    }

    public boolean ag(float x) {
        return ai(x) && aj(x);
    }

    public boolean ah(float y) {
        return ak(y) && al(y);
    }

    public boolean R(float x, float y) {
        return ag(x) && ah(y);
    }

    public boolean ai(float x) {
        // This allows one pixel of tolerance past the left edge.
        return ayF.left <= x + 1f;
    }

    public boolean aj(float xpos) {
        // Truncating to two decimals (100.019 becomes 100.01) plus one pixel of slack keeps points
        // that sit on the right edge from being dropped by rounding noise.
        xpos = (int) (xpos * 100f) / 100f;
        return ayF.right >= (xpos - 1f);
    }

    public boolean ak(float y) {
        return ayF.top <= y;
    }

    public boolean al(float y) {
        // Only truncation is applied here, with no pixel slack, unlike the x check.
        y = (int) (y * 100f) / 100f;
        return ayF.bottom >= y;
    }


    public float getScaleX() {
        return ts;
    }

    public float getScaleY() {
        return tt;
    }

    /**
     * if the chart is fully zoomed out, return true
     */
    public boolean qj() {
        return ui() && uh();
    }

    public boolean uh() {
        // This is true only when the y scale is at or below its minimum and that minimum is 1.
        return !(tt > ayI) && !(ayI > 1);
    }

    public boolean ui() {
        return !(ts > ayK) && !(ayK > 1);
    }

    protected float[] ayQ = new float[9];

    protected final float[] ayS = new float[9];

    protected Matrix ayR = new Matrix();

    public boolean uj() {
        return ts > ayK;
    }

    public boolean uk() {
        return ts < ayL;
    }

    public boolean ul() {
        return tt > ayI;
    }

    public boolean um() {
        return tt < ayJ;
    }

    public void ac(float minScaleX) {
        // A minimum below 1 is raised to 1. The current matrix is re-limited at once so the new
        // bound takes effect.
        ayK = minScaleX < 1f ? 1f : minScaleX;
        a(ayE, ayF);
    }

    public void ad(float maxScaleX) {
        // A maximum of 0 means unlimited.
        ayL = maxScaleX == 0 ? Float.MAX_VALUE : maxScaleX;
        a(ayE, ayF);
    }

    public void ae(float minScaleY) {
        ayI = minScaleY < 1f ? 1f : minScaleY;
        a(ayE, ayF);
    }

    public void af(float maxScaleY) {
        ayJ = maxScaleY == 0 ? Float.MAX_VALUE : maxScaleY;
        a(ayE, ayF);
    }

}
