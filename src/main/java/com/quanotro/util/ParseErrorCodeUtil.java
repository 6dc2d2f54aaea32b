package com.quanotro.util;

import com.quanotro.exception.DataParseException;
import com.quanotro.exception.ErrorCodeException;

import java.net.UnknownHostException;

import retrofit2.HttpException;

public class ParseErrorCodeUtil {
    /**
     * Checks run in this order, and anything unmatched maps to 10000.
     */
    public static int parseErrorCode(Throwable e) {
        LogSunmi.d("ParseErrorCodeUtil", "parseErrorCode:--------->" + e.toString());
        if (e instanceof UnknownHostException) {
            return 10002;
        }
        int erroCode;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            // The HTTP status is returned unchanged, for example 404.
            return httpException.code();
        }
        if (e instanceof ErrorCodeException) {
            erroCode = ((ErrorCodeException) e).errorCode;
            return erroCode;
        }
        if (e instanceof DataParseException) {
            erroCode = 10001;
            return erroCode;
        }
        erroCode = 10000;
        return erroCode;
    }
}
