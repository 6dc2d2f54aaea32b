/*
 * Builds Retrofit service proxies from one process-wide factory. The constructor prepares two
 * shared interceptors: one adds a userAgent header to each request, and the other is a BODY-level
 * HttpLoggingInterceptor that writes to LogSunmi. Each create call derives a client builder from a
 * base OkHttpClient and applies timeouts, DNS, retry, protocol and TLS settings from an
 * HttpConfig. It then adds interceptors and returns a proxy that uses FastJson conversion and an
 * RxJava2 call adapter. The shorter overloads use the HttpConfig singleton, whose getInstance
 * throws if initSConfig has not run.
 */
package com.quanotro.retrofit;

import android.text.TextUtils;

import com.quanotro.service.HttpConfig;
import com.quanotro.util.LogSunmi;
import com.quanotro.util.UrlUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Retrofit 实例管理
 * <p>
 */
public class RetrofitFactory {
    public static final String HTTP_TAG = "SunmiHttp";
    private final Charset UTF8 = StandardCharsets.UTF_8;
    /**
     * Clients derived through newBuilder share this client's connection pool and dispatcher.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    private HttpLoggingInterceptor loggingInterceptor;
    private Interceptor headerInterceptor;

    /**
     * JVM class initialisation creates INSTANCE once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final RetrofitFactory INSTANCE = new RetrofitFactory();
    }

    public static RetrofitFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RetrofitFactory() {
        headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request.Builder requestBuilder = originalRequest.newBuilder()
                        .addHeader("userAgent", "sunmi.com ");

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        };
        loggingInterceptor = new HttpLoggingInterceptor(message -> {
            if (!TextUtils.isEmpty(message)) {
                try {
                    LogSunmi.d(HTTP_TAG, "log: ----------->" + message);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogSunmi.d(HTTP_TAG, "log: ----------->" + message);

                }
            }
        });
        // BODY logs headers and full bodies, but the logger is attached only when
        // config.isShowLogInterceptor is true.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    /**
     * 创建Retrofit 实例，使用配置的baseUrl
     *
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> T create(Class<T> clazz) {
        // Passes null as baseUrl, so the URL used is whatever UrlUtils.getBaseUrl returns for
        // null.
        return create(clazz, null, HttpConfig.getInstance());
    }

    /**
     * 创建Retrofit 实例
     *
     * @param clazz   service repository
     * @param baseUrl 路径
     * @param <T>
     * @return
     */
    public <T> T create(Class<T> clazz, String baseUrl) {
        return create(clazz, baseUrl, HttpConfig.getInstance());
    }

    /**
     * 创建Retrofit 实例
     *
     * @param clazz   service class
     * @param baseUrl
     * @param config
     * @param <T>
     * @return
     */
    public <T> T create(Class<T> clazz, String baseUrl, HttpConfig config) {
        // Async is the default here, so requests run on OkHttp's own threads.
        return create(clazz, baseUrl, config, true);
    }

    public <T> T create(Class<T> clazz, String baseUrl, HttpConfig config, boolean isAsync) {
        OkHttpClient.Builder mBuilder = okHttpClient.newBuilder();
        // Starting from an empty list fixes the order: the header interceptor, then the config's
        // interceptors, then the logger. The logger therefore records the request with userAgent
        // already added.
        mBuilder.interceptors().clear();
        // Timeouts are in seconds; for example, the Builder default of 30 gives 30 s each. Retry
        // is only switched on or off: a retryCount of 3 or 1 enables it and 0 disables it, and the
        // count itself is not used.
        mBuilder.addInterceptor(headerInterceptor)
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS)
                .dns(new APIDns())
                .retryOnConnectionFailure(config.getRetryCount() > 0);
        if (config.getProtocols() != null && !config.getProtocols().isEmpty()) {
            mBuilder.protocols(config.getProtocols());
        }
        // If TLSSocketFactory cannot be built, the error is only printed and the client keeps
        // OkHttp's default socket factory.
        if (config.getSSLProtocols() != null && config.getSSLProtocols().length > 0) {
            //设置SSL安全协议
            try {
                mBuilder.sslSocketFactory(new TLSSocketFactory(config.getSSLProtocols()), TLSSocketFactory.DEFAULT_TRUST_MANAGERS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<Interceptor> interceptors = config.getInterceptors();
        for (Interceptor interceptor : interceptors) {
            mBuilder.addInterceptor(interceptor);
        }
        if (config.isShowLogInterceptor()) {
            mBuilder.addInterceptor(loggingInterceptor);
        }
        if (config.getCTInterceptorFactory() != null) {
            // As a network interceptor it runs once a connection exists, so it sees each network
            // request, including redirects.
            mBuilder.addNetworkInterceptor(config.getCTInterceptorFactory().getCTInterceptor());
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlUtils.getBaseUrl(baseUrl))
                .client(mBuilder.build())
                .addConverterFactory(FastJsonConverterFactory.create())
                .addCallAdapterFactory(isAsync ? RxJava2CallAdapterFactory.createAsync() : RxJava2CallAdapterFactory.create())
                .build();

        // Each call builds a new Retrofit and OkHttpClient.
        return retrofit.create(clazz);

    }
}
