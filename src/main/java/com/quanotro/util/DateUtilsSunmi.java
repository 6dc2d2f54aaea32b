/*
 * Gives the current Unix time in whole seconds, dropping the milliseconds.
 */
package com.quanotro.util;

public class DateUtilsSunmi {

    /**
     * Seconds since 1970-01-01 00:00 GMT.
     */
    public static long getGMTime() {
        return System.currentTimeMillis() / 1000;
    }
}
