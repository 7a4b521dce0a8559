/*
 * An unchecked exception, so LSR validation failures propagate without throws clauses.
 */
package com.apple.its.asset.lsr;

/**
 * Represents an LSR specific exception.
 */
public class LSRException extends RuntimeException {

    public LSRException(String message) {
        super(message);
    }

    public LSRException(String message, Throwable cause) {
        super(message, cause);
    }
}
