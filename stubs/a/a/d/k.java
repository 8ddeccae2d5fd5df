// Stands in for RxJava 2's io.reactivex.functions.Function8 under its shrunk name a.a.d.k (apply is a).
package a.a.d;

public interface k<T1, T2, T3, T4, T5, T6, T7, T8, R> {
    R a(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8) throws Exception;
}
