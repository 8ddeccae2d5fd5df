// Stands in for RxJava 2's io.reactivex.functions.Consumer under its shrunk name a.a.d.d_2 (it is one).
package a.a.d;

public interface d_2<T> extends io.reactivex.functions.Consumer<T> {
}
