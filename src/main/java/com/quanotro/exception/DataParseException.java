/*
 * Checked exception, carrying only a message, that ResponseParser throws when response text cannot
 * be parsed.
 */
package com.quanotro.exception;

public class DataParseException extends Exception {

    public DataParseException(String message) {
        super(message);
    }
}
