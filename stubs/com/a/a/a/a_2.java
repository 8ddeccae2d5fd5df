// Stands in for Android-PickerView's ArrayWheelAdapter under its shrunk name com.a.a.a.a_2.
package com.a.a.a;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;

import java.util.List;

public class a_2<T> extends ArrayWheelAdapter<T> {
    public a_2(List<T> items) {
        super(items);
    }
}
