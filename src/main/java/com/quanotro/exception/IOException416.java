/*
 * IOException subtype that carries only a message, so callers can tell it apart by type.
 */
package com.quanotro.exception;

import java.io.IOException;

public class IOException416 extends IOException {

    public IOException416(String message) {
        super(message);
    }
}
