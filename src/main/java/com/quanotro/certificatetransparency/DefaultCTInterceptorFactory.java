package com.quanotro.certificatetransparency;

import com.appmattus.certificatetransparency.BasicAndroidCTLogger;
import com.appmattus.certificatetransparency.CTInterceptorBuilder;
import com.appmattus.certificatetransparency.cache.AndroidDiskCache;
import com.quanotro.service.HttpConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * Certificate transparency factory whose failure mode and host list come from its Builder.
 */
public class DefaultCTInterceptorFactory implements CTInterceptorFactory {

    private boolean failOnError = true;
    private List<String> hosts  = new ArrayList<>();

    private DefaultCTInterceptorFactory() {
        // use the builder
    }

    private DefaultCTInterceptorFactory(Builder builder) {
        this.failOnError = builder.failOnError;
        // This shares the builder's list rather than copying it. A later includeHost on that
        // builder also changes this factory.
        this.hosts = builder.hosts;
    }

    @Override
    public Interceptor getCTInterceptor() {
        // Each call builds a new interceptor and reads HttpConfig at that moment. The debug flag
        // and app context are taken now, not when the factory was built.
        // The library checks every host that is not excluded: all are excluded first, so only the
        // hosts listed here are checked.
        CTInterceptorBuilder builder = new CTInterceptorBuilder()
                .excludeHost("*.*")
                .setFailOnError(failOnError)
                .setLogger(new BasicAndroidCTLogger(HttpConfig.getInstance().isDebug()))
                .setDiskCache(new AndroidDiskCache(HttpConfig.getInstance().getAppContext()));
        // With a null or empty list, no host is added to the library builder.
        if (hosts != null && !hosts.isEmpty())
            for (String host : hosts)
                builder.includeHost(host);
        return builder.build();
    }

    public static class Builder {
        /**
         * Defaults to true, so errors fail unless the caller turns this off.
         */
        boolean failOnError = true;
        List<String> hosts = new ArrayList<>();

        public Builder failOnError(boolean failOnError) {
            this.failOnError = failOnError;
            return this;
        }

        public Builder includeHost(String host) {
            hosts.add(host);
            return this;
        }

        public CTInterceptorFactory build() {
            return new DefaultCTInterceptorFactory(this);
        }
    }

}
