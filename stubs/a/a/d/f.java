// Stands in for RxJava 2's io.reactivex.functions.Function3 under its shrunk name a.a.d.f (apply is c).
package a.a.d;

public interface f<T1, T2, T3, R> {
    R c(T1 t1, T2 t2, T3 t3) throws Exception;
}
