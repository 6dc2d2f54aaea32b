/*
 * Holds the process-wide HTTP configuration that RetrofitFactory reads. A caller fills a Builder,
 * which starts with 30-second timeouts, and calls build, which requires an app context. The result
 * is passed once to initSConfig. That method copies it through a new Builder into a fresh
 * HttpConfig kept in a static field, and getInstance throws until this has happened. newBuilder
 * copies a config's settings back into a Builder so a modified variant can be built.
 */
package com.quanotro.service;

import android.content.Context;

import com.quanotro.certificatetransparency.CTInterceptorFactory;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Protocol;

public class HttpConfig extends BaseHttpConfig{

    public static final String TAG = HttpConfig.class.getSimpleName();
    private static HttpConfig sConfig = null;

    public static HttpConfig getInstance() {
        if (null == sConfig) {
            // Every RetrofitFactory create overload that does not take an HttpConfig goes through
            // here, so it throws before initialisation.
            throw new RuntimeException("please excute initSConfig method first!!!");
        }
        return sConfig;
    }

    /**
     * 初始化HTTP配置参数
     *
     * @param config 待设置的配置
     */
    public static void initSConfig(HttpConfig config) {
        if (sConfig != null) {
            // A second call throws, so the stored config cannot be replaced once set.
            throw new RuntimeException(" dMultiple initialization ");
        }
        // The double copy gives the stored config its own interceptor list, separate from the
        // caller's instance.
        sConfig = new HttpConfig(new Builder(config));
    }

    /**
     * 加密模式
     */
    public enum SecretMode {
        /**
         * DES加密（默认）或AES加密
         */
        DES, AES;
    }


    private HttpConfig(Builder builder) {
        super(builder);
    }

    public static final class Builder extends BaseHttpConfig {
        /**
         * In seconds, matching the unit RetrofitFactory applies.
         */
        static final int DEFAULT_TIMEOUT = 30;

        public Builder() {
            this.connectTimeout = DEFAULT_TIMEOUT;
            this.readTimeout = DEFAULT_TIMEOUT;
            this.writeTimeout = DEFAULT_TIMEOUT;
        }

        /**
         * Private, so only newBuilder and initSConfig turn a config back into a builder.
         */
        private Builder(HttpConfig config) {
            super(config);
        }

        public Builder encrypted(boolean enc) {
            this.isEncrypted = enc;
            return this;
        }

        public Builder secretMode(SecretMode secretMode) {
            this.secretMode = secretMode;
            return this;
        }

        public Builder secretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder secretIV(String secretIV) {
            this.secretIV = secretIV;
            return this;
        }

        public Builder signKey(String signKey) {
            this.signKey = signKey;
            return this;
        }

        public Builder httpHelper(Class<? extends AbsBaseHelper> helperClz) {
            this.helperClz = helperClz;
            return this;
        }

        public Builder retryCount(int count) {
            this.retryCount = count;
            return this;
        }

        public Builder writeTimeout(int timeout) {
            this.writeTimeout = timeout;
            return this;
        }

        public Builder connectTimeout(int timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public Builder readTimeout(int timeout) {
            this.readTimeout = timeout;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder log(boolean log) {
            this.showLogInterceptor = log;
            return this;
        }

        public Builder interceptor(Interceptor interceptor) {
            // Interceptors run in the order they were added, after the userAgent header
            // interceptor.
            this.interceptors.add(interceptor);
            return this;
        }

        public Builder cTInterceptorFactory(CTInterceptorFactory factory) {
            this.cTInterceptorFactory = factory;
            return this;
        }

        public Builder appContext(Context context) {
            // Keeps the application context rather than the one passed in; a null context throws
            // NullPointerException here.
            this.appContext = context.getApplicationContext();
            return this;
        }

        public Builder protocols(List<Protocol> protocols) {
            this.protocols = protocols;
            return this;
        }

        public Builder SSLProtocols(String[] protocols) {
            this.SSLProtocols = protocols;
            return this;
        }

        public HttpConfig build() {
            // A Builder without a context cannot be built.
            if (appContext == null) {
                throw new RuntimeException("please config app context");
            }
            return new HttpConfig(this);
        }
    }

    public Builder newBuilder() {
        // The copy constructor copies every setting into the new Builder, so changes to it do not
        // alter this config.
        return new Builder(this);
    }

}
