// Stands in for RxJava 2's io.reactivex.functions.Function3 under the shrunk package a.a.d (its real class name).
package a.a.d;

public interface Function3<T1, T2, T3, R> extends f<T1, T2, T3, R> {
}
