// Stands in for RxBinding 2's com.jakewharton.rxbinding2.widget.RxTextView under the shrunk package
// com.c.a.a (its real class name): hands on to the served RxTextView.
package com.c.a.a;

import android.widget.TextView;

public final class RxTextView {
    private RxTextView() {
    }

    /** textChanges */
    public static com.c.a.a_2<CharSequence> f(TextView view) {
        return new com.c.a.a_2<>(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(view));
    }
}
