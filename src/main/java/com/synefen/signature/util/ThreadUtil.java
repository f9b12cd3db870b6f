package com.synefen.signature.util;

public class ThreadUtil {

    /**
     * Sleeps for the given milliseconds; an interrupt ends the pause early and stays set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
