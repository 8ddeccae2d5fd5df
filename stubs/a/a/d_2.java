// Stands in for RxJava 2's io.reactivex.Emitter (ObservableEmitter) under its shrunk name a.a.d_2.
package a.a;

public interface d_2<T> {
    /** onNext */
    void aK(T value);
}
