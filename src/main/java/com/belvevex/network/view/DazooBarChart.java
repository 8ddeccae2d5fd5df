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
        // The chart constructors call init(), so these replacements must come after super.init()
        // or its defaults would overwrite them.
        super.init();
        // change the renderer
        mRenderer = new GradientBarRenderer(this, mAnimator, mViewPortHandler);
        setHighlighter(new com.github.mikephil.charting.f.a_2(this));
        getXAxis().P(.5f);
        getXAxis().Q(.5f);
    }
}
