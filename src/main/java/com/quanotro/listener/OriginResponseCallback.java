/*
 * Optional callbacks that receive a raw response string or a failure Throwable.
 */
package com.quanotro.listener;

public interface OriginResponseCallback {


    default void onSuccess(String  response){}

    default void onFail(Throwable e){}
}
