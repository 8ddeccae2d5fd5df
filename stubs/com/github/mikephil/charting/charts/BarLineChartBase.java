// Stand-in for MPAndroidChart 3.0.x charts.BarLineChartBase: the base of BarChart and LineChart, a
// chart with an x axis and a left and right y axis. It scales the axes to the data (or the ranges
// the caller fixed), leaves room for the labels, maps values to pixels through one Transformer per
// y axis and draws the grid, the axis lines and the labels around the data its subclass draws.
// Dragging and scaling are not offered, so their switches only record the setting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.k.i;
import com.github.mikephil.charting.utils.Transformer;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected boolean mDragEnabled;
    protected boolean mScaleEnabled;
    protected boolean mPinchZoomEnabled;
    protected boolean mDrawGridBackground;
    protected Paint mGridBackgroundPaint;
    protected Paint mGridPaint;
    protected Paint mAxisLinePaint;
    protected Paint mAxisLabelPaint;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mDragEnabled = true;
        mScaleEnabled = true;
        mPinchZoomEnabled = false;
        mDrawGridBackground = false;
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(Color.rgb(220, 220, 220));
        mGridPaint.setStrokeWidth(i.Z(1f));
        mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisLinePaint.setColor(Color.GRAY);
        mAxisLinePaint.setStrokeWidth(i.Z(1f));
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public boolean isInverted(YAxis.AxisDependency axis) {
        return getAxis(axis).isInverted();
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        calcMinMax();
        calculateOffsets();
        prepareTransformer(mLeftAxisTransformer, mAxisLeft);
        prepareTransformer(mRightAxisTransformer, mAxisRight);
    }

    /** Scales the axes to the data. */
    protected void calcMinMax() {
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    /** Leaves room around the content for the labels of each enabled axis. */
    protected void calculateOffsets() {
        float pad = i.Z(5f);
        float left = pad, right = pad, top = pad, bottom = pad;
        if (mAxisLeft.isEnabled()) {
            left += widestLabel(mAxisLeft) + pad;
        }
        if (mAxisRight.isEnabled()) {
            right += widestLabel(mAxisRight) + pad;
        }
        if (mXAxis.isEnabled()) {
            float height = mXAxis.getTextSize() + pad;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += height;
            } else {
                top += height;
            }
        }
        mViewPortHandler.m(left, top, right, bottom);
    }

    private float widestLabel(AxisBase axis) {
        mAxisLabelPaint.setTextSize(axis.getTextSize());
        float widest = 0f;
        for (int k = 0; k < axis.mEntries.length; k++) {
            widest = Math.max(widest, mAxisLabelPaint.measureText(axis.getFormattedLabel(k)));
        }
        return widest;
    }

    private void prepareTransformer(Transformer trans, YAxis axis) {
        trans.prepareMatrixValuePx(mXAxis.getAxisMinimum(), mXAxis.getRange(), axis.getRange(), axis.getAxisMinimum());
        trans.prepareMatrixOffset(axis.isInverted());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawNoData(canvas)) {
            return;
        }
        float contentLeft = mViewPortHandler.tX();
        float contentRight = mViewPortHandler.tY();
        float contentTop = mViewPortHandler.contentTop();
        float contentBottom = mViewPortHandler.contentBottom();
        if (mDrawGridBackground) {
            canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }

        // vertical grid lines and labels at the x axis entries
        if (mXAxis.isEnabled()) {
            // Grid lines, labels and the axis line are drawn whenever the axis is enabled, and the
            // grid colour is fixed; in the library each part has its own switch (all on by
            // default) and the grid colour is set per axis.
            mGridPaint.setPathEffect(mXAxis.getGridDashPathEffect());
            mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
            mAxisLabelPaint.setColor(mXAxis.getTextColor());
            mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float labelY = bottom ? contentBottom + i.Z(5f) + mXAxis.getTextSize() : contentTop - i.Z(5f);
            for (int k = 0; k < mXAxis.mEntries.length; k++) {
                float[] pt = {mXAxis.mEntries[k], 0f};
                mLeftAxisTransformer.pointValuesToPixel(pt);
                canvas.drawLine(pt[0], contentTop, pt[0], contentBottom, mGridPaint);
                canvas.drawText(mXAxis.getFormattedLabel(k), pt[0], labelY, mAxisLabelPaint);
            }
            float lineY = bottom ? contentBottom : contentTop;
            canvas.drawLine(contentLeft, lineY, contentRight, lineY, mAxisLinePaint);
        }

        // horizontal grid lines and labels at the y axes' entries
        drawYAxis(canvas, mAxisLeft, mLeftAxisTransformer, contentLeft);
        drawYAxis(canvas, mAxisRight, mRightAxisTransformer, contentRight);

        drawData(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer trans, float lineX) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mGridPaint.setPathEffect(axis.getGridDashPathEffect());
        mAxisLabelPaint.setTextSize(axis.getTextSize());
        mAxisLabelPaint.setColor(axis.getTextColor());
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = left ? lineX - i.Z(5f) : lineX + i.Z(5f);
        for (int k = 0; k < axis.mEntries.length; k++) {
            float[] pt = {0f, axis.mEntries[k]};
            trans.pointValuesToPixel(pt);
            canvas.drawLine(mViewPortHandler.tX(), pt[1], mViewPortHandler.tY(), pt[1], mGridPaint);
            canvas.drawText(axis.getFormattedLabel(k), labelX, pt[1] + axis.getTextSize() / 3f, mAxisLabelPaint);
        }
        canvas.drawLine(lineX, mViewPortHandler.contentTop(), lineX, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }

    /** Draws the data sets, their highlights and values inside the content rect. */
    protected abstract void drawData(Canvas canvas);
}
