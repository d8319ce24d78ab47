/*
 * Opens one entry of a zip archive named by a file URI, either as a stream that owns the archive
 * or read fully into a byte array. extract checks the file, opens the archive and finds the entry.
 * The returned stream closes the archive when it is closed, so the caller must close it.
 * extractByteArray builds on extract and closes the stream in a finally block.
 */
package com.welvoro.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Zipper {
  final class ExtractResult {
    final InputStream stream;
    final long size;

    ExtractResult(final InputStream entryStream, final long sizeInBytes) {
      stream = entryStream;
      size = sizeInBytes;
    }
  }

  class ZipError extends Exception {
    ZipError(final String message) {
      super(message);
    }
  }

  public ExtractResult extract(
      final URI zipFilePath, final String pathToFile
  ) throws IOException, ZipError {
    // new File(URI) requires an absolute, hierarchical file: URI and throws
    // IllegalArgumentException otherwise.
    final File file = new File(zipFilePath);

    if (!file.isFile() || !file.canRead()) {
      throw new ZipError("Cannot open the zip file at `" + file.getAbsolutePath() + "`");
    }

    final ZipFile reader = new ZipFile(file, ZipFile.OPEN_READ);
    final ZipEntry entry = reader.getEntry(pathToFile);
    if (entry == null) {
      // The archive is closed here because no stream will own it.
      reader.close();
      throw new ZipError("The file `" + pathToFile + "` does not exist in the zip file");
    }

    // Closing the stream closes the archive too.
    final InputStream stream = new BufferedInputStream(reader.getInputStream(entry)) {
      @Override
      public void close() throws IOException {
        super.close();
        reader.close();
      }
    };
    // size is the entry's uncompressed size as recorded in the archive.
    return new ExtractResult(stream, entry.getSize());
  }

  public byte[] extractByteArray(final URI zipFilePath, final String pathToFile)
      throws IOException, ZipError {
    final ExtractResult data = extract(zipFilePath, pathToFile);
    // The array length comes from the recorded size. The loop reads until the array is full or the
    // stream ends, because one read may return fewer bytes than asked.
    final byte[] result = new byte[(int)data.size];

    int totalBytesRead = 0;
    try {
      while (true) {
        final int bytesRead = data.stream.read(result, totalBytesRead, result.length - totalBytesRead);
        if (bytesRead <= 0) {
          break;
        }

        totalBytesRead += bytesRead;
      }
    } finally {
      data.stream.close();
    }

    return result;
  }
}
