/*
 * Turns a throwable from a network call into one int error code for callers to handle.
 */
package com.quanotro.util;

import com.quanotro.exception.DataParseException;
import com.quanotro.exception.ErrorCodeException;
import com.quanotro.http.ErrorCode;

import java.net.UnknownHostException;

import retrofit2.HttpException;

public class ParseErrorCodeUtil {
    /**
     * Checks run in this order, and anything unmatched maps to
     * ERROR_CODE_NETWORK_EXCEPTION.
     */
    public static int parseErrorCode(Throwable e) {
        LogSunmi.d("ParseErrorCodeUtil", "parseErrorCode:--------->" + e.toString());
        if (e instanceof UnknownHostException) {
            return ErrorCode.ERROR_CODE_CONNECT_EXCEPTION;
        }
        if (e instanceof HttpException) {
            // The HTTP status, for example 404, is returned as-is, next to the ErrorCode constants
            // that the other branches return.
            return ((HttpException) e).code();
        }
        if (e instanceof ErrorCodeException) {
            return ((ErrorCodeException) e).errorCode;
        }
        if (e instanceof DataParseException) {
            return ErrorCode.ERROR_CODE_DATA_PARSE_EXCEPTION;
        }
        return ErrorCode.ERROR_CODE_NETWORK_EXCEPTION;
    }
}
