package com.quanotro.http;

/**
 * 标记接口：实现它的请求参数在POST时以json请求体发送
 */
public interface GsonBean {
}
