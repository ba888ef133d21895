/*
 * Static helpers for zip archives and directories: packing the files of one directory into a zip
 * stream, extracting an archive into a directory with optional progress reporting, recursive
 * deletion, creating a temporary directory and summing a directory tree's file sizes. Each method
 * stands alone and shares no state; the stream and file handles they open are closed in finally
 * blocks.
 */
package se.talromex.isa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Zip {

    public interface ProgressListener {
        /**
         * Called after each extracted entry with the count so far and the total taken from the
         * archive's entry count.
         */
        void onProgress(int numFilesUnzipped, int totalFiles);
    }

    /**
     * Only the top level is packed and entries are named by bare file name. Closing the
     * ZipOutputStream at the end also closes the caller's stream.
     */
    public static void zipDirectory(OutputStream stream, File directory) throws IOException {
        final int BUFFER = 1024;
        byte[] data = new byte[BUFFER];
        ZipOutputStream out = new ZipOutputStream(stream);
        try {
        for (File f : directory.listFiles()) {
            FileInputStream is = new FileInputStream(f);
            try {
            ZipEntry e = new ZipEntry(f.getName());
            out.putNextEntry(e);
            int count;
            while ((count = is.read(data)) > 0) {
                out.write(data, 0, count);
            }
            out.closeEntry();
            } finally {
            is.close();
            }
        }
        } finally {
        out.close();
        }
    }

    public static void unzip(File sourceFile, File targetDirectory) throws IOException {
        unzip(sourceFile, targetDirectory, null);
    }

    /**
     * Each entry is written to the target directory path plus the entry name, overwriting any
     * existing file.
     */
    public static void unzip(File sourceFile, File targetDirectory, ProgressListener listener) throws IOException {
        byte[] data = new byte[1024];
        ZipFile zip = new ZipFile(sourceFile);
        try {
        int totalEntries = zip.size();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        int c = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String outPath = targetDirectory.getAbsolutePath() + "/" + entry.getName();
            // reject entries that would be written outside the target directory
            if (!new File(outPath).getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                // An entry such as ../a.txt resolves above the target, so extraction stops here;
                // entries already written stay on disk.
                throw new IOException("Zip entry outside target directory: " + entry.getName());
            }
            FileOutputStream os = new FileOutputStream(outPath);
            try {
            InputStream is = zip.getInputStream(entry);
            try {
            int count;
            // read returns -1 only at the end of the entry, so a zero-length read keeps looping.
            while ((count = is.read(data, 0, 1024)) > -1) {
                os.write(data, 0, count);
            }
            } finally {
            is.close();
            }
            } finally {
            os.close();
            }
            // Progress is reported only after both streams for the entry are closed.
            c++;
            if(listener != null) {
                listener.onProgress(c, totalEntries);
            }
        }
        } finally {
        zip.close();
        }
    }

    /**
     * Children are removed first because File.delete removes only empty directories; the result
     * reflects deleting path itself and is false when it did not exist.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    public static File createTempDirectory(String prefix, String suffix) throws IOException {
        // createTempFile reserves a unique name, which is then reused for a directory by deleting
        // the file and creating a directory in its place.
        File tmpDirectory = File.createTempFile(prefix, suffix);
        tmpDirectory.delete();
        tmpDirectory.mkdir();
        return tmpDirectory;
    }

    /**
     * Recursively sums file lengths, returning 0 for an empty directory or one that cannot be
     * listed.
     */
    public static long directorySize(File dir) {
        long length = 0;
        File[] files = dir.listFiles();
        if (files == null || files.length== 0)
            return 0;
        else
            for (int i = 0; i < files.length; i++) {
                length += (files[i].isDirectory() ? directorySize(files[i]) : files[i].length());
            }
        return length;
    }
}
