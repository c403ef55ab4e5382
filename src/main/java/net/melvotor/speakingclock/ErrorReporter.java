/*
 * Static helper holding an exception-reporting entry point and a shared date formatter.
 */
package net.melvotor.speakingclock;

import java.text.SimpleDateFormat;

public final class ErrorReporter {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/dd/MM HH:mm");

    public static void report(Exception ex) {
        ex.getMessage();
    }
}
