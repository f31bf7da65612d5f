package com.wellerix.enterprise.debug;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches for pauses of the whole JVM, such as long garbage collections, by sleeping a short fixed
 * time in a loop and noticing when the sleep took much longer. Each slow pause is logged as a
 * warning and kept, with the garbage collections that ran during it, for GcPauseInfoServlet.
 */
public class JvmPauseMonitor {
  private static final Logger LOG = LoggerFactory.getLogger(JvmPauseMonitor.class);

  private static final long SLEEP_INTERVAL_MS = 500;
  /**
   * A sleep that takes this much longer than asked is recorded as a slow pause.
   */
  private static final long WARN_THRESHOLD_MS = 1000;
  private static final int MAX_SLOW_GCS = 100;

  /**
   * One slow pause.
   */
  public static class GcPauseInfo {
    /** When the pause was seen. */
    public final Instant when;
    /** How many milliseconds longer than asked the sleep took. */
    public final long extraSleepTime;
    /** The garbage collections that ran during the pause. */
    public final String message;

    GcPauseInfo(Instant when, long extraSleepTime, String message) {
      this.when = when;
      this.extraSleepTime = extraSleepTime;
      this.message = message;
    }
  }

  /**
   * The most recent slow pauses, oldest first; guarded by itself.
   */
  private final EvictingQueue<GcPauseInfo> slowGcs = EvictingQueue.create(MAX_SLOW_GCS);
  private volatile Thread monitorThread;

  /**
   * Starts watching in a daemon thread.
   */
  public void start() {
    monitorThread = new Thread(new Runnable() {
      @Override
      public void run() {
        monitor();
      }
    }, "JvmPauseMonitor");
    monitorThread.setDaemon(true);
    monitorThread.start();
  }

  /**
   * Stops watching and waits for the thread to end.
   */
  public void stop() {
    Thread thread = monitorThread;
    monitorThread = null;
    thread.interrupt();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns a copy of the recorded slow pauses.
   */
  public Collection<GcPauseInfo> getSlowGcsInfo() {
    synchronized (slowGcs) {
      return Lists.newArrayList(slowGcs);
    }
  }

  private void monitor() {
    Map<String, long[]> gcsBefore = getGcCountsAndTimes();
    while (monitorThread == Thread.currentThread()) {
      long start = System.nanoTime();
      try {
        Thread.sleep(SLEEP_INTERVAL_MS);
      } catch (InterruptedException e) {
        return;
      }
      long extraSleepTime =
          TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) - SLEEP_INTERVAL_MS;
      Map<String, long[]> gcsAfter = getGcCountsAndTimes();
      if (extraSleepTime > WARN_THRESHOLD_MS) {
        String message = "JVM paused for about " + extraSleepTime + " ms; "
            + describeGcs(gcsBefore, gcsAfter);
        LOG.warn(message);
        synchronized (slowGcs) {
          slowGcs.add(new GcPauseInfo(new Instant(), extraSleepTime, message));
        }
      }
      gcsBefore = gcsAfter;
    }
  }

  /**
   * Returns each garbage collector's name with its collection count and time in milliseconds.
   */
  private static Map<String, long[]> getGcCountsAndTimes() {
    Map<String, long[]> gcs = Maps.newLinkedHashMap();
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      gcs.put(gc.getName(), new long[] {gc.getCollectionCount(), gc.getCollectionTime()});
    }
    return gcs;
  }

  private static String describeGcs(Map<String, long[]> before, Map<String, long[]> after) {
    StringBuilder grown = new StringBuilder();
    for (Map.Entry<String, long[]> gc : after.entrySet()) {
      // The JVM's collectors are the same for its whole life, so each is in both maps.
      long[] old = before.get(gc.getKey());
      long count = gc.getValue()[0] - old[0];
      long time = gc.getValue()[1] - old[1];
      if (count > 0 || time > 0) {
        grown.append(grown.length() == 0 ? "" : ", ").append(gc.getKey())
            .append(": ").append(count).append(" collections in ").append(time).append(" ms");
      }
    }
    return grown.length() == 0 ? "no garbage collections ran" : "garbage collections " + grown;
  }
}
