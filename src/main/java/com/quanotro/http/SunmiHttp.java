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
        Request.Build builder = new Request.Build();
        return builder.url(url).params(param);
    }

}
