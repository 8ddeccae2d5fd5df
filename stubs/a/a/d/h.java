// Stands in for RxJava 2's io.reactivex.functions.Function5 under its shrunk name a.a.d.h (apply is a).
package a.a.d;

public interface h<T1, T2, T3, T4, T5, R> {
    R a(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5) throws Exception;
}
