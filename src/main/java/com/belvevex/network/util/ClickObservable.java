/*
 * Turns a View's clicks into an RxJava Observable: the constructor installs a click listener that
 * pushes each click to the emitter saved by subscribe. Clicks before any subscription are dropped.
 */
package com.belvevex.network.util;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.view.View;

public class ClickObservable  implements ObservableOnSubscribe<View> {
    private ObservableEmitter<View> listener;
    public ClickObservable(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNext(v);
                }
            }
        });
    }

    @Override
    public void subscribe(ObservableEmitter<View> emitter) {
        // A later subscription replaces the earlier emitter, so only the latest subscriber
        // receives clicks.
        listener = emitter;
    }
}
