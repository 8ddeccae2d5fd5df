/*
 * Renders MPAndroidChart bar data sets as rounded bars filled through a vertical LinearGradient,
 * and draws highlights as thick round-capped lines. drawDataSet first paints optional full-height
 * shadows. It then feeds the data set into the BarBuffer for its index, maps the buffer to pixels
 * and walks it four floats per bar. drawHighlighted works out the highlighted entry's vertical
 * extent, lets the base class build mBarRect from it, and strokes a line down the bar's center.
 */
package com.belvevex.network.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class GradientBarRenderer extends BarChartRenderer {

    private RectF barRect = new RectF();

    public GradientBarRenderer(BarDataProvider barChart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(barChart, animator, viewPortHandler);
        mChart = barChart;

        // These paints replace the ones the base constructor made. The color and alpha given to
        // mHighlightPaint here are overwritten per data set in drawHighlighted before any
        // highlight is drawn.
        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setColor(Color.rgb(0, 0, 0));

        mHighlightPaint.setAlpha(120);

        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setStyle(Paint.Style.FILL);

        mBarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;
        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        // draw the bar shadow before the values
        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());

            float barWidth = mChart.getBarData().getBarWidth() / 2f;
            // Only the share of entries revealed by the horizontal animation gets a shadow: with
            // 10 entries and phaseX 0.35, ceil(3.5) gives 4 shadows. The min keeps the count
            // within the entries.
            final int operationCount = (int) Math.ceil((dataSet.getEntryCount()) * phaseX);

            for (int i = 0, count = Math.min(operationCount, dataSet.getEntryCount()); i < count; i++) {
                float x;

                x = dataSet.getEntryForIndex(i).getX();

                barRect.left = x - barWidth;
                barRect.right = x + barWidth;
                trans.rectValueToPixel(barRect);

                // Bars entirely left of the content area are skipped, and the first bar starting
                // past its right edge ends the loop, which relies on entries being in ascending x
                // order.
                if (!mViewPortHandler.isInBoundsLeft(barRect.right))
                    continue;

                if (!mViewPortHandler.isInBoundsRight(barRect.left))
                    break;

                barRect.top = mViewPortHandler.contentTop();
                barRect.bottom = mViewPortHandler.contentBottom();

                c.drawRect(barRect, mShadowPaint);
            }
        }

        // initialize the buffer
        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        buffer.feed(dataSet);

        // From here each run of four floats is one bar's left, top, right and bottom in pixels.
        trans.pointValuesToPixel(buffer.buffer);

        if (dataSet.getColors().size() == 1) {
            mRenderPaint.setColor(dataSet.getColor());
        }

        for (int j = 0; j < buffer.size(); j += 4) {

            // A bar is skipped unless both its right and left edges pass the left bound. The break
            // below stops at the first bar whose left edge lies past the right bound.
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]) || !mViewPortHandler.isInBoundsLeft(buffer.buffer[j]))
                continue;

            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                break;
            // The gradient runs from the bar's top to its bottom with the same parsed color at
            // both ends, so each bar gets a solid fill. A new shader and rectangle are allocated
            // per bar.
            LinearGradient lg = new LinearGradient(0, buffer.buffer[j + 1], 0, buffer.buffer[j + 3],
                    Color.parseColor("#EB6100"), Color.parseColor("#EB6100"),
                    Shader.TileMode.CLAMP);
            mRenderPaint.setShader(lg);
            RectF rfArc= new RectF(buffer.buffer[j],buffer.buffer[j + 1],buffer.buffer[j + 2],buffer.buffer[j + 3]);
            c.drawRoundRect(rfArc,5,5,mRenderPaint);

            // When the bar is taller than the 5 px corner radius, a plain 5 px strip over its
            // bottom covers the rounded lower corners. A bar from y 100 to 180 gets a strip from
            // 175 to 180, so only its top stays rounded.
            if((buffer.buffer[j+3] - buffer.buffer[j+1])>5){
                RectF rf= new RectF(buffer.buffer[j],buffer.buffer[j + 3]-5,buffer.buffer[j + 2],buffer.buffer[j + 3]);
                c.drawRect(rf,mRenderPaint);  //底部直角
            }
        }

    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {

        BarData barData = mChart.getBarData();

        for (Highlight high : indices) {

            IBarDataSet set = barData.getDataSetByIndex(high.getDataSetIndex());

            if (set == null || !set.isHighlightEnabled())
                continue;

            BarEntry e = set.getEntryForXValue(high.getX(), high.getY());

            if (!isInBoundsX(e, set))
                continue;

            Transformer trans = mChart.getTransformer(set.getAxisDependency());

            mHighlightPaint.setColor(set.getHighLightColor());
            mHighlightPaint.setAlpha(set.getHighLightAlpha());

            // A highlight counts as stacked only when it names a stack segment and the entry holds
            // stacked values. Full-bar mode then spans the whole stack, otherwise just that
            // segment's range; unstacked bars span from y to zero.
            final boolean isStack = high.getStackIndex() >= 0 && e.isStacked();

            final float y1;
            final float y2;

            if (isStack) {

                if (mChart.isHighlightFullBarEnabled()) {

                    y1 = e.getPositiveSum();
                    y2 = -e.getNegativeSum();

                } else {

                    Range range = e.getRanges()[high.getStackIndex()];
                    y1 = range.from;
                    y2 = range.to;
                }

            } else {
                y1 = e.getY();
                y2 = 0.f;
            }

            prepareBarHighlight(e.getX(), y1, y2, barData.getBarWidth() / 2f, trans);

            setHighlightDrawPos(high, mBarRect);

            // Rather than filling mBarRect, a line as wide as the bar runs down its center. Round
            // caps extend half the stroke width past the top and bottom, giving the highlight
            // rounded ends.
            mHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
            mHighlightPaint.setStrokeWidth(mBarRect.right-mBarRect.left );
            c.drawLine(mBarRect.centerX(),mBarRect.top,mBarRect.centerX(),mBarRect.bottom,mHighlightPaint);

        }
    }
}
