/*
 * These tests start the example server once on a free port and drive each debug servlet over real
 * HTTP, checking status codes and page text. Every request goes through fetch, which leaves the
 * status in the shared lastStatus, so a test reads it right after the call it checks. Tests that
 * add threads, log levels or MBeans undo them in finally blocks, so the JVM is left as it was for
 * the tests that follow. JSON answers pass through json before their text is matched, so a body
 * that does not parse fails the test.
 */
package com.wellerix.enterprise.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Speaks HTTP to the example server, started on a free port.
 */
public class DebugServletsTest {
  private static Server server;
  private static String base;
  /**
   * Each fetch overwrites this, so it only holds the status of the latest request.
   */
  private static int lastStatus;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets Jetty choose a free port, and the real port is then read back from the first
    // connector.
    server = DebugServerExample.start(0);
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /**
   * GETs the path, or POSTs the form when one is given; the status is left in lastStatus.
   */
  private static String fetch(String path, String form) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    if (form != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    lastStatus = connection.getResponseCode();
    // For a status of 400 or more the body comes from getErrorStream, which can be null when there
    // is no body; that case gives an empty string.
    InputStream in = lastStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
    return in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
  }

  private static String get(String path) throws IOException {
    String body = fetch(path, null);
    assertEquals(path, 200, lastStatus);
    return body;
  }

  // Status page

  @Test
  public void statusPageShowsTitleVersionTimeAndLinks() throws Exception {
    String page = get("/");
    assertTrue(page, page.contains("<h1>Debug Server Example Status</h1>"));
    assertTrue(page, page.contains("Version: <tt>1.0</tt>"));
    // The time is only checked for a run of four digits, such as a year, before the next tag.
    assertTrue(page, Pattern.compile("Time now: [^<]*\\d{4}").matcher(page).find());
    for (String link : new String[] {"logging", "threads", "threadTime", "poorMansProfiler", "jmx",
        "gcPauseInfo"}) {
      assertTrue(link, page.contains("<a href=\"/" + link + "\">"));
    }
  }

  // Threads

  private static void waitForRelease(CountDownLatch release) throws InterruptedException {
    // Kept as its own method so that the parked thread's stack has a known frame to look for in
    // the dump.
    release.await();
  }

