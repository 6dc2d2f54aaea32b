/*
 * Callback for typed responses: onSuccess gets a BaseResponse<T> and onFail gets an error code and
 * message, and both do nothing by default. RESPONSE marks payload types, with string and array
 * wrappers.
 */
package com.quanotro.listener;

import com.quanotro.http.BaseResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface ResponseCallback<T> {
interface RESPONSE{
}

public final class StringResponse implements  RESPONSE{
    public String response;
}

public final class ArrayResponse<R> implements RESPONSE{
        public  final R[] responses;
        public  final List<R> listResponses;
        /**
         * Casts the array without a check and copies it into a modifiable ArrayList.
         */
        public ArrayResponse(Object array) {
            this.responses = (R[]) array;
            listResponses = new ArrayList<>();
            listResponses.addAll(Arrays.asList(this.responses));
        }
 }

    /**
     * 成功回调
     *
     * @param t 回调结果
     */
    default void onSuccess(BaseResponse<T> t){}

    /**
     * 失败回调
     *
     * @param code         错误码
     * @param errorMessage 错误信息
     */
    default void onFail(int code,String errorMessage) {
    }

}
