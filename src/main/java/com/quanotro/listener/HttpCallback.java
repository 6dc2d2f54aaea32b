/*
 * Marker interface: a ResponseCallback whose payload type must implement RESPONSE.
 */
package com.quanotro.listener;

public interface HttpCallback<T extends ResponseCallback.RESPONSE> extends ResponseCallback<T>{




}
