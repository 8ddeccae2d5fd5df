// Stands in for RxJava 2's io.reactivex.Observable under its shrunk name a.a.c_2: a thin Observable that
// hands every call on to the served io.reactivex (rxjava 2.2.21).
package a.a;

import a.a.d.b_2;
import a.a.d.d_2;
import a.a.d.f;
import a.a.d.g;
import a.a.d.h;
import a.a.d.i;
import a.a.d.j;
import a.a.d.k;

import java.util.concurrent.TimeUnit;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class c_2<T> extends io.reactivex.Observable<T> {
    private final ObservableSource<T> source;

    public c_2(ObservableSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        source.subscribe(observer);
    }

    /** Observable.create: the source gets an emitter whose aK passes values on. */
    public static <T> c_2<T> a(e_2<T> source) {
        return new c_2<>(io.reactivex.Observable.create(emitter -> source.a(emitter::onNext)));
    }

    /** throttleFirst */
    public c_2<T> a(long windowDuration, TimeUnit unit) {
        return new c_2<>(throttleFirst(windowDuration, unit));
    }

    /** subscribe(Consumer) */
    public Handle a(d_2<? super T> onNext) {
        return new Handle(subscribe(onNext));
    }

    /** The subscription handle returned by a(d_2). */
    public static final class Handle {
        private final Disposable disposable;

        Handle(Disposable disposable) {
            this.disposable = disposable;
        }

        /** isDisposed */
        public boolean Jb() {
            return disposable.isDisposed();
        }
    }

    // combineLatest, 2 to 8 sources

    public static <T1, T2, R> c_2<R> a(ObservableSource<? extends T1> s1, ObservableSource<? extends T2> s2,
                                       b_2<? super T1, ? super T2, ? extends R> fn) {
        return new c_2<R>(io.reactivex.Observable.combineLatest(s1, s2, fn::apply));
    }

    public static <T1, T2, T3, R> c_2<R> a(ObservableSource<? extends T1> s1, ObservableSource<? extends T2> s2,
                                           ObservableSource<? extends T3> s3,
                                           f<? super T1, ? super T2, ? super T3, ? extends R> fn) {
        return new c_2<R>(io.reactivex.Observable.combineLatest(s1, s2, s3, fn::c));
    }

    public static <T1, T2, T3, T4, R> c_2<R> a(ObservableSource<? extends T1> s1, ObservableSource<? extends T2> s2,
                                               ObservableSource<? extends T3> s3, ObservableSource<? extends T4> s4,
                                               g<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> fn) {
        return new c_2<R>(io.reactivex.Observable.combineLatest(s1, s2, s3, s4, fn::a));
    }

    public static <T1, T2, T3, T4, T5, R> c_2<R> a(ObservableSource<? extends T1> s1, ObservableSource<? extends T2> s2,
                                                   ObservableSource<? extends T3> s3, ObservableSource<? extends T4> s4,
                                                   ObservableSource<? extends T5> s5,
                                                   h<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? extends R> fn) {
        return new c_2<R>(io.reactivex.Observable.combineLatest(s1, s2, s3, s4, s5, fn::a));
    }

    public static <T1, T2, T3, T4, T5, T6, R> c_2<R> a(ObservableSource<? extends T1> s1, ObservableSource<? extends T2> s2,
                                                       ObservableSource<? extends T3> s3, ObservableSource<? extends T4> s4,
                                                       ObservableSource<? extends T5> s5, ObservableSource<? extends T6> s6,
                                                       i<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? extends R> fn) {
        return new c_2<R>(io.reactivex.Observable.combineLatest(s1, s2, s3, s4, s5, s6, fn::a));
    }

    public static <T1, T2, T3, T4, T5, T6, T7, R> c_2<R> a(ObservableSource<? extends T1> s1, ObservableSource<? extends T2> s2,
                                                           ObservableSource<? extends T3> s3, ObservableSource<? extends T4> s4,
                                                           ObservableSource<? extends T5> s5, ObservableSource<? extends T6> s6,
                                                           ObservableSource<? extends T7> s7,
                                                           j<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? extends R> fn) {
        return new c_2<R>(io.reactivex.Observable.combineLatest(s1, s2, s3, s4, s5, s6, s7, fn::a));
    }

    public static <T1, T2, T3, T4, T5, T6, T7, T8, R> c_2<R> a(ObservableSource<? extends T1> s1, ObservableSource<? extends T2> s2,
                                                               ObservableSource<? extends T3> s3, ObservableSource<? extends T4> s4,
                                                               ObservableSource<? extends T5> s5, ObservableSource<? extends T6> s6,
                                                               ObservableSource<? extends T7> s7, ObservableSource<? extends T8> s8,
                                                               k<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? super T8, ? extends R> fn) {
        return new c_2<R>(io.reactivex.Observable.combineLatest(s1, s2, s3, s4, s5, s6, s7, s8, fn::a));
    }
}
