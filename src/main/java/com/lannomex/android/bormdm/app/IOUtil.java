/*
 * File and stream helpers: reading a stream or a Retrofit response body into a String, deleting
 * files and directory trees, copying and appending to files, and zipping or unzipping. Most
 * failures are reported through AppLogger and turned into a false result or an early return.
 * appendLine and unzip instead pass IOException to the caller. Zipping reads each file fully
 * through readFileBytes before writing its entry, while unzipping streams each entry through
 * extractEntry after a canonical-path check.
 */
package com.lannomex.android.bormdm.app;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import retrofit.mime.TypedInput;

public class IOUtil {

    /**
     * Reads an InputStream as String
     */
    public String readStreamAsString(InputStream stream) {
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // stream; an empty stream yields "".
        java.util.Scanner s = new java.util.Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public void deleteFile(String fileName) {
        deleteFile(new File(fileName));
    }

    public void deleteFile(File file) {
        if (file != null) {
            if (!file.delete()) {
                AppLogger.error(TAG, "Cannot delete file: " + file.getAbsolutePath());
            }
        } else {
            AppLogger.error(TAG, "file is null");
        }
    }

    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            AppLogger.warn(TAG, "fileOrDirectory is null");
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        boolean deleted = fileOrDirectory.delete();

        if (!deleted)
            AppLogger.warn(TAG, "Cannot delete " + fileOrDirectory.getAbsolutePath());

    }

    /**
     * Zips the filter-matching files of directory into zipfile as flat entries named by file name
     * alone, and appends each processed file to the caller's fileList.
     */
    public void addFilesToZip(List<File> fileList, File directory, FilenameFilter filter, File zipfile, int maxFileNum) {
        if (!directory.isDirectory()) {
            AppLogger.error(TAG, directory.getName() + " is not a directory");
            return;
        }

        int MAX_FILE = maxFileNum;
        File[] files = directory.listFiles(filter);

        try {
            FileOutputStream fos = new FileOutputStream(zipfile);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos));

            try {
                // Compress the files
                for (File file : files) {
                    addEntryToZip(zipOut, file);
                    fileList.add(file);
                    // The limit is checked against the total size of the caller's list, so files
                    // already in it count toward maxFileNum. With maxFileNum 3, an empty list and
                    // five files, only the first three are zipped. Files that addEntryToZip skips
                    // because they no longer exist are still added to the list.
                    if (fileList.size() == MAX_FILE) {
                        break;
                    }
                }
            } catch (IOException e) {
                AppLogger.error(TAG, "IOException at addFilesToZip", e);
            } finally {
                // The zip stream is closed only when at least one file was processed, while fos is
                // closed in every case.
                if (!fileList.isEmpty()) {
                    try {
                        zipOut.close();
                    } catch (IOException ex) {
                        AppLogger.error(TAG, "addFilesToZip: ", ex);
                    }
                }
                fos.close();
            }
        } catch (IOException e) {
            AppLogger.error(TAG, "IOException at addFilesToZip", e);
        }
    }

    public void appendLine(File targetFile, String s) throws IOException {
        // The true argument opens the file in append mode, so existing content is kept and the
        // line plus a newline goes at the end.
        FileWriter fileWriter = new FileWriter(targetFile, true);
        try {
            fileWriter.append(s).append('\n');
            fileWriter.flush();
        } finally {
            fileWriter.close();
        }
    }

    public boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);

            byte[] buf = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read reports the end of the stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Closing here surfaces write errors as an IOException before true is returned. The
            // finally block then closes again, which has no effect on file streams that are
            // already closed.
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            AppLogger.error(TAG, "IOException at copyFile", e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public void unzip(File zipFile, File targetDirectory)  throws IOException {
        // mkdir creates only the last path level, so the parent of targetDirectory must already
        // exist.
        if(!targetDirectory.exists() && !targetDirectory.mkdir()) {
            AppLogger.error(TAG, "Cannot create dir=" + targetDirectory.getAbsolutePath());
            return;
        }

        // Each entry's resolved path must lie under this canonical directory. An entry named
        // "../x" resolves beside the target rather than inside it, fails the prefix check, and
        // aborts the whole extraction with an IOException.
        String targetCanonicalPath = targetDirectory.getCanonicalPath();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry ze;

        try {
            while((ze = zis.getNextEntry()) != null) {
                String path = targetDirectory.getAbsolutePath() + File.separator + ze.getName();

                String entryCanonicalPath = new File(path).getCanonicalPath();
                // The appended separator stops a sibling directory such as "target2" from matching
                // the prefix "target".
                if (!entryCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target dir: " + ze.getName());
                }

                if(!ze.isDirectory()) {
                    // A file entry needs its parent directory to exist already, which earlier
                    // directory entries in the archive provide.
                    extractEntry(zis, path);
                } else {
                    File unzipFile = new File(path);

                    if(!unzipFile.isDirectory() && !unzipFile.mkdir()) {
                        AppLogger.error(TAG, "Cannot create dir=" + unzipFile.getAbsolutePath());
                        // A directory that cannot be created ends extraction early without an
                        // exception, and the finally block still closes the stream.
                        return;
                    }
                }

                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }

    public String readResponseBody(TypedInput body) {
        // A missing body returns the literal text "null" rather than an empty string.
        if (body == null)
            return "null";

        StringBuilder sb = new StringBuilder();
        try {
            InputStream in = body.in();
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            for (String line; (line = r.readLine()) != null; ) {
                // Lines are joined without separators, so line breaks in the body are dropped;
                // after an IOException, the text read so far is returned.
                sb.append(line);
            }
        } catch (IOException e) {
            AppLogger.warn(TAG, "Cannot read response body");
        }
        return sb.toString();
    }

    private void extractEntry(ZipInputStream zis, String unzipFilePath) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(unzipFilePath));
        try {
            byte[] buffer = new byte[4096];
            int count;

            // read returns -1 at the end of the current entry rather than the whole archive, so
            // this loop copies exactly one entry.
            while((count = zis.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void addEntryToZip(ZipOutputStream zipOut, File fileToZip) throws IOException {
        // A file that disappeared after the directory was listed is skipped without creating an
        // entry.
        if (!fileToZip.exists()) {
            return;
        }

        byte[] bytes = readFileBytes(fileToZip);
        ZipEntry e = new ZipEntry(fileToZip.getName());
        zipOut.putNextEntry(e);
        zipOut.write(bytes);
        zipOut.closeEntry();
    }

    private byte[] readFileBytes(File file) throws IOException {
        // Files over 100,000,000 bytes are refused, so the int cast and the whole-file buffer stay
        // within bounds.
        if (file.length() > 100000000L) {
            throw new IOException();
        }

        byte[] fileBytes = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            if (in.read(fileBytes) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                AppLogger.debug(TAG, "IOException when closing the file in readFileAsByteArr");
            }
        }

        return fileBytes;
    }

    /**
     * Accepts null and logs close failures at debug level instead of throwing.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            AppLogger.debug(TAG, "IOException when closing stream");
        }
    }

    private static final String TAG = "IOUtil";

}
