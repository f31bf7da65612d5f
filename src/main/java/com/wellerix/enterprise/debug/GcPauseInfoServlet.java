package com.wellerix.enterprise.debug;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A servlet which can be used to retrieve information on slow GCs.
 */
public class GcPauseInfoServlet extends HttpServlet {
  private final JvmPauseMonitor jvmPauseMonitor;
  /**
   * True only for the monitor built by the no-arg constructor, which this servlet starts and stops
   * itself.
   */
  private final boolean managedMonitor;

  /**
   * Use this constructor if you want to create and start a monitor automatically as part of servlet lifecycle. If you
   * want to manage the lifecycle yourself, use {@link #GcPauseInfoServlet(JvmPauseMonitor)}.
   */
  public GcPauseInfoServlet() {
    this.jvmPauseMonitor = new JvmPauseMonitor();
    this.managedMonitor = true;
  }

  /**
   * The JvmPauseMonitor provided to this constructor is not started or stopped by the servlet; its lifecycle is
   * managed separately from the lifecycle of the servlet.
   */
  public GcPauseInfoServlet(JvmPauseMonitor jvmPauseMonitor) {
    Preconditions.checkNotNull(jvmPauseMonitor);
    this.jvmPauseMonitor = jvmPauseMonitor;
    this.managedMonitor = false;
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_OK);
    PrintWriter out = response.getWriter();
    out.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
        "<html><head><title>Time Series Queries Profiles</title></head>\n" +
        "<body><h1>Slow GC information</h1>");
    Collection<JvmPauseMonitor.GcPauseInfo> slowGcs = jvmPauseMonitor.getSlowGcsInfo();
    // Returns before any table is written.
    if (slowGcs.isEmpty()) {
      out.println("no slow gcs encountered.");
      return;
    }
    // Sorted by pause time only, so two pauses with the same timestamp compare equal and the set
    // keeps just the first one added.
    TreeSet<JvmPauseMonitor.GcPauseInfo> orderedSet = Sets.newTreeSet(new Comparator<JvmPauseMonitor.GcPauseInfo>() {
      @Override
      public int compare(JvmPauseMonitor.GcPauseInfo info1, JvmPauseMonitor.GcPauseInfo info2) {
        Preconditions.checkNotNull(info1);
        Preconditions.checkNotNull(info2);
        return info1.when.compareTo(info2.when);
      }
    });
    orderedSet.addAll(slowGcs);
    // Times are rendered in the JVM's default zone.
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS")
        .withZone(DateTimeZone.getDefault());
    out.println("<table><tr><th>No.</th><th>When</th><th>Extra sleep time (ms)</th><th>Message</th></tr>");
    int ii = 0;
    // Walks newest first, numbering rows from 1.
    for (JvmPauseMonitor.GcPauseInfo info : orderedSet.descendingSet()) {
      ii++;
      // The duration cell uses the ISO-8601 form, e.g. 1500 ms prints as PT1.500S and 2000 ms as
      // PT2S.
      out.println("<tr><td>" + Integer.toString(ii)
          + "</td><td>" + info.when.toString(dateTimeFormatter)
          + "</td><td>" + new Duration(info.extraSleepTime).toString()
          + "</td><td>" + info.message + "</td></tr>");
    }
    out.println("</table>");
    out.println("</body></html>");
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // A monitor passed in by the caller is never started here.
    if (managedMonitor) {
      jvmPauseMonitor.start();
    }
  }

  @Override
  public void destroy() {
    super.destroy();
    if (managedMonitor) {
      jvmPauseMonitor.stop();
    }
  }
}