  @Test
  public void threadsPageShowsParkedThread() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    Thread parked = new Thread(() -> {
      try {
        waitForRelease(release);
      } catch (InterruptedException e) {
        // Ends the thread.
      }
    }, "parked-by-test");
    parked.start();
    try {
      // Waits until the thread is really inside await, so the dump shows it waiting with the
      // waitForRelease frame.
      while (parked.getState() != Thread.State.WAITING) {
        Thread.sleep(1);
      }
      String page = get("/threads");
      assertTrue(page, page.contains("Process Thread Dump: Debug Server Example"));
      assertTrue(page, page.contains("(parked-by-test):"));
      assertTrue(page, page.contains("DebugServletsTest.waitForRelease"));
    } finally {
      // Releasing the latch even when an assertion fails lets the parked thread end.
      release.countDown();
    }
  }

  // Thread CPU time

  @Test
  public void threadTimeReportsDeltaAndSum() throws Exception {
    get("/threadTime");
    // The first request sets a starting point, so the second one reports a delta over a period
    // longer than zero.
    Thread.sleep(20);
    String page = get("/threadTime");
    Matcher delta = Pattern.compile("Deltas are for ([0-9.]+) seconds").matcher(page);
    assertTrue(page, delta.find());
    assertTrue(page, Double.parseDouble(delta.group(1)) > 0);
    assertTrue(page, page.contains("<td>SUM</td>"));
  }

  @Test
  public void threadTimeSkipsThreadsThatEndWhileItReads() throws Exception {
    AtomicBoolean churning = new AtomicBoolean(true);
    Thread churn = new Thread(() -> {
      while (churning.get()) {
        // Short-lived threads are started nonstop, so some end while the servlet reads them; the
        // test passes only if all 200 requests return 200.
        new Thread(() -> { }).start();
      }
    });
    churn.start();
    try {
      for (int i = 0; i < 200; i++) {
        get("/threadTime");
      }
    } finally {
      churning.set(false);
      churn.join();
    }
  }

  // Logging

  @Test
  public void loggingListsAndSetsLevels() throws Exception {
    // Creating the logger makes it known, and the page is expected to list both it and its parent
    // name at INFO.
    LoggerFactory.getLogger("debugtest.parent.child");
    String page = get("/logging");
    assertTrue(page, page.contains(">debugtest.parent.child - INFO</option>"));
    assertTrue(page, page.contains(">debugtest.parent - INFO</option>"));

    // The status of the POST is not checked here, only the level it leaves behind.
    fetch("/logging", "logger=debugtest.parent.child&level=debug");
    assertEquals(Level.DEBUG, LogManager.getLogger("debugtest.parent.child").getLevel());
    try {
      // Here "/" names the root logger; the finally block puts the root back to INFO, which the
      // other logging test expects.
      fetch("/logging", "logger=/&level=warn");
      assertEquals(Level.WARN, LogManager.getRootLogger().getLevel());
    } finally {
      LogManager.getRootLogger().setLevel(Level.INFO);
    }
  }

  @Test
  public void loggingRefusesBadInputAndKeepsLevels() throws Exception {
    // An empty name, a name with a space and an unknown level must each give 500 and change no
    // level, as the two checks after the loop confirm.
    for (String form : new String[] {"logger=&level=debug", "logger=bad%20name&level=debug",
        "logger=debugtest.refused&level=loud"}) {
      fetch("/logging", form);
      assertEquals(form, 500, lastStatus);
    }
    assertNull(LogManager.getLogger("debugtest.refused").getLevel());
    assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
  }

  // JMX

  /**
   * Fails unless the text is one whole JSON value.
   */
  private static String json(String text) throws IOException {
    JsonParser parser = new JsonFactory().createParser(text);
    parser.skipChildren();
    // Reading every token and skipping each nested structure makes the parser go through the whole
    // text, so a syntax error throws.
    while (parser.nextToken() != null) {
      parser.skipChildren();
    }
    return text;
  }

  @Test
  public void jmxServesBeansAsJson() throws Exception {
    String all = json(get("/jmx"));
    // The writer puts name and then modelerType first in each bean, which is why this exact prefix
    // must appear.
    assertTrue(all, all.contains("{\"name\":\"java.lang:type=Runtime\",\"modelerType\":"));
    String memory = json(get("/jmx?qry=java.lang:type=Memory"));
    assertTrue(memory,
        Pattern.compile("\"HeapMemoryUsage\":\\{[^}]*\"used\":[0-9]+").matcher(memory).find());
    String name = json(get("/jmx?get=java.lang:type=Runtime::Name"));
    // A single get yields the whole envelope holding one bean with its single attribute.
    assertTrue(name, name.matches("\\{\"beans\":\\[\\{\"name\":\"java.lang:type=Runtime\","
        + "\"modelerType\":\"[^\"]+\",\"Name\":\"[^\"]+\"}]}"));
    // An array and a table of composite rows.
    String runtime = json(get("/jmx?qry=java.lang:type=Runtime"));
    // InputArguments is a String array and comes out as a JSON array; SystemProperties is
    // TabularData whose CompositeData rows come out as objects.
    assertTrue(runtime, runtime.contains("\"InputArguments\":["));
    assertTrue(runtime, runtime.contains("\"SystemProperties\":[{\"key\":"));
  }

  @Test
  public void jmxReportsBadRequests() throws Exception {
    // Without "::" the get is refused with 400, an incomplete object name also gives 400, and a
    // bean that does not exist gives 404.
    fetch("/jmx?get=java.lang:type=Runtime", null);
    assertEquals(400, lastStatus);
    fetch("/jmx?qry=java.lang:type", null);
    assertEquals(400, lastStatus);
    fetch("/jmx?get=java.lang:type=NoSuchBean::Name", null);
    assertEquals(404, lastStatus);
  }

  /**
   * Because the interface name ends in MXBean, registerMBean accepts Unreadable and exposes Fine
   * and Broken as attributes.
   */
  public interface UnreadableMXBean {
    String getFine();

    String getBroken();
  }

  public static class Unreadable implements UnreadableMXBean {
    @Override
    public String getFine() {
      return "fine";
    }

    @Override
    public String getBroken() {
      throw new IllegalStateException("cannot be read");
    }
  }

  @Test
  public void jmxLeavesOutAttributesThatFailToRead() throws Exception {
    MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("debugtest:type=Unreadable");
    mBeanServer.registerMBean(new Unreadable(), name);
    try {
      // The Broken getter throws, so a query leaves that attribute out and keeps Fine, while a
      // single get of it fails with 500.
      String bean = json(get("/jmx?qry=debugtest:*"));
      assertTrue(bean, bean.contains("\"Fine\":\"fine\""));
      assertFalse(bean, bean.contains("Broken"));
      fetch("/jmx?get=debugtest:type=Unreadable::Broken", null);
      assertEquals(500, lastStatus);
    } finally {
      mBeanServer.unregisterMBean(name);
    }
  }

  // Slow pauses

  @Test
  public void gcPauseInfoShowsJvmStop() throws Exception {
    // The part of the runtime name before "@" is used as the process id.
    String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    // A shell stops the whole JVM for about 3 seconds and then resumes it, so the monitor's 500 ms
    // sleep overruns far beyond its 1000 ms threshold; this needs sh and kill.
    new ProcessBuilder("sh", "-c", "kill -STOP " + pid + "; sleep 3; kill -CONT " + pid).start()
        .waitFor();
    // The extra sleep is shown as an ISO-8601 duration such as PT3.012S; any value of 2 seconds or
    // more counts, and up to 50 polls 100 ms apart allow for the record to appear late.
    Pattern extraSleep = Pattern.compile("<td>PT([0-9.]+)S</td>");
    for (int i = 0; i < 50; i++) {
      Matcher row = extraSleep.matcher(get("/gcPauseInfo"));
      while (row.find()) {
        if (Double.parseDouble(row.group(1)) >= 2) {
          return;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no slow pause shown");
  }

  // Poor Man's Profiler

  private static void spinInKnownMethod(AtomicBoolean spinning) {
    while (spinning.get()) {
      // Yielding keeps the thread runnable inside this method, so samples keep finding it here.
      Thread.yield();
    }
  }

  @Test
  public void profilerCountsBusyThread() throws Exception {
    AtomicBoolean spinning = new AtomicBoolean(true);
    new Thread(() -> spinInKnownMethod(spinning), "busy-by-test").start();
    try {
      String page = get("/poorMansProfiler");
      // Lazily skips the frames after a count line until a frame in spinInKnownMethod; a count
      // above 1 means the busy stack was seen in more than one sample.
      Matcher stack = Pattern.compile("(\\d+) times:\n(    at [^\n]*\n)*?"
          + "    at [^\n]*DebugServletsTest.spinInKnownMethod").matcher(page);
      assertTrue(page, stack.find());
      assertTrue(stack.group(), Integer.parseInt(stack.group(1)) > 1);
      // Most frequent first.
      Matcher counts = Pattern.compile("(\\d+) times:").matcher(page);
      // Counts down the page must never rise, which shows the stacks are sorted most frequent
      // first.
      int previous = Integer.MAX_VALUE;
      while (counts.find()) {
        assertTrue(page, Integer.parseInt(counts.group(1)) <= previous);
        previous = Integer.parseInt(counts.group(1));
      }
    } finally {
      // Stops the busy thread even when an assertion fails.
      spinning.set(false);
    }
  }
}
