// Stand-in for MPAndroidChart 3.0.x components.XAxis (obfuscated name c.h, which it extends): the
// horizontal axis with its label position.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.c.h;

public class XAxis extends h {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    protected XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    @Override
    public void a(h.a_2 position) {
        setPosition(XAxisPosition.valueOf(position.name()));
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
