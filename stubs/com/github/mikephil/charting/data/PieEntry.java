// Stand-in for MPAndroidChart 3.0.x data.PieEntry: one slice, its value kept as y, with a label.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
