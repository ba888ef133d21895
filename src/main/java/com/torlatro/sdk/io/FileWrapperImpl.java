/*
 * Wraps a java.io.File behind FileWrapper. Joined paths and directory entries come back as new
 * wrappers, and the absolute path is fixed when the wrapper is built.
 */
package com.torlatro.sdk.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FileWrapperImpl implements FileWrapper {

  public final File file;
  public final String path;

  public FileWrapperImpl(File file) {
    this.file = file;
    // Computed once; it will not follow later changes to the working directory.
    path = file.getAbsolutePath();
  }

  @Override
  public boolean getExists() {
    return file.exists();
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public void delete() {
    if (file.exists()) {
      // A failed delete is not reported.
      file.delete();
    }
  }

  @Override
  public File toFile() {
    return file;
  }

  @Override
  public long getLastModified() {
    // File.lastModified returns 0 when the file is missing or cannot be read.
    return file.lastModified();
  }

  @Override
  public FileWrapper concat(String relativeFilePath) {
    // For a file at "/data/cache" and "logs/a.txt", this wraps "/data/cache/logs/a.txt"; nothing
    // is created on disk.
    return new FileWrapperImpl(new File(file, relativeFilePath));
  }

  @Override
  public void makeDirs() {
    if (!file.exists()) {
      //noinspection ResultOfMethodCallIgnored
      file.mkdirs();
    }
  }

  @Override
  public List<FileWrapper> listFiles() {
    if (!file.exists()) {
      return CollectionsKt.emptyList();
    }

    File[] fileArray = file.listFiles();
    // File.listFiles returns null for a non-directory or on an I/O error, which becomes an empty
    // result here.
    if (fileArray == null) fileArray = new File[0];

    final ArrayList<FileWrapper> result = new ArrayList<>(fileArray.length);
    for (File elementFile : fileArray) {
      result.add(new FileWrapperImpl(elementFile));
    }

    return result;
  }
}
