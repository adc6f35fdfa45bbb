package com.nortetix.exception;

/**
 * The user cancelled the operation.
 */
public class CanceledException extends Exception {
    public CanceledException() {
        super("Canceled");
    }
}
