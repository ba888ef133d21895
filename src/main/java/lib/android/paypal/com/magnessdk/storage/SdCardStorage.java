package lib.android.paypal.com.magnessdk.storage;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.android.paypal.com.magnessdk.SensorJson;

public class SdCardStorage {

    public static final int BUFFER_SIZE = 1024;

    public File directory;

    /** True, iff the storage medium (the SD card) is currently mounted and readable */
    public boolean canRead = false;

    /** True, iff this application can write to the storage medium directory */
    public boolean canWrite = false;

    /**
     * updateState runs once here, so canRead and canWrite show the state at construction;
     * writeFile and readFile never refresh them.
     */
    public SdCardStorage() {
        updateState();
        directory = Environment.getExternalStorageDirectory();
    }

    public final void updateState() {
        String state = Environment.getExternalStorageState();
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                // SD card read / write
                canWrite = canRead = true;
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                // SD card read only
                canRead = true;
                canWrite = false;
                break;
            default:
                // SD card unavailable
                canWrite = canRead = false;
                break;
        }
    }

    public void writeFile(String fileName, byte[] fileContents) throws IOException {
        // With the medium not mounted read/write at the last updateState, the write is skipped
        // silently with no exception.
        if (!canRead || !canWrite) {
            return;
        }

        FileOutputStream fOut = null;
        try {
            // mkdirs returns false when the directory already exists, so isDirectory is also
            // checked; the write is dropped without error only if neither holds.
            if (!directory.mkdirs() && !directory.isDirectory()) {
                return;
            }
            File file = new File(directory, fileName);
            // A file with the same name is overwritten, not appended to.
            fOut = new FileOutputStream(file);
            fOut.write(fileContents);
        } finally {
            SensorJson.closeQuietly(SdCardStorage.class, fOut);
        }
    }

    /**
     * Removes the named file from the storage directory.
     * @param theFileName - the name of the file to delete.
     * @return A {@code boolean} indicating if the file deletion was successful.
     */
    public boolean deleteFile(String theFileName) {
        File file = new File(directory, theFileName);

        return file.delete();
    }

    public String readFile(String filename) throws IOException {
        byte[] fileBuffer = new byte[BUFFER_SIZE];
        String fileString = null;
        FileInputStream fIn = null;
        // When this check fails, null is returned rather than an exception being thrown, so
        // callers must handle null.
        if (canRead) {
            try {
                File file = new File(directory, filename);
                fIn = new FileInputStream(file);

                // Create a ByteArrayOutputStream to buffer the file data into
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads in BUFFER_SIZE chunks: a 2500-byte file takes reads of 1024, 1024 and 452
                // bytes before -1 ends the loop.
                int bytesRead = fIn.read(fileBuffer, 0, BUFFER_SIZE);
                while (bytesRead != -1) {
                    baos.write(fileBuffer, 0, bytesRead);
                    bytesRead = fIn.read(fileBuffer, 0, BUFFER_SIZE);
                }

                // Convert the data read into a byte array, and then we turn that
                // byte array into a normal java.lang.String object.
                byte[] fileByteArray = baos.toByteArray();
                fileString = new String(fileByteArray, "UTF-8");
            } finally {
                SensorJson.closeQuietly(SdCardStorage.class, fIn);
            }
        }
        return fileString;
    }

    /**
     * The directory is not created here; writeFile creates it on the next write.
     */
    public void setDirectory(String directoryPath) {
        directory = new File(directoryPath);
    }
}
