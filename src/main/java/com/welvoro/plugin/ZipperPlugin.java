/*
 * Lets a Cordova page read one entry from a zip archive, returned either as binary data or as
 * UTF-8 text. Both actions parse the archive path as a URI and read the entry fully through
 * Zipper. URI, I/O and archive errors are sent as error messages on the callback.
 */
package com.welvoro.plugin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ZipperPlugin extends CordovaPlugin {
  private Zipper zipper;

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
    zipper = new Zipper();
  }

  @Override
  public boolean execute(
      final String action, final JSONArray args, final CallbackContext callbackContext
  ) throws JSONException {
    // Both actions take the archive URI and the entry path as their first two arguments; a missing
    // one makes getString throw JSONException out of execute.
    if (action.equals("extract")) {
      extract(callbackContext, args.getString(0), args.getString(1));
      return true;
    } else if (action.equals("extractAsString")) {
      extractAsString(callbackContext, args.getString(0), args.getString(1));
      return true;
    }

    return false;
  }

  private void extract(
      final CallbackContext callbackContext, final String zipFilePath, final String pathToFile
  ) {
    final URI uri;
    try {
      uri = new URI(zipFilePath);
    } catch (URISyntaxException error) {
      callbackContext.error("Cannot parse archive path URI: `" + zipFilePath + "`");
      return;
    }

    try {
      final byte[] data = zipper.extractByteArray(uri, pathToFile);
      // A byte array result reaches JavaScript as an ArrayBuffer.
      callbackContext.success(data);
    } catch (IOException error) {
      callbackContext.error(error.getMessage());
    } catch (Zipper.ZipError error) {
      callbackContext.error(error.getMessage());
    }
  }

  private void extractAsString(
      final CallbackContext callbackContext, final String zipFilePath, final String pathToFile
  ) {
    final URI uri;
    try {
      uri = new URI(zipFilePath);
    } catch (URISyntaxException error) {
      callbackContext.error("Cannot parse archive path URI: `" + zipFilePath + "`");
      return;
    }

    try {
      final byte[] data = zipper.extractByteArray(uri, pathToFile);
      // The bytes are decoded as UTF-8, and malformed sequences become replacement characters
      // rather than errors.
      callbackContext.success(new String(data, "UTF-8"));
    } catch (IOException error) {
      callbackContext.error(error.getMessage());
    } catch (Zipper.ZipError error) {
      callbackContext.error(error.getMessage());
    }
  }
}
