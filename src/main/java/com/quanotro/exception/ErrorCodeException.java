/*
 * Checked exception that carries a numeric error code beside its message, both exposed as public
 * mutable fields.
 */
package com.quanotro.exception;

public class ErrorCodeException extends Exception {

    public ErrorCodeException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int errorCode;
    public String errorMessage;
}
