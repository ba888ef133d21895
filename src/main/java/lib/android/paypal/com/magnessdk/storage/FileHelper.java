/*
 * Static helpers for shared preferences and file I/O. They log failures through Logger and return
 * false, "" or null instead of throwing. Preference helpers use the given name both as the
 * preferences file and as the key within it.
 */
package lib.android.paypal.com.magnessdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

import lib.android.paypal.com.magnessdk.SensorJson;
import lib.android.paypal.com.magnessdk.log.Logger;

public final class FileHelper {

    public static String getPreference(Context context, String fileName) {
        SharedPreferences settings = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // The key is the same as the preferences file name, and a missing key gives "".
        return settings.getString(fileName, "");
    }

    public static void putPreference(Context context, String fileName, String value) {
        SharedPreferences settings = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(fileName, value);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }

    public static boolean deleteFile(File file) {
        try {
            if (file.exists()) {
                Logger.log(FileHelper.class, 0,
                        "deleting CachedConfigDataFromDisk");
                // Returns false both when the file is missing and when delete throws.
                return file.delete();
            }
        } catch (Exception ex) {
            Logger.log(FileHelper.class, 3, ex);
        }
        return false;
    }

    public static boolean writeFile(File file, String value) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // The stream is not opened in append mode, so existing contents are replaced by the
            // UTF-8 bytes of value.
            outputStream.write(value.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            Logger.log(FileHelper.class, 3, e);
        } finally {
            SensorJson.closeQuietly(FileHelper.class, outputStream);
        }
        return false;
    }

    public static boolean anyFileExists(final String[] paths, final String fileName) {
        if (paths != null && fileName != null) {
            File file;
            // With an empty name each path is tested as a file itself; with paths {"/a","/b"} and
            // name "x" it tests /a/x, then /b/x, and stops at the first hit.
            boolean fileNamePresent = !fileName.isEmpty();
            for (String path : paths) {
                file = fileNamePresent ? new File(path, fileName) : new File(path);
                if (file.exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String readFile(final File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            // The buffer is sized from the file length cast to int, and readFully fills it in one
            // call.
            byte[] buffer = new byte[(int) raf.length()];
            raf.readFully(buffer);
            String res = new String(buffer, "UTF-8");
            return res;
        } catch (Exception ex) {
            Logger.log(FileHelper.class, 3, ex);
        } finally {
            SensorJson.closeQuietly(FileHelper.class, raf);
        }
        // Failure returns "", the same as for an empty file.
        return "";
    }

    public static String readLines(final File file) {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        String contentAsString;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line separators, so lines "ab" and "cd" become "abcd".
                text.append(line);
            }
        } catch (IOException e) {
            // marks a read failure in the returned content
            text.append(-403);
            Logger.log(FileHelper.class, 3, e);
        } finally {
            SensorJson.closeQuietly(FileHelper.class, br);
        }

        // An empty file gives null rather than "".
        if (!text.toString().isEmpty()){
            contentAsString = text.toString();
        }else{
            contentAsString = null;
        }
        return contentAsString;
    }
}
