// Stand-in for webrtc-java (dev.onvoid.webrtc): see RTCPeerConnection; only what the library and the stand-in server use.
package dev.onvoid.webrtc.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logging {
    /** From the most to the least verbose; NONE lets nothing through. */
    public enum Severity {
        /**
         * No VERBOSE level here, unlike the library, whose least severe level is VERBOSE.
         */
        INFO,
        WARNING,
        ERROR,
        NONE
    }

    public interface LogSink {
        void onLogMessage(Severity severity, String message);
    }

    private static volatile Severity debugSeverity = Severity.INFO;
    private static final Map<LogSink, Severity> sinks = new ConcurrentHashMap<>();

    /** Messages of this severity or above go to stderr. */
    public static void logToDebug(Severity severity) {
        debugSeverity = severity;
    }

    public static void addLogSink(Severity severity, LogSink sink) {
        sinks.put(sink, severity);
    }

    public static void info(String message) {
        log(Severity.INFO, message);
    }

    private static void log(Severity severity, String message) {
        if (severity.compareTo(debugSeverity) >= 0) {
            System.err.println("webrtc " + severity + ": " + message);
        }
        sinks.forEach((sink, least) -> {
            if (severity.compareTo(least) >= 0) {
                sink.onLogMessage(severity, message);
            }
        });
    }
}
