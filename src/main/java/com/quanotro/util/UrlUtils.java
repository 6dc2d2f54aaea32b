package com.quanotro.util;

import okhttp3.HttpUrl;

public class UrlUtils {

    /**
     * The base URL Retrofit needs for a request URL: scheme://host[:port]/.
     */
    public static String getBaseUrl(String url) {
        return HttpUrl.get(url).resolve("/").toString();
    }
}
