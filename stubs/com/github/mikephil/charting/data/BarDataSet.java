// Stand-in for MPAndroidChart 3.0.x data.BarDataSet: bar entries with shadow, border and highlight
// colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The bar look fields keep their defaults, as this stub has no setters for them, unlike the
 * library's BarDataSet.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    protected int mBarShadowColor = Color.rgb(215, 215, 215);
    protected float mBarBorderWidth = 0f;
    protected int mBarBorderColor = Color.BLACK;
    protected int mHighLightColor = Color.rgb(0, 0, 0);
    protected int mHighLightAlpha = 120;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public int getBarShadowColor() {
        return mBarShadowColor;
    }

    @Override
    public float getBarBorderWidth() {
        return mBarBorderWidth;
    }

    @Override
    public int getBarBorderColor() {
        return mBarBorderColor;
    }

    @Override
    public int getHighLightColor() {
        return mHighLightColor;
    }

    @Override
    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }
}
