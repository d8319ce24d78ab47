/*
 * Answers the getStats action with the free and total bytes of external storage when it is
 * mounted, and otherwise of the data directory, read through StatFs.
 */
package com.welvoro.plugin;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoragePlugin extends CordovaPlugin {
  final class FileSystemStats {
    final long freeBytes;
    final long totalBytes;

    FileSystemStats(final long freeBytes, final long totalBytes) {
      this.freeBytes = freeBytes;
      this.totalBytes = totalBytes;
    }
  }

  @Override
  public boolean execute(
      final String action, final JSONArray args, final CallbackContext callbackContext
  ) throws JSONException {

    if (action.equals("getStats")) {
      final File storageDirectory = getStorageDirectory();
      // StatFs reports on the file system that holds the directory; both sizes are in bytes and go
      // into the JSON as longs.
      final FileSystemStats stats = getStats(storageDirectory.getPath());
      JSONObject json = new JSONObject();
      json.put("freeBytes", stats.freeBytes);
      json.put("totalBytes", stats.totalBytes);
      callbackContext.success(json);
      return true;
    }

    // Any other action returns false.
    return false;
  }

  private FileSystemStats getStats(final String path) {
    final StatFs stat = new StatFs(path);
    return new FileSystemStats(stat.getFreeBytes(), stat.getTotalBytes());
  }

  private File getStorageDirectory() {
    final String storageState = Environment.getExternalStorageState();

    // Only the fully mounted state counts, so read-only or removed external storage falls back to
    // the internal data directory.
    if (storageState.equals(Environment.MEDIA_MOUNTED)) {
      return Environment.getExternalStorageDirectory();
    } else {
      return Environment.getDataDirectory();
    }
  }
}
