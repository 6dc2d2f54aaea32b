/*
 * Upload lifecycle callbacks keyed by file, adding progress updates from ProgressChangedCallback;
 * every method does nothing by default.
 */
package com.quanotro.listener;

import com.quanotro.http.BaseResponse;

public interface UploadListener extends ProgressChangedCallback {

    default void start(String file){}

    default void cancel(String file){}

    default  void onSuccess(String file, BaseResponse baseResponse){}

    default void onError(String file,int code, String msg){}


}
