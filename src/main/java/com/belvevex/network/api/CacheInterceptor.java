package com.belvevex.network.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Marks every reply as cacheable for the given time in milliseconds (10 * 1000 = 10 s) by
 * rewriting its Cache-Control header.
 */
public class CacheInterceptor implements Interceptor {
    private final int maxAge;

    public CacheInterceptor(int maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        return response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=" + (maxAge / 1000))
                .build();
    }
}
