package com.tordefen.mobile.shared.logger;

import java.util.HashMap;

/**
 * What a logger behind the {@link Logger} facade offers: leveled messages (optionally with a
 * throwable and String.format arguments), the current level, the log file location and the
 * key/value parameters sent along with the log.
 */
public interface OBDLogger {

    void setLogParam(String key, String value);

    String getLogParam(String key);

    void clearLogParams();

    String removeLogParam(String key);

    void debug(String tagName, String message, Object... args);

    void debug(String tagName, Throwable t, String message, Object... args);

    void info(String tagName, String message, Object... args);

    void info(String tagName, Throwable t, String message, Object... args);

    void warn(String tagName, String message, Object... args);

    void warn(String tagName, Throwable t, String message, Object... args);

    void error(String tagName, String message, Object... args);

    void error(String tagName, Throwable t, String message, Object... args);

    String getLogDir();

    int getLogLevel();

    String getLogName();

    HashMap<String,String> getLogParams();

    String getLogSuffix();

    void setLogLevel(int logLevel);
}
