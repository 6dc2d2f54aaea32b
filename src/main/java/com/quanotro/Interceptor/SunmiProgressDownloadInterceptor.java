/*
 * Wraps successful and partial download responses so that reading the body reports progress to a
 * callback. The constructor stores the callback and a start offset. intercept proceeds with the
 * request and, for status 200 or 206, rebuilds the response around a wrapping body given the
 * original body, the callback and that offset. Any other status is returned unchanged.
 */
package com.quanotro.Interceptor;

import com.quanotro.listener.ProgressChangedCallback;
import com.quanotro.util.LogSunmi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class SunmiProgressDownloadInterceptor implements Interceptor {
    public final String TAG = "DownloadInterceptor";
    private ProgressChangedCallback mSunmiDownloadProgressListener = null;
    /**
     * This offset goes unchanged to every body this interceptor wraps.
     */
    private long mStart = 0;


    public SunmiProgressDownloadInterceptor(ProgressChangedCallback sunmiDownloadProgressListener, long start) {
        this.mSunmiDownloadProgressListener = sunmiDownloadProgressListener;
        this.mStart = start;
        LogSunmi.d(TAG, "SunmiProgressDownloadInterceptor: ------->"+start);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        LogSunmi.d(TAG, "intercept: ------------->"+response.code() +"  " +response.body().contentLength());
        // 206 is the HTTP answer to a range request, so resumed transfers are wrapped as well as
        // full ones.
        if(response.code() == 200 || response.code() == 206){
            return response.newBuilder().body(new SunmiDownloadResponseBody(response.body(), mSunmiDownloadProgressListener,mStart)).build();
        }
        LogSunmi.d(TAG, "intercept: ---------->fuck-------"  );
        // Any other code is handed on as it came; proceeding again would open a second exchange
        // while this response is still open.
        return response;
    }
}
