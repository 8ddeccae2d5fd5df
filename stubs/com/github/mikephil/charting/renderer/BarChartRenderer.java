// Stand-in for MPAndroidChart 3.0.x renderer.BarChartRenderer: draws the bar sets of a bar chart
// (shadows, bars, borders), its highlighted bars and its values.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.k.i;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Draws only single-value bars: buffers hold four floats per entry with no room for stacks. Values
 * ignore ChartData.isDrawValuesEnabled and per-set formatters, unlike the library's renderer,
 * which sizes buffers by stack size and honours both.
 */
public class BarChartRenderer {

    protected BarDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;

    protected Paint mRenderPaint;
    protected Paint mHighlightPaint;
    protected Paint mShadowPaint;
    protected Paint mBarBorderPaint;
    protected Paint mValuePaint;

    protected BarBuffer[] mBarBuffers;
    protected RectF mBarRect = new RectF();
    private final RectF mShadowRect = new RectF();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;

        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);

        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setColor(Color.rgb(0, 0, 0));
        mHighlightPaint.setAlpha(120);

        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setStyle(Paint.Style.FILL);

        mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarBorderPaint.setStyle(Paint.Style.STROKE);

        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(i.Z(9f));
    }

    /** One buffer per data set, sized for its entries. */
    public void initBuffers() {
        BarData barData = mChart.getBarData();
        mBarBuffers = new BarBuffer[barData.getDataSetCount()];
        for (int k = 0; k < mBarBuffers.length; k++) {
            mBarBuffers[k] = new BarBuffer(barData.getDataSetByIndex(k).getEntryCount() * 4);
        }
    }

    public void drawData(Canvas c) {
        BarData barData = mChart.getBarData();
        if (mBarBuffers == null || mBarBuffers.length != barData.getDataSetCount()) {
            initBuffers();
        }
        // Every set with entries is drawn, since IBarDataSet here has no visibility flag like the
        // one the library checks.
        for (int k = 0; k < barData.getDataSetCount(); k++) {
            IBarDataSet set = barData.getDataSetByIndex(k);
            if (set.getEntryCount() > 0) {
                drawDataSet(c, set, k);
            }
        }
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(dataSet.getBarBorderWidth());
        boolean drawBorder = dataSet.getBarBorderWidth() > 0f;
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());
            float half = mChart.getBarData().getBarWidth() / 2f;
            int count = Math.min((int) Math.ceil(dataSet.getEntryCount() * phaseX), dataSet.getEntryCount());
            for (int k = 0; k < count; k++) {
                float x = dataSet.getEntryForIndex(k).getX();
                mShadowRect.set(x - half, 0f, x + half, 0f);
                trans.rectValueToPixel(mShadowRect);
                if (!mViewPortHandler.isInBoundsLeft(mShadowRect.right)
                        || !mViewPortHandler.isInBoundsRight(mShadowRect.left)) {
                    continue;
                }
                mShadowRect.top = mViewPortHandler.contentTop();
                mShadowRect.bottom = mViewPortHandler.contentBottom();
                c.drawRect(mShadowRect, mShadowPaint);
            }
        }

        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);
        trans.pointValuesToPixel(buffer.buffer);

        boolean oneColor = dataSet.getColors().size() == 1;
        if (oneColor) {
            mRenderPaint.setColor(dataSet.getColor());
        }
        // A bar past the right edge is skipped and the loop goes on, where the library stops at
        // the first such bar.
        for (int j = 0; j < buffer.size(); j += 4) {
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])
                    || !mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                continue;
            }
            if (!oneColor) {
                mRenderPaint.setColor(dataSet.getColor(j / 4));
            }
            c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mRenderPaint);
            if (drawBorder) {
                c.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mBarBorderPaint);
            }
        }
    }

    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData barData = mChart.getBarData();
        for (Highlight high : indices) {
            IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            BarEntry e = set.getEntryForXValue(high.getX(), high.getY());
            if (!isInBoundsX(e, set)) {
                continue;
            }
            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());
            prepareBarHighlight(e.getX(), e.getY(), 0f, barData.getBarWidth() / 2f,
                    mChart.getTransformer(set.getAxisDependency()));
            setHighlightDrawPos(high, mBarRect);
            c.drawRect(mBarRect, mHighlightPaint);
        }
    }

    /** Writes each value above its bar (below it when negative), for the bars fed last. */
    public void drawValues(Canvas c) {
        BarData barData = mChart.getBarData();
        if (mBarBuffers == null) {
            return;
        }
        // Every value gets this one pattern and the set's first colour, where the library asks
        // each set's value formatter and value text colour and skips sets whose values are turned
        // off.
        DecimalFormat format = new DecimalFormat("#,##0.#");
        float gap = i.Z(4f);
        for (int k = 0; k < Math.min(mBarBuffers.length, barData.getDataSetCount()); k++) {
            IBarDataSet set = barData.getDataSetByIndex(k);
            BarBuffer buffer = mBarBuffers[k];
            mValuePaint.setColor(set.getColor());
            for (int j = 0; j < buffer.size() && j / 4 < set.getEntryCount(); j += 4) {
                float x = (buffer.buffer[j] + buffer.buffer[j + 2]) / 2f;
                if (!mViewPortHandler.isInBoundsLeft(x) || !mViewPortHandler.isInBoundsRight(x)) {
                    continue;
                }
                float value = set.getEntryForIndex(j / 4).getY();
                float y = value >= 0 ? buffer.buffer[j + 1] - gap : buffer.buffer[j + 3] + gap + mValuePaint.getTextSize();
                c.drawText(format.format(value), x, y, mValuePaint);
            }
        }
    }

    /** Whether the entry lies within the share of the set the x animation has reached. */
    protected boolean isInBoundsX(Entry e, IBarDataSet set) {
        if (e == null) {
            return false;
        }
        for (int k = 0; k < set.getEntryCount(); k++) {
            if (set.getEntryForIndex(k) == e) {
                return k < set.getEntryCount() * mAnimator.getPhaseX();
            }
        }
        return false;
    }

    /** Sets mBarRect to the bar from y1 to y2 around x, in pixels. */
    protected void prepareBarHighlight(float x, float y1, float y2, float barWidthHalf, Transformer trans) {
        mBarRect.set(x - barWidthHalf, y1 * mAnimator.getPhaseY(), x + barWidthHalf, y2 * mAnimator.getPhaseY());
        trans.rectValueToPixel(mBarRect);
    }

    protected void setHighlightDrawPos(Highlight high, RectF bar) {
        high.setDraw(bar.centerX(), bar.top);
    }
}
