// Stands in for RxJava 2's io.reactivex.ObservableOnSubscribe under its shrunk name a.a.e_2.
package a.a;

public interface e_2<T> {
    /** subscribe(emitter) */
    void a(d_2<T> emitter);
}
