/*
 * Copies a loaded stream into a temp file and keeps files of at least a minimum size under a
 * string key, in insertion order, up to a count limit. cache looks up the key first. On a miss it
 * calls the loader and writes the file. It then either returns the file as uncached, or appends it
 * and evicts the oldest entry when the list grows past the limit. Callers get a CacheResult and
 * call removeWhenClosed when done, which deletes only uncached files.
 */
package com.welvoro.plugin;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayerFileCache {
  private static final String TAG = "AudioPlayerFileCache";

  public static class CacheResult {
    public final boolean cached;
    public final File file;

    CacheResult(final boolean isCached, final File theFile) {
      cached = isCached;
      file = theFile;
    }

    /**
     * Cached files stay because the list still refers to them, and eviction or clear deletes them
     * later; only a file below the size threshold is deleted here.
     */
    public void removeWhenClosed() {
      if (cached) return;

      if (!file.delete()) {
        Log.e(TAG, "Cannot remove file via removeWhenClosed");
      }
    }
  }

  public interface LoaderFunction {
    InputStream load() throws IOException, Zipper.ZipError;
  }

  private static class CacheEntry {
    public final String key;
    public final File file;

    CacheEntry(final String cacheKey, final File cacheFile) {
      key = cacheKey;
      file = cacheFile;
    }
  }

  private final int maxCacheEntries;
  private final int minFileSize;
  /**
   * Oldest first: new entries are appended and eviction removes index 0. Capacity is one above the
   * limit because an add can briefly exceed it.
   */
  private final List<CacheEntry> cache;

  public AudioPlayerFileCache(final int maxEntries, final int fileSizeToCache) {
    maxCacheEntries = maxEntries;
    minFileSize = fileSizeToCache;
    cache = new ArrayList<>(maxEntries + 1);
  }

  public synchronized CacheResult cache(
      final String key, final String ext, LoaderFunction loader) throws IOException, Zipper.ZipError {
    // Lookup is a linear scan using equals on the key; a hit returns without calling the loader.
    final int index = findIndex(key);

    if (index != -1) {
      return new CacheResult(true, cache.get(index).file);
    }

    final File file;
    // try-with-resources closes the loader's stream after copying, also when copying fails.
    try (InputStream stream = loader.load()) {
      file = createCacheFile(ext, new BufferedInputStream(stream));
    }

    // Don't keep small files in the cache.
    // Mark them as non-cached so they can be removed later.
    if (file.length() < minFileSize) {
      return new CacheResult(false, file);
    }

    saveToCache(key, file);

    // With a limit of 1, a second distinct key grows the list to 2, and then the first entry and
    // its file are removed.
    if (cache.size() > maxCacheEntries) {
      removeOldestEntry();
    }

    return new CacheResult(true, file);
  }

  public synchronized void clear() {
    for (int i = 0; i < cache.size(); i++) {
      if (!cache.get(i).file.delete()) {
        Log.e(TAG, "Cannot remove file connected to the oldest cache entry");
      }
    }

    cache.clear();
  }

  private int findIndex(final String key) {
    for (int i = 0; i < cache.size(); i++) {
      if (cache.get(i).key.equals(key)) {
        return i;
      }
    }

    return -1;
  }

  // ext, without the dot, e.g. "mp3"
  private File createCacheFile(final String ext, final InputStream input) throws IOException {
    File output = File.createTempFile("audioFileCache", "." + ext);
    try (FileOutputStream outputStream = new FileOutputStream(output, false)) {
      pipeStream(input, outputStream);
    } catch (IOException error) {
      // A partial copy is of no use, so it does not stay behind.
      output.delete();
      throw error;
    }

    return output;
  }

  private void saveToCache(final String key, final File file) {
    cache.add(new CacheEntry(key, file));
  }

  private void removeOldestEntry() {
    // Remove file
    if (!cache.remove(0).file.delete()) {
      Log.e(TAG, "Cannot remove file connected to the oldest cache entry");
    }
  }

  private void pipeStream(final InputStream input, final OutputStream output) throws IOException {
    final byte[] data = new byte[4096];
    int count;

    // read returns -1 at the end of the stream; each chunk of up to 4096 bytes is written with
    // only the bytes actually filled.
    while ((count = input.read(data)) != -1) {
      output.write(data, 0, count);
    }
  }
}
