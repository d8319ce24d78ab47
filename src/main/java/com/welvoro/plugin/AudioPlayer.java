/*
 * Wraps one MediaPlayer so a caller can load a file, then play, seek, pause and release it, with
 * each change reported through replaceable listeners. A timer ticks every 20 ms while started and
 * sends the current position in seconds. Completion and pause both stop the timer. playId is
 * bumped on completion and on pause, so events from one uninterrupted run share an id and the next
 * play reports the new one. Volume and rate are stored and applied later: volume once a file is
 * prepared, and rate on each play call.
 */
package com.welvoro.plugin;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer {
  /**
   * Tick period for position events, giving up to 50 position events a second while playing.
   */
  private static final int POSITION_CHANGE_INTERVAL_IN_MILLISECONDS = 20;
  private static final String TAG = "AudioPlayer";

  /**
   * Started and position events carry the current value, while pause and completion increment it
   * first and report the new value. For example, play reports 0, pause reports 1, and the next
   * play reports 1.
   */
  private int playId = 0;
  /**
   * Set by loadFile only after prepare returns; until then setVolume just stores the value.
   */
  private boolean playerReady = false;
  private float volume = 1f;
  private float playbackRate = 1f;

  public interface EventListener {
    void handle(final int playId);
  }
  /**
   * Listeners default to no-ops so every callback can be invoked without a null check.
   */
  private EventListener onComplete = playId -> { };
  private EventListener onStart = playId -> { };
  private EventListener onPause = playId -> { };

  public interface PositionEventListener {
    void onPositionChanged(final double position, final int playId);
  }
  private PositionEventListener onPositionChange = (position, playId) -> { };

  public interface ErrorEventListener {
    void onError(final String description);
  }
  private ErrorEventListener onError = description -> { };

  private final MediaPlayer player;
  private final AudioPlayerTimer timer;

  public AudioPlayer() {
    player = new MediaPlayer();
    // Runs on the timer's executor thread; the isPlaying check skips ticks that land after a
    // pause. getCurrentPosition is in milliseconds, so 1500 becomes 1.5 seconds.
    timer = new AudioPlayerTimer(POSITION_CHANGE_INTERVAL_IN_MILLISECONDS, () -> {
      if (player.isPlaying()) {
        onPositionChange.onPositionChanged(player.getCurrentPosition() / 1000.0, playId);
      }
    });

    player.setOnCompletionListener(mp -> {
      // Incremented before notifying, so the ended event carries an id one above that of the
      // started event for the same run.
      playId += 1;
      timer.stop();

      onComplete.handle(playId);
    });

    player.setOnErrorListener((mp, what, extra) -> {
      String description = "Unknown error";
      // The detailed codes are mapped only from API 17 up; below that, and for any other extra
      // code, the description stays generic.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
          description = "Operation timed out";
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
          description = "Malformed file data";
        } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
          description = "File or network error";
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
          description = "Unsupported audio format";
        }
      }

      onError.onError(description);

      // True when an error has been handled.
      // False when the onCompletion() callback also needs to be called.
      return false;
    });
  }

  public synchronized void release() {
    timer.stop();
    try {
      player.stop();
    } catch (IllegalStateException error) {
      // stop() is refused before a file is prepared or after an error. release() works in any state.
    }
    player.release();
  }

  public synchronized boolean isPlaying() {
    return player.isPlaying();
  }

  public void setOnCompleteListener(final EventListener onCompleteListener) {
    onComplete = onCompleteListener;
  }

  public void setOnStartListener(final EventListener onStartListener) {
    onStart = onStartListener;
  }

  public void setOnPauseListener(final EventListener onPauseListener) {
    onPause = onPauseListener;
  }

  public void setOnPositionChangeListener(final PositionEventListener onPositionChangeListener) {
    onPositionChange = onPositionChangeListener;
  }

  public void setOnErrorListener(final ErrorEventListener onErrorListener) {
    onError = onErrorListener;
  }

  public synchronized void setVolume(final float volume) {
    this.volume = volume;
    // Before a file is prepared the value only waits in the field, and loadFile reapplies it. The
    // same volume goes to both channels.
    if (playerReady) {
      player.setVolume(volume, volume);
    }
  }

  public synchronized void setPlaybackRate(final float playbackRate) {
    // Only stored; it takes effect on the next play call, not on audio already playing.
    this.playbackRate = playbackRate;
  }

  public synchronized void loadFile(final String fullPath) throws IOException {
    // reset returns the player to idle so that a new data source can be set after an earlier file
    // or an error. prepare blocks until the file is ready.
    player.reset();
    player.setDataSource(fullPath);
    player.prepare();
    playerReady = true;

    // this sets the stale volume property
    setVolume(volume);
  }

  public synchronized void play() throws IllegalStateException {
    // Set playback rate as play param for Android M and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PlaybackParams params = new PlaybackParams();
      params.setSpeed(playbackRate);
      player.setPlaybackParams(params);
    } else {
      Log.w(TAG, "Playback rate is not supported on Android < M");
    }

    // If no file is prepared, MediaPlayer's IllegalStateException propagates to the caller, and no
    // timer or start event follows.
    player.start();

    // timer.start cancels any earlier schedule first, so repeated play calls keep a single tick
    // task.
    timer.start();
    onStart.handle(playId);
  }

  public synchronized void play(final double seconds) throws IllegalStateException {
    // Seconds become truncated milliseconds: 2.5 gives 2500, and 0.0004 gives 0.
    player.seekTo((int) (1000.0 * seconds));
    play();
  }

  public synchronized void pause() throws IllegalStateException {
    // Pausing while not playing does nothing: there is no id bump and no pause event.
    if ( player.isPlaying() ) {
      playId += 1;
      timer.stop();
      player.pause();
      onPause.handle(playId);
    }
  }
}
