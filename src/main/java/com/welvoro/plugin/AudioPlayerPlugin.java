/*
 * Exposes the player to a Cordova page. execute maps action names to handlers that read JSON
 * arguments, call one AudioPlayer and answer through the callback. loadFile extracts an entry from
 * a zip through Zipper into AudioPlayerFileCache, keyed by archive path plus entry path, and then
 * loads the extracted file. Player events become JSON messages pushed through the callback last
 * registered by onEvent, which stays open for repeated results. A reset releases the player,
 * empties the cache and builds fresh objects.
 */
package com.welvoro.plugin;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerPlugin extends CordovaPlugin {
  private static final String TAG = "AudioPlayerPlugin";

  private AudioPlayer player;
  private Zipper zipper;
  private AudioPlayerFileCache cache;
  private CallbackContext eventHandlerContext = null;

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();

    // Currently we can use and update 
    // this simple player which plays 1 audio file at a time.
    // NOTE: One player can be expanded to support multiple 
    // audio playback
    player = new AudioPlayer();
    zipper = new Zipper();

    // This is a cache with:
    // - max 1 entry
    // - minimum size to be stored in cache is 1Mb.
    cache = new AudioPlayerFileCache(1, 1024 * 1024);

    // Pass all player events to the JS through the custom  event API.
    // See emitEvent(String, JSONObject)
    player.setOnErrorListener(description -> {
      try {
        final JSONObject errorInfo = new JSONObject();
        errorInfo.put("error", description);
        emitEvent("error", errorInfo);
      } catch (JSONException error) {
        Log.e(TAG, "Cannot serialize error event data", error);
      }
    });

    player.setOnStartListener(playId -> {
      try {
        final JSONObject playInfo = new JSONObject();
        playInfo.put("playId", playId);
        emitEvent("started", playInfo);
      } catch (JSONException error) {
        Log.e(TAG, "Cannot serialize start event data", error);
      }
    });

    player.setOnPauseListener(playId -> {
      try {
        final JSONObject playInfo = new JSONObject();
        playInfo.put("playId", playId);
        emitEvent("paused", playInfo);
      } catch (JSONException error) {
        Log.e(TAG, "Cannot serialize pause event data", error);
      }
    });

    player.setOnCompleteListener(playId -> {
      try {
        final JSONObject playInfo = new JSONObject();
        playInfo.put("playId", playId);
        emitEvent("ended", playInfo);
      } catch (JSONException error) {
        Log.e(TAG, "Cannot serialize complete event data", error);
      }
    });

    player.setOnPositionChangeListener((position, playId) -> {
      try {
        final JSONObject positionChangeInfo = new JSONObject();
        positionChangeInfo.put("position", position);
        positionChangeInfo.put("playId", playId);
        emitEvent("positionChanged", positionChangeInfo);
      } catch (JSONException error) {
        Log.e(TAG, "Cannot serialize positionChange event data", error);
      }
    });
  }

  @Override
  public void onReset() {
    super.onReset();

    player.release();
    cache.clear();

    // The player listeners are rebuilt here, but eventHandlerContext is left as it was, so events
    // keep going to the last registered callback.
    pluginInitialize();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Runs the reset path, so the player is released and cached files are deleted.
    onReset();
  }

  @Override
  public boolean execute(
      final String action, final JSONArray args, final CallbackContext callbackContext
  ) throws JSONException {
    // Unknown actions fall through to return false, which Cordova reports as an invalid action.
    switch (action) {
      case "play":
        play(args, callbackContext);
        return true;
      case "loadFile":
        loadFile(args, callbackContext);
        return true;
      case "pause":
        pause(args, callbackContext);
        return true;
      case "setVolume":
        setVolume(args, callbackContext);
        return true;
      case "setPlaybackRate":
        setPlaybackRate(args, callbackContext);
        return true;
      case "onEvent":
        onEvent(args, callbackContext);
        return true;
    }

    return false;
  }

  private void setVolume(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // getDouble throws JSONException for a missing or non-numeric first argument, and execute
    // passes it on to Cordova.
    final float volume = (float) args.getDouble(0);
    player.setVolume(volume);
    callbackContext.success();
  }

  private void setPlaybackRate(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final float audioRate = (float) args.getDouble(0);
    player.setPlaybackRate(audioRate);
    callbackContext.success();
  }

  private void loadFile(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    final String zipFilePath = args.getString(0);
    final String pathToFile = args.getString(1);

    final URI uri;
    try {
      // The archive path must be a URI, such as a file: URI, because Zipper opens it with new
      // File(URI).
      uri = new URI(zipFilePath);
    } catch (URISyntaxException error) {
      callbackContext.error("Cannot parse archive path URI: `" + zipFilePath + "`");
      return;
    }

    try {
      final String extension = getFileExtension(pathToFile);

      // The key joins both paths with "|", so the same entry from the same archive hits the cache
      // and skips extraction; the loader runs only on a miss.
      final AudioPlayerFileCache.CacheResult result = cache.cache(
          zipFilePath + "|" + pathToFile, extension, 
          () -> zipper.extract(uri, pathToFile).stream);

      try {
        player.loadFile(result.file.getAbsolutePath());
        callbackContext.success();
      } finally {
        // Runs whether loading succeeded or failed. It deletes the temp file only when the file
        // was under the cache threshold, and a cached file stays for later loads.
        result.removeWhenClosed();
      }
    } catch (IOException error) {
      callbackContext.error(error.getMessage());
    } catch (Zipper.ZipError error) {
      callbackContext.error(error.getMessage());
    }
  }

  private void play(final JSONArray args, final CallbackContext callbackContext) {
    // optDouble returns NaN when the first argument is absent or not a number, which plays from
    // the current position; any other value seeks first.
    final double time = args.optDouble(0);

    if (Double.isNaN(time)) {
      player.play();
    } else {
      player.play(time);
    }

    callbackContext.success();
  }

  private void pause(final JSONArray args, final CallbackContext callbackContext) {
    player.pause();
    callbackContext.success();
  }

  // An event has no data.
  private void emitEvent(final String event) throws JSONException {
    emitEvent(event, new JSONObject());
  }

  private void emitEvent(final String event, final JSONObject data) throws JSONException {
    // Events raised before the page registers through onEvent are dropped.
    if (eventHandlerContext == null) return;

    final JSONObject eventMessage = new JSONObject();
    eventMessage.put("name", event);
    eventMessage.put("data", data);

    final PluginResult message = new PluginResult(PluginResult.Status.OK, eventMessage);
    // Keeping the callback lets the same context receive every later event instead of being closed
    // by the first.
    message.setKeepCallback(true);

    eventHandlerContext.sendPluginResult(message);
  }

  private void onEvent(final JSONArray args, final CallbackContext callbackContext) {
    // No result is sent now, and the context is answered only by later events. A new registration
    // replaces the previous one.
    eventHandlerContext = callbackContext;
  }

  // Returns the file extension or an empty string iff there is no extension.
  private String getFileExtension(final String path) {
    // lastIndexOf takes the final dot, so "album.v2.mp3" gives "mp3" and "track" gives "".
    final int sep = path.lastIndexOf('.');

    if (sep == -1 || sep >= path.length()) {
      Log.w(TAG, "Path '" + path + "' does not have an extension. Using blank string");
      return "";
    }

    return path.substring(sep + 1);
  }
}
