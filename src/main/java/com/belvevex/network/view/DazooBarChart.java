/*
 * Extends the chart library's bar chart so that its setup, run from the base constructors, draws
 * bars with GradientBarRenderer and keeps bar highlighting. It also adds half an x unit of empty
 * space before the first and after the last bar.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

public class DazooBarChart extends BarChart {
    public DazooBarChart(Context context) {
        super(context);
    }

    public DazooBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DazooBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // The base init must run first because it creates the animator, viewport handler and x
        // axis used by the lines below.
        super.init();
        // change the renderer
        mRenderer = new GradientBarRenderer(this, mAnimator, mViewPortHandler);
        setHighlighter(new com.github.mikephil.charting.highlight.BarHighlighter(this));
        getXAxis().setSpaceMin(.5f);
        getXAxis().setSpaceMax(.5f);
    }
}
