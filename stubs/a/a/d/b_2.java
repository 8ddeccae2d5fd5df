// Stands in for RxJava 2's io.reactivex.functions.BiFunction under its shrunk name a.a.d.b_2 (it is one).
package a.a.d;

public interface b_2<T1, T2, R> extends io.reactivex.functions.BiFunction<T1, T2, R> {
}
