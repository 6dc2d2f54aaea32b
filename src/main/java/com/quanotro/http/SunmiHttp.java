package com.quanotro.http;

/**
 * desc: network framework entrance
 * {@link SunmiHttp#request(String, Object)}
 */
public final class SunmiHttp {

    /**
     * 创建基本的request
     */
    public static Request.Build request(final String url, final Object param) {
        // The method defaults to POST until get(), put() or delete() is called.
        return new Request.Build().url(url).params(param);
    }

}
