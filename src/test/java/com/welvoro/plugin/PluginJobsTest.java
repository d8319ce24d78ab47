/*
 * Drives the AudioPlayer, Storage and Zipper services through PluginExample's host. Each test
 * builds zip archives in a temporary folder, execs actions with JSON arguments, and checks either
 * the first PluginResult or the keepCallback events collected in host.sent. setUp must call
 * startHost before any exec. It also registers a create listener, so player always refers to the
 * shadow of the most recently built MediaPlayer. Timed checks advance playback with host.pass or
 * poll with awaitEvents, because events also come from the player's timer thread.
 */
package com.welvoro.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/** Each job of the three services, exec'd through the host part of PluginExample. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginJobsTest.ShadowRateMediaPlayer.class)
public class PluginJobsTest {
  /** Keeps the speed last set, which Robolectric's ShadowMediaPlayer drops. */
  @Implements(MediaPlayer.class)
  public static class ShadowRateMediaPlayer extends ShadowMediaPlayer {
    /**
     * Starts at 1f so a test can tell whether setPlaybackParams has been called at all;
     * setPlaybackRateAppliesAtNextPlay relies on it staying 1 until play.
     */
    float speed = 1f;

    @Implementation
    protected void setPlaybackParams(final PlaybackParams params) {
      speed = params.getSpeed();
    }

    /** A device refuses stop() before anything is loaded; the shadow lets it pass. */
    @Implementation
    protected void _stop() {
      // In any state other than IDLE this falls through to the shadow's usual transition.
      if (getState() == State.IDLE) throw new IllegalStateException("stop() in state IDLE");
      super._stop();
    }
  }

  /**
   * 1 MiB of zero bytes: loadFileCachesOnlyLargeFiles expects a cache file to remain for an entry
   * this size, while the 3-byte entry from load() leaves none.
   */
  private static final int LARGE = 1024 * 1024;

  @Rule public final TemporaryFolder folder = new TemporaryFolder();
  /**
   * A fresh host per test, started by hand in setUp rather than by its own runner, so its sent
   * list and callback counter begin empty each time.
   */
  private final PluginExample host = new PluginExample();
  private ShadowRateMediaPlayer player;

  @Before
  public void setUp() throws Exception {
    host.startHost();
    // The listener runs for each new MediaPlayer, so after onReset or onDestroy the field follows
    // the replacement; tests that check a release keep the old shadow in a local first.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = (ShadowRateMediaPlayer) shadow);
  }

  /**
   * Writes the same bytes under every entry name given, so archive(data, "b.mp3", "c.mp3") yields
   * two equal entries in one file.
   */
  private String archive(final byte[] data, final String... entries) throws Exception {
    final File file = folder.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (String entry : entries) {
        out.putNextEntry(new ZipEntry(entry));
        out.write(data);
      }
    }
    return file.toURI().toString();
  }

  private PluginExample.Sent exec(final String service, final String action, final Object... args) {
    // The varargs become a JSON array, so doubles and strings arrive as JSON values; no arguments
    // gives [], which is how the Zipper test triggers JSON_EXCEPTION.
    return host.exec(service, action, new JSONArray(Arrays.asList(args)));
  }

  private static Set<File> cachedFiles() {
    final File[] files = new File(System.getProperty("java.io.tmpdir"))
        .listFiles((dir, name) -> name.startsWith("audioFileCache"));
    // Tests compare these sets before and after a call, so files another run left in the temp
    // folder do not affect the result.
    return new HashSet<>(Arrays.asList(files));
  }

  /** Polls, bounded, until the player's timer thread has sent that many events of that name. */
  private List<JSONObject> awaitEvents(final String name, final int count) throws Exception {
    // At most 200 polls of 10 ms, about two seconds; afterwards the current list is returned
    // anyway, so a short list fails at the caller's get instead of hanging.
    for (int i = 0; i < 200 && host.events(name).size() < count; i++) {
      Thread.sleep(10);
    }
    return host.events(name);
  }

  /** Whether this process holds a handle on the archive, as Linux lists them in /proc/self/fd. */
  private static boolean isOpen(final String uri) throws Exception {
    // Both sides are made canonical so that the link targets under /proc/self/fd compare equal to
    // the archive path.
    final File archive = new File(new URI(uri)).getCanonicalFile();
    for (File handle : new File("/proc/self/fd").listFiles()) {
      if (handle.getCanonicalFile().equals(archive)) return true;
    }
    return false;
  }

  private static void assertOk(final PluginExample.Sent result) {
    assertEquals(Status.OK, result.status);
  }

  private static void assertError(final String message, final PluginExample.Sent result) {
    assertEquals(Status.ERROR, result.status);
    // The error text is sent as a JSON string, so the expected message is quoted and escaped the
    // same way.
    assertEquals(JSONObject.quote(message), result.message);
  }

  // Zipper

  @Test
  public void extractGivesTheEntryBytes() throws Exception {
    final byte[] data = {0, 1, 2, (byte) 0xff};
    final String uri = archive(data, "d/a.bin");
    final PluginExample.Sent result = exec("Zipper", "extract", uri, "d/a.bin");
    assertOk(result);
    // The entry comes back Base64-encoded; the 0xff byte checks that values above 127 survive the
    // round trip.
    assertArrayEquals(data, Base64.decode(result.message, Base64.DEFAULT));
    assertFalse("the archive is closed", isOpen(uri));
  }

  @Test
  public void extractAsStringDecodesUtf8() throws Exception {
    // ü and ß take two bytes each in UTF-8, so decoding with another charset would yield a
    // different string.
    final String text = "grüße\n";
    final PluginExample.Sent result = exec("Zipper", "extractAsString",
        archive(text.getBytes(StandardCharsets.UTF_8), "t.txt"), "t.txt");
    assertOk(result);
    assertEquals(JSONObject.quote(text), result.message);
  }

  @Test
  public void zipperErrors() throws Exception {
    final String uri = archive(new byte[] {1}, "t.txt");
    final File missing = new File(folder.getRoot(), "missing.zip");
    for (String action : new String[] {"extract", "extractAsString"}) {
      assertError("Cannot parse archive path URI: `file:///a b.zip`", exec("Zipper", action, "file:///a b.zip", "t.txt"));
      assertError("Cannot open the zip file at `" + missing.getAbsolutePath() + "`",
          exec("Zipper", action, missing.toURI().toString(), "t.txt"));
      assertError("The file `u.txt` does not exist in the zip file", exec("Zipper", action, uri, "u.txt"));
      assertFalse("the archive is closed", isOpen(uri));
      // Only one argument is given, so reading the entry name throws JSONException, which
      // PluginManager reports as JSON_EXCEPTION.
      assertEquals(Status.JSON_EXCEPTION, exec("Zipper", action, uri).status);
    }
  }

  // Storage

  private JSONObject statsWhen(final String state) throws Exception {
    // The two folders get different block counts so the result shows which one was read: external
    // gives 40 free and 100 total, data gives 90 and 200.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 40, 30);
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 200, 90, 80);
    ShadowEnvironment.setExternalStorageState(state);
    final PluginExample.Sent result = exec("Storage", "getStats");
    assertOk(result);
    return new JSONObject(result.message);
  }

  @Test
  public void getStatsOfMountedExternalStorage() throws Exception {
    final JSONObject stats = statsWhen(Environment.MEDIA_MOUNTED);
    assertEquals(40L * ShadowStatFs.BLOCK_SIZE, stats.getLong("freeBytes"));
    assertEquals(100L * ShadowStatFs.BLOCK_SIZE, stats.getLong("totalBytes"));
  }

  @Test
  public void getStatsOfDataDirectoryUnlessExactlyMounted() throws Exception {
    // A read-only mount is not taken as mounted, so the data directory's 90 and 200 blocks are
    // reported.
    final JSONObject stats = statsWhen(Environment.MEDIA_MOUNTED_READ_ONLY);
    assertEquals(90L * ShadowStatFs.BLOCK_SIZE, stats.getLong("freeBytes"));
    assertEquals(200L * ShadowStatFs.BLOCK_SIZE, stats.getLong("totalBytes"));
  }

  // AudioPlayer

  private String load() throws Exception {
    final String uri = archive(new byte[] {1, 2, 3}, "a.mp3");
    assertOk(exec("AudioPlayer", "loadFile", uri, "a.mp3"));
    return uri;
  }

  @Test
  public void onEventKeepsTheNewestCallback() throws Exception {
    // onEvent sends nothing at once, so exec returns null while the callback stays open.
    assertNull(exec("AudioPlayer", "onEvent"));
    load();
    exec("AudioPlayer", "play");
    exec("AudioPlayer", "pause");
    assertNull(exec("AudioPlayer", "onEvent"));
    exec("AudioPlayer", "play");

    final List<PluginExample.Sent> started = host.sent.stream()
        .filter(sent -> sent.keepCallback && sent.message.contains("started")).toList();
    // Callback ids count every exec: the first onEvent is AudioPlayer1 and the second
    // AudioPlayer5, so the second started event arriving on AudioPlayer5 shows the newer callback
    // replaced the older one.
    assertEquals(2, started.size());
    assertEquals("AudioPlayer1", started.get(0).callbackId);
    assertEquals("{\"name\":\"started\",\"data\":{\"playId\":0}}", started.get(0).message);
    assertEquals("AudioPlayer5", started.get(1).callbackId);
  }

  @Test
  public void loadFileCachesOnlyLargeFiles() throws Exception {
    final Set<File> before = cachedFiles();
    assertFalse("the archive is closed", isOpen(load()));
    assertEquals("a small file is deleted once loaded", before, cachedFiles());

    final String uri = archive(new byte[LARGE], "b.mp3", "c.mp3");
    assertOk(exec("AudioPlayer", "loadFile", uri, "b.mp3"));
    final Set<File> first = cachedFiles();
    first.removeAll(before);
    assertEquals(1, first.size());
    assertTrue(first.iterator().next().getName().endsWith(".mp3"));

    assertOk(exec("AudioPlayer", "loadFile", uri, "c.mp3"));
    // Loading a second large entry removes the first cache file, so at most one new cache file
    // exists at a time.
    assertFalse("another large file evicts the first", first.iterator().next().exists());
    final Set<File> second = cachedFiles();
    second.removeAll(before);
    assertEquals(1, second.size());

    // With the archive gone, this load can succeed only by reusing the cache file kept for the
    // same archive and entry.
    new File(new URI(uri)).delete();
    assertOk(exec("AudioPlayer", "loadFile", uri, "c.mp3"));
    assertTrue("the same archive|entry reuses the file", second.iterator().next().exists());
  }

  @Test
  public void loadFileErrors() throws Exception {
    assertError("Cannot parse archive path URI: `file:///a b.zip`", exec("AudioPlayer", "loadFile", "file:///a b.zip", "a.mp3"));
    assertError("The file `b.mp3` does not exist in the zip file",
        exec("AudioPlayer", "loadFile", archive(new byte[] {1}, "a.mp3"), "b.mp3"));
  }

  @Test
  public void playReportsStartPositionsAndEnd() throws Exception {
    exec("AudioPlayer", "onEvent");
    load();
    // 2.9009 s becomes 2900 ms, so the part below a millisecond is dropped, and positionChanged
    // then reports 2.9.
    assertOk(exec("AudioPlayer", "play", 2.9009));
    assertEquals(0, host.events("started").get(0).getInt("playId"));
    assertEquals(2900, player.getCurrentPositionRaw());
    // A tick may have read the position before the seek completed on the main looper.
    final int seen = host.events("positionChanged").size();
    // Waiting for two more events and reading the second ensures it was produced after the seek.
    assertEquals(2.9, awaitEvents("positionChanged", seen + 2).get(seen + 1).getDouble("position"), 0);

    // From 2900 ms the 3000 ms clip has 100 ms left, so 200 ms is enough to reach the end.
    host.pass(200);
    assertEquals(1, host.events("ended").get(0).getInt("playId"));
  }

  @Test
  public void pauseOnlyWhilePlaying() throws Exception {
    exec("AudioPlayer", "onEvent");
    load();
    // Pausing before any play still answers OK but sends no paused event.
    assertOk(exec("AudioPlayer", "pause"));
    assertTrue(host.events("paused").isEmpty());

    exec("AudioPlayer", "play");
    host.pass(100);
    assertOk(exec("AudioPlayer", "pause"));
    assertEquals(1, host.events("paused").get(0).getInt("playId"));
    exec("AudioPlayer", "play");
    assertEquals(1, host.events("started").get(1).getInt("playId"));
    // Play resumes from the 100 ms reached before the pause instead of from zero.
    assertEquals(100, player.getCurrentPositionRaw());
  }

  @Test
  public void setVolumeBeforeLoadingIsAppliedAfter() throws Exception {
    assertOk(exec("AudioPlayer", "setVolume", 0.25));
    load();
    // The volume set before loading was held and applied to the newly loaded player.
    assertEquals(0.25f, player.getLeftVolume(), 0);
    assertOk(exec("AudioPlayer", "setVolume", 0.5));
    assertEquals(0.5f, player.getRightVolume(), 0);
  }

  @Test
  public void setPlaybackRateAppliesAtNextPlay() throws Exception {
    load();
    assertOk(exec("AudioPlayer", "setPlaybackRate", 1.5));
    assertEquals(1f, player.speed, 0);
    exec("AudioPlayer", "play");
    assertEquals(1.5f, player.speed, 0);
  }

  @Test
  public void playerErrorsAreDescribedThenEnd() throws Exception {
    // The last extra, 0, matches none of the listed codes and is expected to be described as
    // "Unknown error".
    final int[] extras = {MediaPlayer.MEDIA_ERROR_TIMED_OUT, MediaPlayer.MEDIA_ERROR_MALFORMED,
        MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0};
    final String[] texts = {"Operation timed out", "Malformed file data", "File or network error",
        "Unsupported audio format", "Unknown error"};
    exec("AudioPlayer", "onEvent");
    for (int i = 0; i < extras.length; i++) {
      final int extra = extras[i];
      // A new provider each round, so the next load gets a source that fails 20 ms in; passing 40
      // ms covers that point.
      ShadowMediaPlayer.setMediaInfoProvider(source -> {
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(PluginExample.CLIP_MILLISECONDS, 0);
        info.scheduleErrorAtOffset(20, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
        return info;
      });
      load();
      exec("AudioPlayer", "play");
      host.pass(40);
      assertEquals(texts[i], host.events("error").get(i).getString("error"));
      // Each error also ends playback, so after round i there are i + 1 ended events.
      assertEquals(i + 1, host.events("ended").size());
    }
  }

  @Test
  public void resetAndDestroyReleaseThePlayerAndDeleteCachedFiles() throws Exception {
    exec("AudioPlayer", "onEvent");
    // The player that exists before any load; onReset must release it too.
    final ShadowRateMediaPlayer idle = player;
    host.pluginManager.onReset();
    assertEquals("released before any load", ShadowMediaPlayer.State.END, idle.getState());
    final Set<File> before = cachedFiles();
    final String uri = archive(new byte[LARGE], "b.mp3");
    // Both host events must release the player and remove the large cache file.
    for (Runnable hostEvent : new Runnable[] {host.pluginManager::onReset, host.pluginManager::onDestroy}) {
      assertOk(exec("AudioPlayer", "loadFile", uri, "b.mp3"));
      exec("AudioPlayer", "play");
      exec("AudioPlayer", "pause");
      final ShadowRateMediaPlayer released = player;
      hostEvent.run();
      assertEquals(ShadowMediaPlayer.State.END, released.getState());
      assertEquals(before, cachedFiles());
    }
    load();
    exec("AudioPlayer", "play");
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    // After a reset and a destroy, a load and play still start a player, and the third started
    // event carries playId 0.
    assertEquals(0, host.events("started").get(2).getInt("playId"));
  }

  @Test
  public void unknownActionIsInvalid() {
    for (String service : new String[] {"AudioPlayer", "Storage", "Zipper"}) {
      // Each of the three services answers an unknown action with INVALID_ACTION.
      assertEquals(Status.INVALID_ACTION, exec(service, "unknown").status);
    }
  }
}
