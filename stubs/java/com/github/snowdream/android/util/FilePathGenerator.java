/*
 * Stand-in for the snowdream android log 2.x API (not served here: the served 1.0.4 lacks it):
 * only the members this app calls. Decides the file Log writes to; Log asks for a new path
 * whenever isGenerate() says one is due.
 */
package com.github.snowdream.android.util;

import java.io.File;

public abstract class FilePathGenerator {

    protected String dir;
    protected String filename;
    protected String suffix;
    // the file last handed out by generateFilePath()
    protected File file;

    public FilePathGenerator(String dir, String filename, String suffix) {
        this.dir = dir;
        this.filename = filename;
        this.suffix = suffix;
    }

    /** Makes (if needed) the log file and returns its path; also sets {@link #file}. */
    public abstract String generateFilePath();

    /** Called after a new path was generated. */
    public abstract void onGenerate(String path, String filename);

    /** Whether a new path must be generated before the next write. */
    public abstract Boolean isGenerate();
}
