// Stands in for RxBinding 2's com.jakewharton.rxbinding2.InitialValueObservable under its shrunk name
// com.c.a.a_2: a thin a.a.c_2 over the served rxbinding2 observable.
package com.c.a;

import io.reactivex.ObservableSource;

public class a_2<T> extends a.a.c_2<T> {
    public a_2(ObservableSource<T> source) {
        super(source);
    }
}
