/*
 * Base class for size-rotated log files kept in a directory under the app's files dir.
 * getCurrentLogFile returns the base file until it reaches maxFileSizeKb, then shifts it into
 * numbered copies. The base becomes base.0, base.0 becomes base.1 and so on, and the copy at index
 * maxFileCount-1 is deleted. Subclasses append to the returned file; rotation works by rename, so
 * the base path is recreated on the next write.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;

import java.io.File;
import java.io.IOException;

public abstract class GenericLogWriter {

    protected final Context context;
    protected IOUtil converter;
    /**
     * Size limit in kilobytes, compared as maxFileSizeKb * 1024 bytes.
     */
    protected int maxFileSizeKb;
    /**
     * The highest kept index is maxFileCount - 1; a file at that index is deleted instead of
     * shifted.
     */
    protected int maxFileCount;
    protected String directoryName;
    private final String fileName;

    public GenericLogWriter(Context context, int maxFileSizeKb, int maxFileCount, String username, String fileName) {
        this.context = context;
        this.maxFileSizeKb = maxFileSizeKb;
        this.maxFileCount = maxFileCount;
        this.converter = new IOUtil();

        // Default per-user directory; subclasses may replace it with setDirectoryName before first
        // use.
        this.directoryName = "logs-" + username;

        this.fileName = fileName;
    }

    /**
     * Set max file size for log file
     * */
    public void setMaxFileSizeKb(int maxSizeKb) {

        this.maxFileSizeKb = maxSizeKb;
    }

    /**
     * set max file count for log file rotation
     * */
    public void setMaxFileCount(int maxCount) {

        this.maxFileCount = maxCount;
    }

    /**
     * force file rotation
     * @param logDir directory of log files
     * */
    public void forceRotate(File logDir) {

        // Rotates the base file even below the size limit; an empty one is created first, so
        // base.0 appears even without prior writes.
        File testFile = new File(logDir, fileName);

        if (!testFile.exists()) {
            try {
                boolean fileCreated = testFile.createNewFile();
                AppLogger.debug("GenericLogWriter", "forceRotate: initial file was empty, created=" + fileCreated);
            } catch (IOException e) {
                AppLogger.error("GenericLogWriter", "forceRotate: ", e);
            }
        }
        File copyFile = new File(testFile.getAbsolutePath());
        this.rotateFile(copyFile);
    }

    public void setDirectoryName(String name) {
        this.directoryName = name;
    }

    /**
     * Creates the directory on demand; throws if it is missing and cannot be made.
     */
    public File getLogDirectory() throws IOException {
        File logDir = new File(context.getFilesDir().getAbsolutePath(), directoryName);
        if (!logDir.exists() && !logDir.mkdirs()) {
            throw new IOException("Cannot create logs directory.");
        }
        return logDir;
    }

    /**
     * Get the current log file
     * @return The current log File object
     * */
    protected File getCurrentLogFile() throws IOException {
        File logDir = this.getLogDirectory();

        File test = new File(logDir, fileName);
        // A missing file has length 0 and is returned as is. With 200 KB the limit is 204800
        // bytes.
        if (test.length() < (maxFileSizeKb * 1024)) {
            return test;
        } else {
            File copyFile = new File(test.getAbsolutePath());
            this.rotateFile(copyFile);
        }

        // The same path is returned after rotation; its content was renamed away, so the next
        // append starts a new file.
        return test;
    }

    /**
     * Log file rotation
     * @param file The file to be rotated
     * */
    protected void rotateFile(File file) {
        // Recursion stops at the last index. With maxFileCount 10, rotating the base walks .0, .1
        // and onward to an existing .9, deletes .9, and then each rename moves one step up.
        if (isLastRotation(file)) {
            boolean deleted = file.delete();
            if (!deleted) {
                AppLogger.error("GenericLogWriter", file.getName() + " cannot be deleted!");
            }
            return;
        }

        File nextFile = nextRotatedFile(file);
        if (nextFile.exists()) {
            // shift the existing next file first
            rotateFile(new File(nextFile.getAbsolutePath()));
        }

        // A failed rename is only logged; the file stays in place and keeps receiving appends.
        boolean copySucceeded = file.renameTo(nextFile);

        if (!copySucceeded) {
            AppLogger.error("GenericLogWriter", file.getName() + " cannot be renamed to " + nextFile.getName());
        }
    }

    private File nextRotatedFile(File file) {
        String filename = file.getName();
        String extension;
        int idx = getRotationIndex(file);
        int nextIdx = idx + 1;

        extension = "." + idx;
        // Strips the current index: for base.3 the ".3" is removed and base.4 is built. The base
        // file has index -1, nothing matches ".-1", so the next name is base.0.
        String withoutExt = filename.replace(extension, "");
        String nextName = withoutExt + "." + nextIdx;
        return new File(file.getParentFile(), nextName);
    }

    private int getRotationIndex(File file) {
        String filename = file.getName();
        String extension;
        int idx = -1;
        // A name without a dot yields -1; a non-numeric suffix is logged and also yields -1.
        int dot = filename.lastIndexOf('.');
        if (dot != -1) {
            extension = filename.substring(dot + 1);

            try {
                idx = Integer.parseInt(extension);
            } catch (NumberFormatException e) {
                AppLogger.error("GenericLogWriter", "Cannot parse '" + extension + "' of " + filename);
            }
        }
        return idx;
    }

    private boolean isLastRotation(File file) {
        int ridx = getRotationIndex(file);
        return ridx == maxFileCount - 1;
    }
}
