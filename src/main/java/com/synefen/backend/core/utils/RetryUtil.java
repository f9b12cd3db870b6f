package com.synefen.backend.core.utils;

import com.synefen.backend.core.exceptions.SaasRetryableException;
import com.synefen.signature.util.ThreadUtil;

import java.io.IOException;

public class RetryUtil {
    private static final int MAX_ATTEMPTS = 3;
    private static final long PAUSE_MILLIS = 200;

    public interface Action<T> {
        T run() throws IOException;
    }

    /**
     * Runs the action, and again after a short pause while it throws SaasRetryableException, up to
     * three attempts; the last such exception is then thrown. Any other exception, an IOException
     * included, reaches the caller unchanged at once.
     */
    public static <T> T execute(Action<T> action) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                return action.run();
            } catch (SaasRetryableException ex) {
                if (attempt >= MAX_ATTEMPTS) {
                    throw ex;
                }
                ThreadUtil.sleep(PAUSE_MILLIS);
            }
        }
    }
}
