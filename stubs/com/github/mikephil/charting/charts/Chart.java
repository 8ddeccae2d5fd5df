// Stand-in for MPAndroidChart 3.0.x charts.Chart: the View base of the charts. It holds the data,
// the description and legend, the animator and view port, the highlighted values and the "no data"
// text it draws while there is no data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.k.i;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    protected Description mDescription;
    protected Legend mLegend;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Highlight[] mIndicesToHighlight;
    protected String mNoDataText;
    protected boolean mTouchEnabled;
    protected int mMaxVisibleCount;
    protected Paint mInfoPaint;
    protected Paint mValuePaint;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor. Subclasses set their own state here (not in field initializers,
     * which would run after it).
     */
    protected void init() {
        mAnimator = new ChartAnimator();
        mViewPortHandler = new ViewPortHandler();
        mDescription = new Description();
        mLegend = new Legend();
        mNoDataText = "No chart data available.";
        mTouchEnabled = true;
        mMaxVisibleCount = 100;
        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(i.Z(12f));
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(i.Z(9f));
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
        invalidate();
    }

    /** Recomputes what the chart derives from its data; call after the data changed. */
    public void notifyDataSetChanged() {
    }

    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() <= 0;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Values are drawn only while the chart holds fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public int getMaxVisibleCount() {
        return mMaxVisibleCount;
    }

    /** highlightValues: null or empty clears the highlights */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    protected boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0;
    }

    protected boolean isDrawingValuesAllowed() {
        return mData != null && mData.isDrawValuesEnabled()
                && mData.getEntryCount() < mMaxVisibleCount * mViewPortHandler.getScaleX();
    }

    protected String formatValue(float value) {
        return new DecimalFormat("#,##0.#").format(value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.Q(w, h);
        notifyDataSetChanged();
    }

    /** Draws the "no data" text; returns true when there is data to draw. */
    protected boolean drawNoData(Canvas canvas) {
        if (mData != null) {
            return true;
        }
        if (!TextUtils.isEmpty(mNoDataText)) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
        }
        return false;
    }
}
