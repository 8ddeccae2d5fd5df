// Stand-in for MPAndroidChart 3.0.x charts.PieChart: draws its set's entries as slices in the set's
// colours, clockwise from the top, with an optional hole and translucent ring in the middle and
// optional entry labels and values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.k.i;

public class PieChart extends Chart<PieData> {

    protected boolean mDrawEntryLabels;
    protected boolean mDrawHole;
    /** radii in percent of the pie's radius */
    protected float mHoleRadiusPercent;
    protected float mTransparentCircleRadiusPercent;
    protected Paint mSlicePaint;
    protected Paint mHolePaint;
    protected Paint mTransparentCirclePaint;
    protected Paint mEntryLabelPaint;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mDrawEntryLabels = true;
        mDrawHole = true;
        mHoleRadiusPercent = 50f;
        mTransparentCircleRadiusPercent = 55f;
        mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSlicePaint.setStyle(Paint.Style.FILL);
        mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHolePaint.setColor(Color.WHITE);
        mTransparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTransparentCirclePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setAlpha(105);
        mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEntryLabelPaint.setColor(Color.WHITE);
        mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelPaint.setTextSize(i.Z(10f));
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawNoData(canvas)) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        float total = 0f;
        for (int k = 0; k < set.getEntryCount(); k++) {
            total += Math.abs(set.getEntryForIndex(k).getY());
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - i.Z(5f);
        if (radius <= 0f) {
            return;
        }
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        // Without the hole, labels sit at half the radius here; the library places them at 64% of
        // the radius.
        float labelRadius = (radius + holeRadius) / 2f;
        boolean values = isDrawingValuesAllowed();

        float angle = 270f;
        float sweepTotal = 360f * mAnimator.getPhaseY();
        for (int k = 0; total > 0f && k < set.getEntryCount(); k++) {
            PieEntry e = set.getEntryForIndex(k);
            float sweep = Math.abs(e.getY()) / total * sweepTotal;
            mSlicePaint.setColor(set.getColor(k));
            canvas.drawArc(oval, angle, sweep, true, mSlicePaint);
            double mid = Math.toRadians(angle + sweep / 2f);
            float lx = cx + (float) Math.cos(mid) * labelRadius;
            float ly = cy + (float) Math.sin(mid) * labelRadius;
            // The label goes above the value here; when both are drawn inside a slice, the library
            // draws the value first and the label one line below it.
            if (mDrawEntryLabels && !TextUtils.isEmpty(e.getLabel())) {
                canvas.drawText(e.getLabel(), lx, ly, mEntryLabelPaint);
                ly += mEntryLabelPaint.getTextSize();
            }
            if (values) {
                mValuePaint.setColor(Color.WHITE);
                canvas.drawText(formatValue(e.getY()), lx, ly, mValuePaint);
            }
            angle += sweep;
        }

        if (mDrawHole) {
            canvas.drawCircle(cx, cy, radius * mTransparentCircleRadiusPercent / 100f, mTransparentCirclePaint);
            canvas.drawCircle(cx, cy, holeRadius, mHolePaint);
        }
    }
}
