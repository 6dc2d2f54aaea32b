package com.quanotro.certificatetransparency;

import com.appmattus.certificatetransparency.BasicAndroidCTLogger;
import com.appmattus.certificatetransparency.CTInterceptorBuilder;
import com.appmattus.certificatetransparency.cache.AndroidDiskCache;
import com.quanotro.service.HttpConfig;

import okhttp3.Interceptor;

/**
 * Factory with a fixed host list and failOnError set to true. Instances come only from create().
 */
public class SunmiCTInterceptorFactory implements CTInterceptorFactory {

    private SunmiCTInterceptorFactory() {
        // use the factory create method
    }

    /**
     * Create a factory to make Certificate Transparency interceptors.
     * Logging via basic Android logger.
     *
     * @return A SunmiCTInterceptorFactory object used to make the interceptor
     */
    public static SunmiCTInterceptorFactory create() {
        return new SunmiCTInterceptorFactory();
    }

    /**
     * The interceptor which raises error with okhttp.
     *
     * @return An okhttp Interceptor that can be plugged in to an OkHttpClient.Builder object
     */
    @Override
    public Interceptor getCTInterceptor() {
        // Each call builds a new interceptor and reads HttpConfig then, not when the factory was
        // created. The host patterns and failOnError cannot be changed from outside.
        // As in DefaultCTInterceptorFactory, only the listed hosts are checked.
        return new CTInterceptorBuilder()
                .excludeHost("*.*")
                .setFailOnError(true)
                .includeHost("*.test.pos-vendor.example")
                .includeHost("*.uat.pos-vendor.example")
                .includeHost("*.pos-vendor.example")
                .setLogger(new BasicAndroidCTLogger(HttpConfig.getInstance().isDebug()))
                .setDiskCache(new AndroidDiskCache(HttpConfig.getInstance().getAppContext()))
                .build();
    }

}
