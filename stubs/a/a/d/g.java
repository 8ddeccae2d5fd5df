// Stands in for RxJava 2's io.reactivex.functions.Function4 under its shrunk name a.a.d.g (apply is a).
package a.a.d;

public interface g<T1, T2, T3, T4, R> {
    R a(T1 t1, T2 t2, T3 t3, T4 t4) throws Exception;
}
