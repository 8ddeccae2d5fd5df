// Stand-in for MPAndroidChart 3.0.x charts.LineChart: a BarLineChartBase that draws each line set
// as a straight or horizontally curved line through its entries, optionally filled down to the axis
// minimum, with optional circles (and holes) at the entries.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.k.i;
import com.github.mikephil.charting.utils.Transformer;

public class LineChart extends BarLineChartBase<LineData> {

    protected Paint mLinePaint;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void drawData(Canvas canvas) {
        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        boolean values = isDrawingValuesAllowed();
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() > 0) {
                drawDataSet(canvas, set, values);
            }
        }
        canvas.restoreToCount(save);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, boolean values) {
        Transformer trans = getTransformer(set.getAxisDependency());
        int count = Math.min((int) Math.ceil(set.getEntryCount() * mAnimator.getPhaseX()), set.getEntryCount());
        if (count == 0) {
            return;
        }
        float[] pts = new float[count * 2];
        for (int k = 0; k < count; k++) {
            Entry e = set.getEntryForIndex(k);
            pts[k * 2] = e.getX();
            pts[k * 2 + 1] = e.getY() * mAnimator.getPhaseY();
        }
        trans.pointValuesToPixel(pts);

        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int k = 1; k < count; k++) {
            float x = pts[k * 2], y = pts[k * 2 + 1];
            if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                // control points halfway across, level with each end
                float midX = (pts[k * 2 - 2] + x) / 2f;
                line.cubicTo(midX, pts[k * 2 - 1], midX, y, x, y);
            } else {
                line.lineTo(x, y);
            }
        }

        if (set.isDrawFilledEnabled()) {
            float[] base = {0f, getAxis(set.getAxisDependency()).getAxisMinimum()};
            trans.pointValuesToPixel(base);
            Path fill = new Path(line);
            fill.lineTo(pts[count * 2 - 2], base[1]);
            fill.lineTo(pts[0], base[1]);
            fill.close();
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(set.getFillColor());
            mLinePaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mLinePaint);
        }

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(set.getLineWidth());
        canvas.drawPath(line, mLinePaint);

        if (set.isDrawCirclesEnabled()) {
            mLinePaint.setStyle(Paint.Style.FILL);
            for (int k = 0; k < count; k++) {
                mLinePaint.setColor(set.getCircleColor());
                canvas.drawCircle(pts[k * 2], pts[k * 2 + 1], set.getCircleRadius(), mLinePaint);
                mLinePaint.setColor(set.getCircleHoleColor());
                // The hole is always drawn, at half the circle radius; in the library it can be
                // turned off and its radius is set on its own.
                canvas.drawCircle(pts[k * 2], pts[k * 2 + 1], set.getCircleRadius() / 2f, mLinePaint);
            }
        }

        if (values) {
            // Values take the line colour here; the library uses the set's value text colour.
            mValuePaint.setColor(set.getColor());
            float gap = set.getCircleRadius() + i.Z(3f);
            for (int k = 0; k < count; k++) {
                canvas.drawText(formatValue(set.getEntryForIndex(k).getY()), pts[k * 2], pts[k * 2 + 1] - gap, mValuePaint);
            }
        }
    }
}
