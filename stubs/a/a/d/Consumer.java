// Stands in for RxJava 2's io.reactivex.functions.Consumer under the shrunk package a.a.d (its real class name).
package a.a.d;

public interface Consumer<T> extends d_2<T> {
}
