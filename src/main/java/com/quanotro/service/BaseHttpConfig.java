/*
 * Holds the HTTP settings shared by HttpConfig and its Builder: encryption flag, mode and keys,
 * timeouts, retry, logging, interceptors, protocol lists, a certificate-transparency interceptor
 * factory and the app context. Values move between a builder and a config only through the copy
 * constructor. That constructor gives the new object its own interceptor list but shares the
 * protocol list and SSL protocol array by reference, and it sets a missing secretMode to DES.
 */
package com.quanotro.service;

import android.content.Context;

import com.quanotro.certificatetransparency.CTInterceptorFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Protocol;

abstract class BaseHttpConfig {
    /**
     * DESHttpServiceHelper turns this into the isEncrypted form value, "1" or "0".
     */
    protected boolean isEncrypted = false;

    protected boolean debug = false;
    protected boolean showLogInterceptor = false;

    /**
     * 默认加密方式
     */
    protected HttpConfig.SecretMode secretMode;

    /**
     * 私钥iv向量 记得存在本地文件或代码混淆
     */
    protected String secretIV = "";
    /**
     * 私钥 记得存在本地文件或代码混淆
     */
    protected String secretKey = "";

    /**
     * 签名密钥
     */
    protected String signKey = "";

    /**
     * Timeouts are in seconds. They stay 0 here unless a Builder sets them, and OkHttp reads 0 as
     * no timeout.
     */
    protected int connectTimeout;
    protected int readTimeout;
    protected int writeTimeout;

    protected List<Interceptor> interceptors = new ArrayList<>();

    /**
     * RetrofitFactory only tests this for being greater than zero.
     */
    protected int retryCount = 3;
    protected Class<? extends AbsBaseHelper> helperClz;

    /**
     * 透明证书拦截器
     */
    protected CTInterceptorFactory cTInterceptorFactory;

    /**
     * When null or empty, OkHttp's default protocols are used.
     */
    protected List<Protocol> protocols;

    /**
     * Used by RetrofitFactory for a TLSSocketFactory only when the array is non-empty.
     */
    protected String[] SSLProtocols;

    /**
     * Builder.build refuses to produce a config while this is null.
     */
    protected Context appContext;

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSecretIV() {
        return secretIV;
    }

    public String getSignKey() {
        return signKey;
    }

    public HttpConfig.SecretMode getSecretMode() {
        return secretMode;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isShowLogInterceptor() {
        return showLogInterceptor;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the live list, so changes made by a caller affect this config.
     */
    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public Context getAppContext() {
        return appContext;
    }

    public Class<? extends AbsBaseHelper> getHelper() {
        return helperClz;
    }

    public CTInterceptorFactory getCTInterceptorFactory() {
        return cTInterceptorFactory;
    }

    public List<Protocol> getProtocols() {
        return protocols;
    }

    public String[] getSSLProtocols() {
        return SSLProtocols;
    }

    public BaseHttpConfig() {
    }

    /**
     * Copies every field, so HttpConfig and its Builder convert into each other without losing
     * settings.
     */
    public BaseHttpConfig(BaseHttpConfig config) {
        this.secretKey = config.secretKey;
        this.secretIV = config.secretIV;
        this.signKey = config.signKey;
        this.secretMode = config.secretMode;
        if (this.secretMode == null) {
            this.secretMode = HttpConfig.SecretMode.DES;
        }

        this.helperClz = config.helperClz;
        this.connectTimeout = config.connectTimeout;
        this.readTimeout = config.readTimeout;
        this.writeTimeout = config.writeTimeout;

        this.isEncrypted = config.isEncrypted;
        this.retryCount = config.retryCount;
        this.debug = config.debug;
        this.showLogInterceptor = config.showLogInterceptor;
        // Copies the elements, so interceptors added to the source builder later do not reach this
        // object.
        this.interceptors.addAll(config.interceptors);
        this.cTInterceptorFactory = config.cTInterceptorFactory;
        this.appContext = config.appContext;
        // These two are shared by reference, so changing the original list or array also changes
        // the copy.
        this.protocols = config.protocols;
        this.SSLProtocols = config.SSLProtocols;
    }

    @Override
    public String toString() {
        // The key, IV and sign key are left out of this text.
        return "Config{" +
                "  writeTimeout=" + writeTimeout +
                "  connectTimeout=" + connectTimeout +
                "  readTimeout=" + readTimeout +
                "  retryCount=" + retryCount +
                "  showLogInterceptor" + showLogInterceptor +
                "  interceptors.size()" + interceptors.size() +
                '}';
    }
}
