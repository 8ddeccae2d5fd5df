// Stands in for RxBinding 2's com.jakewharton.rxbinding2.widget.RxTextView under its shrunk name
// com.c.a.a.a_2: hands on to the served RxTextView.
package com.c.a.a;

import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

public final class a_2 {
    private a_2() {
    }

    /** textChanges */
    public static com.c.a.a_2<CharSequence> f(TextView view) {
        return new com.c.a.a_2<>(RxTextView.textChanges(view));
    }
}
