/*
 * Stream helpers: a close that skips null and swallows IOException, and a reader that drains a
 * stream into a String.
 */
package com.nordador.mybetaapp.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class IOUtils {

    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static String getStringFromStream(InputStream in, String enc) throws IOException {
        // A null enc means the platform default charset; the stream is not closed here, so the
        // caller must close it, for example with close.
        Reader r = enc == null ? new InputStreamReader(in) : new InputStreamReader(in, enc);
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[1024];
        int read;
        while ((read = r.read(buffer)) > 0) {
            out.append(buffer, 0, read);
        }
        return out.toString();
    }
}
