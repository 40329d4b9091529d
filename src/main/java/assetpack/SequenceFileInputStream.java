/*
 * Joins the bytes of the File objects from an enumeration into one stream, opening each file only
 * after the previous one is used up. advance closes the current stream and opens the next one, or
 * sets it to null when the enumeration is empty. Both read methods call advance at end of file and
 * return -1 once no stream is left.
 */
package assetpack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/** Reads the files of an enumeration one after another as a single stream. */
public final class SequenceFileInputStream extends InputStream {
  /**
   * This is a raw enumeration and each element is cast to File, so an element of any other type
   * makes advance throw ClassCastException.
   */
  private final Enumeration files;

  private InputStream currentStream;

  public SequenceFileInputStream(Enumeration files) throws IOException {
    this.files = files;
    // The first file is opened here, so a missing first file makes the constructor fail rather
    // than the first read.
    advance();
  }

  final void advance() throws IOException {
    if (currentStream != null) {
      currentStream.close();
    }

    if (files.hasMoreElements()) {
      File nextFile = (File) files.nextElement();
      currentStream = new FileInputStream(nextFile);
    } else {
      currentStream = null;
    }
  }

  @Override
  public void close() throws IOException {
    super.close();

    if (currentStream != null) {
      currentStream.close();
      currentStream = null;
    }
  }

  @Override
  public int read() throws IOException {
    while (true) {
      if (currentStream == null) {
        return -1;
      }

      int result = currentStream.read();
      if (result != -1) {
        return result;
      }
      advance();
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int length) {
    try {
      if (currentStream == null) {
        return -1;
      }

      if (buffer == null) {
        throw new NullPointerException();
      }

      if ((offset < 0)
          || (length < 0)
          || (length > (buffer.length - offset))) {
        throw new IndexOutOfBoundsException();
      }

      if (length == 0) {
        return 0;
      }

      // A read that returns 0 or -1 moves on to the next file, so empty files are skipped instead
      // of ending the stream.
      while (true) {
        int result = currentStream.read(buffer, offset, length);
        if (result > 0) {
          return result;
        }

        advance();

        if (currentStream == null) {
          return -1;
        }
      }
    } catch (Throwable thrown) {
      // An IOException from a file still reaches the caller unchanged, even though this override
      // declares no checked exceptions.
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
