/*
 * Null-tolerant cleanup helpers. A null argument is ignored and an IOException from close is
 * dropped, so they can run in finally blocks without throwing.
 */
package com.brarirex.downthemall.utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

public class CloseUtils {

    private CloseUtils() {
    }

    public static void safelyClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do with a stream that can't be closed.
            }
        }
    }

    public static void safelyDisconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
