/*
 * Passes a Single's BaseResponse outcome to a ResponseCallback. Success hands the response over
 * unchanged, and failure becomes onFail with a code from ParseErrorCodeUtil and the throwable's
 * message. A null callback turns both into no-ops.
 */
package com.quanotro.observer;

import com.quanotro.http.BaseResponse;
import com.quanotro.listener.ResponseCallback;
import com.quanotro.util.ParseErrorCodeUtil;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class ResponseSingleObserver implements SingleObserver<BaseResponse> {

    ResponseCallback<?> responseCallback;

    public ResponseSingleObserver(ResponseCallback<?> responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(BaseResponse t) {
        if (responseCallback == null) {
            return;
        }
        responseCallback.onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        if (responseCallback == null) {
            return;
        }
        responseCallback.onFail(ParseErrorCodeUtil.parseErrorCode(e), e.getMessage());
    }
}
