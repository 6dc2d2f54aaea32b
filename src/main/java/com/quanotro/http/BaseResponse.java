package com.quanotro.http;

/**
 * The library's envelope {"code":..,"msg":..,"data":..}, with data parsed into T.
 */
public class BaseResponse<T> {
    public int code;
    public String msg;
    public T data;

    public BaseResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
