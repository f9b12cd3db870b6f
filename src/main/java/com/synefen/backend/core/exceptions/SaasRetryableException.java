package com.synefen.backend.core.exceptions;

/**
 * A failure that RetryUtil.execute may try again.
 */
public class SaasRetryableException extends RuntimeException {

    public SaasRetryableException(String message) {
        super(message);
    }

    public SaasRetryableException(String message, Throwable cause) {
        super(message, cause);
    }
}
