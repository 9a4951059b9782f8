/*
 * Stand-in for the snowdream android log 2.x API (not served here: the served 1.0.4 lacks it):
 * only the members this app calls. Console output goes to android.util.Log, file output is
 * appended to the path the FilePathGenerator gives, formatted by the LogFormatter if one is set.
 */
package com.github.snowdream.android.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Log {

    /** Message levels, each with the short text written to the log file. */
    public enum LEVEL {
        DEBUG(android.util.Log.DEBUG, "D"),
        INFO(android.util.Log.INFO, "I"),
        WARN(android.util.Log.WARN, "W"),
        ERROR(android.util.Log.ERROR, "E");

        private final int priority;
        private final String levelString;

        LEVEL(int priority, String levelString) {
            this.priority = priority;
            this.levelString = levelString;
        }

        public String getLevelString() {
            return levelString;
        }
    }

    private static boolean enabled = true;
    private static boolean log2Console = true;
    private static boolean log2File = false;
    private static String globalTag = "Log";
    private static FilePathGenerator filePathGenerator;
    private static LogFormatter logFormatter;

    private Log() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLog2ConsoleEnabled(boolean enable) {
        log2Console = enable;
    }

    public static void setLog2FileEnabled(boolean enable) {
        log2File = enable;
    }

    public static void setGlobalTag(String tag) {
        globalTag = tag;
    }

    public static void setFilePathGenerator(FilePathGenerator generator) {
        filePathGenerator = generator;
    }

    public static void setLogFormatter(LogFormatter formatter) {
        logFormatter = formatter;
    }

    /**
     * The file the log is written to, or null without a generator. A new path is asked of the
     * generator whenever it says one is due (no file yet, or the file is full).
     */
    public static synchronized String getPath() {
        FilePathGenerator generator = filePathGenerator;
        if (generator == null) return null;
        if (generator.isGenerate()) {
            String path = generator.generateFilePath();
            generator.onGenerate(path, new File(path).getName());
            return path;
        }
        return generator.file == null ? null : generator.file.getAbsolutePath();
    }

    public static void d(String tag, String msg) {
        log(LEVEL.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(LEVEL.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(LEVEL.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(LEVEL.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(LEVEL.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(LEVEL.WARN, tag, msg, tr);
    }

    public static void e(String msg) {
        log(LEVEL.ERROR, null, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(LEVEL.ERROR, null, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(LEVEL.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(LEVEL.ERROR, tag, msg, tr);
    }

    private static void log(LEVEL level, String tag, String msg, Throwable tr) {
        if (!enabled) return;
        if (tag == null) tag = globalTag;
        if (log2Console) {
            String text = (tr == null) ? msg : msg + "\n" + android.util.Log.getStackTraceString(tr);
            android.util.Log.println(level.priority, tag, String.valueOf(text));
        }
        if (log2File) {
            writeToFile(level, tag, msg, tr);
        }
    }

    private static synchronized void writeToFile(LEVEL level, String tag, String msg, Throwable tr) {
        String path = getPath();
        if (path == null) return;
        String line;
        if (logFormatter != null) {
            line = logFormatter.format(level, tag, msg, tr);
        } else {
            line = level.getLevelString() + "\t" + tag + "\t" + msg
                    + (tr == null ? "" : "\n" + android.util.Log.getStackTraceString(tr));
        }
        try (Writer out = new FileWriter(path, true)) {
            out.write(line);
            out.write("\n");
        } catch (IOException e) {
            android.util.Log.w(globalTag, "Cannot write log file " + path, e);
        }
    }
}
