/*
 * Routes leveled logging calls to the imported Log utility, writing to the console and, when a log
 * name is given, to a size-limited file. Constructing an instance configures that utility globally
 * and installs the instance as the default uncaught exception handler, chaining to the handler it
 * replaced. Each debug, info, warn or error call first checks LOG_ENABLED; doLogging then filters
 * on LOG_LEVEL, formats the arguments and dispatches to the matching Log method. The nested
 * generator picks and rotates the log file, and the nested formatter shapes each file line.
 */
package com.tordefen.mobile.shared.logger;

import android.content.Context;

import com.github.snowdream.android.util.FilePathGenerator;
import com.github.snowdream.android.util.Log;
import com.github.snowdream.android.util.LogFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.time.FastDateFormat;

public class LoggerImpl implements Thread.UncaughtExceptionHandler, OBDLogger {

    public static String GLOBAL_TAG = "CobraOBD";
    private static final String ACRO_DEBUG = "[DEBUG]";
    private static final String ACRO_INFO =  "[INFO ]";
    private static final String ACRO_WARN =  "[WARN ]";
    private static final String ACRO_ERROR = "[ERROR]";
    /**
     * Every public logging method checks this before doing any work. disableLog does not change
     * it; it turns off the underlying Log utility instead.
     */
    public boolean LOG_ENABLED = true;
    /**
     * The lowest numeric level doLogging lets through, using doLogging's numbering. With a value
     * of 1, info (0) is dropped while debug, warn and error pass.
     */
    private int LOG_LEVEL = 0;
    private Context ctx;
    private Thread.UncaughtExceptionHandler prevExcHandler;
    private String serverUrl;
    private boolean log2Console;
    private String logDir;
    private String logName;
    private String logSuffix;
    private int maxSize;
    /**
     * Reached only through the param accessors; no logging path reads it.
     */
    private HashMap<String,String> logParams = new HashMap<String,String>();
    private boolean initialized = false;

    public LoggerImpl(Context ctx, final String serverUrl, final boolean log2Console, final String logDir, final String logName, final String logSuffix, final int maxSize) {
        if(this.initialized) System.out.println("Logger already initialized.");

        this.ctx = ctx;
        // The previous handler is saved before being replaced so that uncaughtException can pass
        // crashes on to it.
        this.prevExcHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        this.serverUrl = serverUrl;
        this.log2Console = log2Console;
        this.logDir = logDir;
        this.logName = logName;
        this.logSuffix = logSuffix;
        this.maxSize = maxSize;

        Log.setEnabled(true);
        Log.setLog2ConsoleEnabled(log2Console);
        Log.setGlobalTag("MyConnectedCar");
        // With a null logName, file logging is not switched on here, and neither the generator nor
        // the formatter is installed.
        if(logName != null) {
            Log.setLog2FileEnabled(true);
            Log.setFilePathGenerator(new MaxSizeFilePathGenerator(logDir, this.logName, this.logSuffix, maxSize));
            Log.setLogFormatter(new CompactFormatter());
            System.out.println("Log file:" + Log.getPath());
        }

    }

    /**
     * Disables the shared Log utility for every user of it, while LOG_ENABLED keeps its value.
     */
    public void disableLog() {
        Log.setEnabled(false);
    }

    @Override
    public void setLogParam(String key, String value) {
        this.logParams.put(key, value);
    }

    @Override
    public String getLogParam(String key) {
        return this.logParams.get(key);
    }

    @Override
    public void clearLogParams() {
        this.logParams.clear();
    }
    @Override
    public String removeLogParam(String key) {
        return this.logParams.remove(key);
    }

    @Override
    public final void debug(String tagName, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(1, ACRO_DEBUG, tagName, null, message, args);
    }

    @Override
    public final void debug(String tagName, Throwable t, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(1, ACRO_DEBUG, tagName, t, message, args);
    }

    @Override
    public final void info(String tagName, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(0, ACRO_INFO, tagName, null, message, args);
    }

    @Override
    public final void info(String tagName, Throwable t, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(0, ACRO_INFO, tagName, t, message, args);
    }

    @Override
    public final void warn(String tagName, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(2, ACRO_WARN, tagName, null, message, args);
    }

    @Override
    public final void warn(String tagName, Throwable t, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(2, ACRO_WARN, tagName, t, message, args);
    }

    @Override
    public final void error(String tagName, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(3, ACRO_ERROR, tagName, null, message, args);
    }

    @Override
    public final void error(String tagName, Throwable t, String message, Object... args) {
        if(!LOG_ENABLED) return;
        doLogging(3, ACRO_ERROR, tagName, t, message, args);
    }

