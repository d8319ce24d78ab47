package com.welvoro.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part: Cordova's own ConfigXmlParser reads plugin.xml, and Cordova's PluginManager
 * builds the services from its features and execs the calls of the system property "calls", a JSON
 * array of [service, action, args] as a Cordova app hands them to cordova.exec. A bare number N
 * lets N ms of playback pass.
 *
 * Stand-ins, as this runs under Robolectric instead of an app:
 * - the app's WebView and its JS bridge (a renderer): a CordovaWebView proxy that records every
 *   PluginResult sent to it;
 * - the device: Robolectric's ShadowMediaPlayer, every source a clip of CLIP_MILLISECONDS, and
 *   ShadowStatFs with this machine's real free and total space for Environment's folders.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
  static final int CLIP_MILLISECONDS = 3000;
  private static final int TICK_MILLISECONDS = 20;

  /** A PluginResult as the WebView got it. */
  static final class Sent {
    final String callbackId;
    final PluginResult.Status status;
    final String message;
    final boolean keepCallback;

    Sent(final String id, final PluginResult result) {
      callbackId = id;
      status = PluginResult.Status.values()[result.getStatus()];
      message = result.getMessage();
      keepCallback = result.getKeepCallback();
    }

    @Override
    public String toString() {
      return callbackId + " " + status + " " + message + " keepCallback=" + keepCallback;
    }
  }

  final List<Sent> sent = new CopyOnWriteArrayList<>();
  PluginManager pluginManager;
  private int callbackCount = 0;

  @Before
  public void startHost() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLISECONDS, 0));
    final File disk = Environment.getExternalStorageDirectory();
    for (File folder : new File[] {Environment.getDataDirectory(), disk}) {
      ShadowStatFs.registerStats(folder, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
          (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
          (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    final ConfigXmlParser config = new ConfigXmlParser();
    final XmlPullParser xml = Xml.newPullParser();
    xml.setInput(new FileReader("plugin.xml"));
    config.parse(xml);

    final CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
        CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class},
        (proxy, method, args) -> {
          if (method.getName().equals("sendPluginResult")) {
            sent.add(new Sent((String) args[1], (PluginResult) args[0]));
          } else if (method.getName().equals("getPreferences")) {
            return new CordovaPreferences();
          }
          return null;
        });
    pluginManager = new PluginManager(webView, null, config.getPluginEntries());
    pluginManager.init();
  }

  /** cordova.exec as the JS bridge hands it on. Returns the first result sent for it, or null. */
  Sent exec(final String service, final String action, final JSONArray args) {
    final String callbackId = service + (++callbackCount);
    pluginManager.exec(service, action, callbackId, args.toString());
    shadowOf(getMainLooper()).idle();

    for (Sent result : sent) {
      if (result.callbackId.equals(callbackId)) return result;
    }
    return null;
  }

  /** Lets the milliseconds of playback pass on the main looper's clock and on the player's timer. */
  void pass(final long milliseconds) throws InterruptedException {
    for (long passed = 0; passed < milliseconds; passed += TICK_MILLISECONDS) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(TICK_MILLISECONDS));
      Thread.sleep(TICK_MILLISECONDS);
    }
  }

  /** The data of each event of that name sent so far, in order. */
  List<JSONObject> events(final String name) throws Exception {
    final List<JSONObject> found = new ArrayList<>();
    for (Sent result : sent) {
      if (result.keepCallback && result.message.startsWith("{")) {
        final JSONObject event = new JSONObject(result.message);
        if (event.getString("name").equals(name)) found.add(event.getJSONObject("data"));
      }
    }
    return found;
  }

  @Test
  public void runCalls() throws Exception {
    final JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
    int printed = 0;
    for (int i = 0; i < calls.length(); i++) {
      final JSONArray call = calls.optJSONArray(i);
      if (call == null) {
        pass(calls.getLong(i));
      } else {
        exec(call.getString(0), call.getString(1), call.getJSONArray(2));
      }
      for (; printed < sent.size(); printed++) {
        System.out.println(sent.get(printed));
      }
    }
  }
}
