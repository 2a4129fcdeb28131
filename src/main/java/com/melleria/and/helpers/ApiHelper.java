/*
 * Converts RxJava 2 sources into their RxJava 1 counterparts through the RxJavaInterop bridge,
 * with one overload per source type.
 */
package com.melleria.and.helpers;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.BackpressureStrategy;
import io.reactivex.CompletableSource;
import io.reactivex.MaybeSource;
import io.reactivex.ObservableSource;
import io.reactivex.SingleSource;

import rx.Completable;
import rx.Observable;
import rx.Single;

public final class ApiHelper {
    public static <T> Observable<T> wrap(ObservableSource<T> source) {
        // ObservableSource has no backpressure, so BUFFER queues items the v1 subscriber has not
        // yet requested.
        return RxJavaInterop.toV1Observable(source, BackpressureStrategy.BUFFER);
    }

    public static <T> Observable<T> wrap(org.reactivestreams.Publisher<T> publisher) {
        // A Publisher already carries backpressure, so no strategy is passed.
        return RxJavaInterop.toV1Observable(publisher);
    }

    public static <T> Single<T> wrap(SingleSource<T> singleSource) {
        return RxJavaInterop.toV1Single(singleSource);
    }

    public static <T> Single<T> wrap(MaybeSource<T> maybeSource) {
        return RxJavaInterop.toV1Single(maybeSource);
    }

    public static Completable wrap(CompletableSource completableSource) {
        return RxJavaInterop.toV1Completable(completableSource);
    }
}
