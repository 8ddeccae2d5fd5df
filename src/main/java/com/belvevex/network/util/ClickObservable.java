package com.belvevex.network.util;

import a.a.d_2;
import a.a.e_2;

import android.view.View;

/**
 * Forwards clicks on the view to the one stored listener. Clicks that arrive before a listener is
 * set are dropped.
 */
public class ClickObservable  implements e_2<View> {
    private d_2<View> listener;
    public ClickObservable(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.aK(v);
                }
            }
        });
    }

    @Override
    public void a(d_2<View> defaultConsumer) {
        // Each call replaces the previous listener, so only the latest one receives clicks.
        listener = defaultConsumer;
    }
}
