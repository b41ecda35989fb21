package com.palantir.opensource;

/**
 * Defines a new Exception class for all exceptions in the opensource namespace.
 */
public class PalantirException extends Exception {

    public PalantirException() {
        super();
    }

    /**
     * Keeps the original failure as the cause, so a caller that catches this type can still reach
     * the underlying exception.
     */
    public PalantirException(String message, Throwable cause) {
        super(message, cause);
    }

    public PalantirException(String message) {
        super(message);
    }

    public PalantirException(Throwable cause) {
        super(cause);
    }

}
