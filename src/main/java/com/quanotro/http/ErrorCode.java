/*
 * Numeric error codes the library reports for its own failures, numbered from 10000 upward.
 * Request uses the helper-init and null-body codes when it builds failed BaseResponse values or
 * reports listener errors.
 */
package com.quanotro.http;

public interface ErrorCode {
    /**
     * 网络请求异常  没有网络
     */
    int ERROR_CODE_NETWORK_EXCEPTION = 10000;

    /**
     * 解析异常
     */
    int ERROR_CODE_DATA_PARSE_EXCEPTION = 10001;

    /**
     * 连接超时
     */
    int ERROR_CODE_CONNECT_EXCEPTION = 10002;

    /**
     * md5验证失败
     */
    int ERROR_CODE_MD5_FAIL = 10003;

    /**
     * 请求参数异常
     */
    int ERROR_CODE_PARAMETER_EXCEPTION = 10004;

    //MESSAGEDIGEST_EXCEPTION
    int ERROR_MESSAGEDIGEST_EXCEPTION = 10005;

    int ERROR_INIT_HELPER_EXCEPTION = 10006;

    int ERROR_RESPONSE_BODY_NULL = 10007;
}
