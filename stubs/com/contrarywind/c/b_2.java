// Stands in for Android-PickerView's (wheelview) OnItemSelectedListener under its shrunk name
// com.contrarywind.c.b_2 (onItemSelected is eq).
package com.contrarywind.c;

import com.contrarywind.listener.OnItemSelectedListener;

public interface b_2 extends OnItemSelectedListener {
    void eq(int index);

    @Override
    default void onItemSelected(int index) {
        eq(index);
    }
}