    // level: 0 = info, 1 = debug, 2 = warn, 3 = error
    private final void doLogging(int level, String levelTag, String tagName, final Throwable t, String message, Object... args) {
        // Everything sits inside one catch of Throwable, so a failure in formatting or in the Log
        // utility never reaches the caller.
        try {
            // Levels below LOG_LEVEL are dropped, comparing the raw numbers above.
            if (level<LOG_LEVEL) return;
            // Formatting runs only when there are arguments, so a message with a literal % and no
            // args is logged unchanged. If String.format fails, for example "n=%d" with the
            // argument "a", the exception is ignored and the raw template is logged.
            if (args!=null && args.length!=0) try {
                message = String.format(message, args);
            }
            catch(Exception e) {
            }
            // A level outside 0 to 3 matches no case and logs nothing.
            switch (level) {
                case 1:
                    if (t == null) Log.d(tagName, message);
                    else Log.d(tagName, message, t);
                    break;
                case 0:
                    if (t == null) Log.i(tagName, message);
                    else Log.i(tagName, message, t);
                    break;
                case 2:
                    if (t == null) Log.w(tagName, message);
                    else Log.w(tagName, message, t);
                    break;
                case 3:
                    if (t == null) Log.e(tagName, message);
                    else Log.e(tagName, message, t);
                    break;
            }

        }
        catch(Throwable tr) {}
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The banner and the exception go to the Log utility directly, so they bypass LOG_ENABLED
        // and LOG_LEVEL.
        Log.e("*****************************");
        Log.e("* UNCAUGHT EXCEPTION RAISED *");
        Log.e("*****************************");
        Log.e("Source Thread:"+t, e);

        // The previous handler runs after the crash is logged; with no previous handler, the
        // method simply returns.
        if (prevExcHandler!=null) prevExcHandler.uncaughtException(t, e);
    }

    @Override
    public String getLogDir() {
        return logDir;
    }

    @Override
    public int getLogLevel() {
        return LOG_LEVEL;
    }

    @Override
    public String getLogName() {
        return logName;
    }

    @Override
    public HashMap<String,String> getLogParams() {
        // Returns the live map, so changes made by the caller change this logger's parameters.
        return logParams;
    }

    @Override
    public String getLogSuffix() {
        return logSuffix;
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.LOG_LEVEL = logLevel;
    }

    /**
     * Chooses the log file path: always logName plus logSuffix inside logDir, rotated to a single
     * backup when the file grows past maxSize bytes.
     */
    public class MaxSizeFilePathGenerator extends FilePathGenerator {

        private int maxSize;

        public MaxSizeFilePathGenerator(String dir, String filename, String suffix, int maxSize) {
            super(dir,filename, suffix);
            this.maxSize = maxSize;
        }

        @Override
        public String generateFilePath() {
            File fdir = null;
            Date date = new Date();

            String datestr = FastDateFormat.getInstance("yyyy-MM-dd-HH-mm-ss").format(date);

            fdir = new File(this.dir );

            if (!fdir.exists()) {
                fdir.mkdirs();
            }

            StringBuffer tmpFilename = new StringBuffer();
            tmpFilename.append(this.filename);
            tmpFilename.append(this.suffix);

            this.file = new File(fdir, tmpFilename.toString());
            if (!this.file.exists()) {
                try {
                    this.file.createNewFile();
                } catch (IOException e) {
                }
            } else if (this.file.length() > maxSize) {
                // Rotation example: with logName "app", suffix ".log" and maxSize 1000, an app.log
                // of 1500 bytes replaces any existing app_1.log, and a new empty app.log is
                // created, so only one backup is kept.
                File fi = new File(fdir, filename+"_1"+suffix);
                try {
                    if (fi.exists()) fi.delete();
                    this.file.renameTo(fi);
                    this.file = new File(fdir, tmpFilename.toString());
                    this.file.createNewFile();
                } catch (IOException e) {
                }
            }

            return this.file.getAbsolutePath();
        }

        @Override
        public void onGenerate(String path, String filename) {
        }

        @Override
        public Boolean isGenerate() {
            // Returns true when there is no current file, the file no longer exists, or its length
            // has reached maxSize.
            if (this.file == null || !this.file.exists() || this.file.length() >= maxSize) {
                return true;
            } else {
                return false;
            }
        }

    }

    // custom formatter for file
    public class CompactFormatter extends LogFormatter {

        /**
         * FastDateFormat instances are thread-safe, so this one can serve calls from any logging
         * thread.
         */
        private final FastDateFormat formatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

        public CompactFormatter() {
            super();
        }

        @Override
        public String format(Log.LEVEL level, String tag, String msg, Throwable tr) {
            // Each line is the level string, a tab, a timestamp to the millisecond, a tab and the
            // message. The tag is not written, and a throwable adds its full stack trace on the
            // following lines.
            StringBuilder result = new StringBuilder();
            result.append(level.getLevelString());
            result.append("\t");
            result.append(formatter.format(System.currentTimeMillis()));
            result.append("\t");
            result.append(msg);
            if (tr != null) {
                result.append("\n");
                result.append(android.util.Log.getStackTraceString(tr));
            }
            return result.toString();
        }
    }

}
