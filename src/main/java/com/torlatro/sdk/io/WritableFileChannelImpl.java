/*
 * Adapts a FileChannel to WritableFileChannel and WritableByteChannel. getLength, seek and
 * transferTo pass any IOException on through rethrow, so callers get the original exception
 * without a throws clause. close, isOpen and write delegate directly and declare IOException.
 */
package com.torlatro.sdk.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public final class WritableFileChannelImpl implements WritableFileChannel, WritableByteChannel {

  public final FileChannel fileChannel;

  public WritableFileChannelImpl(FileChannel fileChannel) {

    this.fileChannel = fileChannel;
  }

  @Override
  public long getLength() {
    try {
      return fileChannel.size();
    } catch (Throwable e) {
      // Writing throw here lets the compiler treat the method as ending, even though rethrow
      // itself throws.
      throw rethrow(e);
    }
  }

  @Override
  public void seek(long position) {

    try {
      // A position past the end is allowed; a later write there grows the file.
      fileChannel.position(position);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Override
  public void transferTo(WritableFileChannel destChannel, long position, long count) {
    try {
      // The destination must also be a WritableByteChannel, or the cast fails and that error is
      // rethrown. FileChannel.transferTo leaves this channel's position unchanged.
      fileChannel.transferTo(position, count, (WritableByteChannel) destChannel);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Override
  public void close() throws IOException {
    fileChannel.close();
  }

  @Override
  public boolean isOpen() {
    return fileChannel.isOpen();
  }

  @Override
  public int write(ByteBuffer src) throws IOException {
    return fileChannel.write(src);
  }

  // Rethrows any throwable, including checked exceptions, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original throwable is thrown unchanged.
    throw (T) thrown;
  }
}
