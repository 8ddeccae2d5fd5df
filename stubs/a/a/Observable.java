// Stands in for RxJava 2's io.reactivex.Observable under the shrunk package a.a (its real class name):
// the same thin Observable as a.a.c_2, whose static combine methods the callers reach through this name.
package a.a;

import io.reactivex.ObservableSource;

public class Observable<T> extends c_2<T> {
    public Observable(ObservableSource<T> source) {
        super(source);
    }
}
