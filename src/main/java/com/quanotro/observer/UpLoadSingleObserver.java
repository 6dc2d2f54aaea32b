/*
 * Reports the outcome of an upload request to an UploadListener. Every callback carries the url
 * given at construction, so the listener learns which upload finished. Errors are turned into a
 * code by ParseErrorCodeUtil plus the throwable's message, and a null listener makes both
 * callbacks return after logging.
 */
package com.quanotro.observer;

import com.quanotro.http.BaseResponse;
import com.quanotro.listener.UploadListener;
import com.quanotro.util.LogSunmi;
import com.quanotro.util.ParseErrorCodeUtil;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class UpLoadSingleObserver implements SingleObserver<BaseResponse> {

    private final String TAG = "UpLoadSingleObserver";
    private UploadListener mUploadListener;
    private String mUrl;

    public UpLoadSingleObserver(String url, UploadListener uploadListener) {
        this.mUrl = url;
        this.mUploadListener = uploadListener;
    }

    @Override
    public void onSubscribe(Disposable d) {
        LogSunmi.d(TAG, "onSubscribe: --------->");
    }


    @Override
    public void onSuccess(BaseResponse s) {
        // The log runs before the listener check, so results are logged even when no listener is
        // set.
        LogSunmi.d(TAG, "onSuccess: ------------->" + s.code);
        if (null == mUploadListener) {
            return;
        }
        mUploadListener.onSuccess(mUrl, s);
    }

    @Override
    public void onError(Throwable e) {
        LogSunmi.d(TAG, "onError: ------->" + e.getMessage());
        if (null == mUploadListener) {
            return;
        }
        // The message passed on is whatever getMessage returns, which can be null for throwables
        // built without one.
        mUploadListener.onError(mUrl, ParseErrorCodeUtil.parseErrorCode(e), e.getMessage());
    }
}
