package com.tordefen.mobile.shared.logger;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.Map;

/**
 * Static entry point for logging: every call goes to the logger given to init(). Calls made
 * before init() or while LOG_ENABLED is false are dropped. Messages without a tag use GLOBAL_TAG;
 * a (String, Throwable) call logs the string as the message with the throwable.
 */
public class Logger {

    public static String GLOBAL_TAG = LoggerImpl.GLOBAL_TAG;
    public static boolean LOG_ENABLED = true;
    // address the log is uploaded to by sendLog()
    public static String serverUrl;

    private static OBDLogger logger;

    public static void init(OBDLogger impl) {
        logger = impl;
    }

    public static void setLogLevel(int logLevel) {
        if (logger != null) logger.setLogLevel(logLevel);
    }

    public static void setLogParam(String key, String value) {
        if (logger != null) logger.setLogParam(key, value);
    }

    public static void debug(String message, Object... args) {
        debug(GLOBAL_TAG, message, args);
    }

    public static void debug(String message, Throwable t) {
        debug(GLOBAL_TAG, t, message);
    }

    public static void debug(String tagName, String message, Object... args) {
        if (LOG_ENABLED && logger != null) logger.debug(tagName, message, args);
    }

    public static void debug(String tagName, Throwable t, String message, Object... args) {
        if (LOG_ENABLED && logger != null) logger.debug(tagName, t, message, args);
    }

    public static void info(String message, Object... args) {
        info(GLOBAL_TAG, message, args);
    }

    public static void info(String tagName, String message, Object... args) {
        if (LOG_ENABLED && logger != null) logger.info(tagName, message, args);
    }

    public static void warn(String message, Object... args) {
        warn(GLOBAL_TAG, message, args);
    }

    public static void warn(String tagName, String message, Object... args) {
        if (LOG_ENABLED && logger != null) logger.warn(tagName, message, args);
    }

    public static void error(String message, Object... args) {
        error(GLOBAL_TAG, message, args);
    }

    public static void error(String message, Throwable t) {
        error(GLOBAL_TAG, t, message);
    }

    public static void error(String tagName, String message, Object... args) {
        if (LOG_ENABLED && logger != null) logger.error(tagName, message, args);
    }

    public static void error(String tagName, Throwable t, String message, Object... args) {
        if (LOG_ENABLED && logger != null) logger.error(tagName, t, message, args);
    }

    /**
     * Uploads the log to serverUrl as a multipart form: one field per log parameter and, when the
     * logger writes a file, that file as the part "logfile". Blocking: callers run it off the main
     * thread. Returns whether the server accepted it.
     */
    public static boolean sendLog() {
        if (logger == null || serverUrl == null) return false;
        HttpRequest req = HttpRequest.post(serverUrl);
        for (Map.Entry<String,String> e : logger.getLogParams().entrySet()) {
            if (e.getValue() != null) req.part(e.getKey(), e.getValue());
        }
        if (logger.getLogName() != null) {
            File logFile = new File(logger.getLogDir(), logger.getLogName() + logger.getLogSuffix());
            if (logFile.exists()) req.part("logfile", logFile.getName(), "text/plain", logFile);
        }
        return req.ok();
    }
}
