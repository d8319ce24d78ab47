/*
 * Runs a listener repeatedly at a fixed period on one background thread; start restarts the
 * schedule and stop cancels it.
 */
package com.welvoro.plugin;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlayerTimer {
  private ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
  private ScheduledFuture<?> scheduledFuture = null;
  private final int timerInterval;

  public interface Listener {
    void onTick();
  }
  private final Listener listener;

  public AudioPlayerTimer(final int interval, final Listener tickListener) {
    timerInterval = interval;
    listener = tickListener;
  }

  public void start() {
    // Cancelling first means a second start replaces the schedule instead of adding another one.
    stop();
    // The first tick runs immediately, then one follows every timerInterval milliseconds.
    scheduledFuture = scheduledExecutor.scheduleAtFixedRate(
        listener::onTick, 0, timerInterval, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    if (scheduledFuture != null) {
      // Passing false lets a tick that is already running finish, while later ticks are not run.
      scheduledFuture.cancel(false);
      scheduledFuture = null;
    }
  }
}
