// Stands in for Android-PickerView's (wheelview) OnItemSelectedListener: told the index a WheelView
// settles on after the user scrolls it.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
