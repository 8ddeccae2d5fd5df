// Stands in for RxJava 2's io.reactivex.functions.Function6 under its shrunk name a.a.d.i (apply is a).
package a.a.d;

public interface i<T1, T2, T3, T4, T5, T6, R> {
    R a(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6) throws Exception;
}
