package com.quanotro.certificatetransparency;

import okhttp3.Interceptor;

/**
 * Common type for the fixed-host factory and the builder-configured one.
 */
public interface CTInterceptorFactory {

    /**
     * The interceptor which raises error with okhttp.
     *
     * @return An okhttp Interceptor that can be plugged in to an OkHttpClient.Builder object
     */
    public Interceptor getCTInterceptor();

}
