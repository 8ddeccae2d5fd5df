// Stand-in for MPAndroidChart 3.0.x buffer.BarBuffer: turns a bar set into rectangles, four values
// per bar (left, top, right, bottom), scaled by the animation phases.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarBuffer {

    public float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected int mDataSetIndex = 0;
    protected boolean mInverted = false;
    protected float mBarWidth = 1f;

    public BarBuffer(int size) {
        buffer = new float[size];
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setDataSet(int index) {
        mDataSetIndex = index;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    /** the number of values filled by the last feed */
    public int size() {
        return index;
    }

    public void feed(IBarDataSet data) {
        int count = (int) Math.ceil(data.getEntryCount() * phaseX);
        count = Math.min(count, data.getEntryCount());
        if (buffer.length < count * 4) {
            buffer = new float[count * 4];
        }
        index = 0;
        float half = mBarWidth / 2f;
        for (int k = 0; k < count; k++) {
            BarEntry e = data.getEntryForIndex(k);
            float x = e.getX();
            float y = e.getY();
            // the bar spans from zero to its value; top is the end drawn higher on screen
            float top = mInverted ? Math.min(y, 0f) : Math.max(y, 0f);
            float bottom = mInverted ? Math.max(y, 0f) : Math.min(y, 0f);
            buffer[index++] = x - half;
            buffer[index++] = top * phaseY;
            buffer[index++] = x + half;
            buffer[index++] = bottom * phaseY;
        }
    }
}
