// Stand-in for MPAndroidChart 3.0.x charts.BarChart: a BarLineChartBase whose data is drawn by a
// BarChartRenderer (replaceable through mRenderer). A tap, while touch is enabled, highlights the
// nearest bar found by the highlighter.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.highlight.BarHighlighter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;

public class BarChart extends BarLineChartBase<BarData> implements BarDataProvider {

    protected BarChartRenderer mRenderer;
    protected BarHighlighter mHighlighter;
    protected boolean mDrawBarShadow;
    protected boolean mHighlightFullBarEnabled;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
        mHighlighter = new BarHighlighter(this);
        mDrawBarShadow = false;
        mHighlightFullBarEnabled = false;
    }

    public void setHighlighter(BarHighlighter highlighter) {
        mHighlighter = highlighter;
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    @Override
    public boolean isDrawBarShadowEnabled() {
        return mDrawBarShadow;
    }

    @Override
    public boolean isHighlightFullBarEnabled() {
        return mHighlightFullBarEnabled;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mData != null) {
            mRenderer.initBuffers();
        }
    }

    /** The bars span half a bar width beyond the first and last x. */
    @Override
    protected void calcMinMax() {
        // The x range always widens by half a bar on each side here; MPAndroidChart widens it only
        // after setFitBars(true).
        super.calcMinMax();
        float half = mData.getBarWidth() / 2f;
        mXAxis.calculate(mData.getXMin() - half, mData.getXMax() + half);
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderer.drawData(canvas);
        if (valuesToHighlight()) {
            mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        if (isDrawingValuesAllowed()) {
            mRenderer.drawValues(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null || mHighlighter == null) {
            return super.onTouchEvent(event);
        }
        // Any lifted finger counts as a tap here, with no drag or zoom; tapping the highlighted
        // bar again keeps it highlighted, whereas the library clears it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight h = mHighlighter.getHighlight(event.getX(), event.getY());
            highlightValues(h == null ? null : new Highlight[]{h});
        }
        return true;
    }
}
