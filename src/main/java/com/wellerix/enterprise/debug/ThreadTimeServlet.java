/*
 * Renders an HTML table of each live thread's CPU, user, blocked and waited times, the CPU used
 * since the previous request, and its top stack frame, sorted by CPU time highest first and ending
 * with a sum row. The servlet keeps two pieces of state between requests: previous, mapping thread
 * id to CPU nanoseconds, and previousMillis, the wall-clock time of the last request. doGet is
 * synchronized so concurrent requests cannot interleave reads and replacements of that state. On
 * the first request, and for threads not seen before, the deltas are zero.
 */
package com.wellerix.enterprise.debug;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple servlet for showing per thread CPU time.
 */
public class ThreadTimeServlet extends HttpServlet {
  private static final long serialVersionUID = -4539212743920085412L;

  /**
   * Orders threads by current CPU time, highest first. Threads reporting -1 (not alive or CPU
   * timing off) sort last. Each thread's time is read once, so the order holds while threads run.
   */
  private static final class ThreadInfoComparator implements Comparator<ThreadInfo> {
    private ThreadMXBean threadMXBean;
    /**
     * Holds the first CPU reading for each thread id, so repeated comparisons of one thread during
     * a sort use the same value.
     */
    private final Map<Long, Long> cpuTimes = Maps.newHashMap();

    ThreadInfoComparator(ThreadMXBean threadMXBean) {
      this.threadMXBean = threadMXBean;
    }

    @Override
    public int compare(ThreadInfo o1, ThreadInfo o2) {
      long a1 = cpuTimes.computeIfAbsent(o1.getThreadId(), threadMXBean::getThreadCpuTime);
      long a2 = cpuTimes.computeIfAbsent(o2.getThreadId(), threadMXBean::getThreadCpuTime);

      // Sort descending.
      return -1 * Ordering.natural().compare(a1, a2);
    }
  };

  private final ThreadMXBean threadMXBean;
  /**
   * CPU nanoseconds per thread id from the last request; replaced whole at the end of each doGet.
   */
  private Map<Long, Long> previous = Maps.newHashMap();
  /**
   * Zero means no request has been served yet.
   */
  private long previousMillis = 0;

  public ThreadTimeServlet() {
    this.threadMXBean = ManagementFactory.getThreadMXBean();
  }

  public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_OK);
    response.getWriter().println(
      "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
        "<html><head><title>Thread CPU Usage</title></head>\n" +
        "<body><table>");

    long now = System.currentTimeMillis();
    long timeDelta = 0;
    // For example, with the last request at 10,000 ms and this one at 12,500 ms, the page reports
    // deltas for 2.5 seconds.
    if (previousMillis != 0) {
      timeDelta = now - previousMillis;
    }
    previousMillis = now;
    response.getWriter().printf("Deltas are for %s seconds.", timeDelta / 1e3);
    response.getWriter().println(
      "<tr><th>id</th>" +
        "<th>Name</th>" +
        "<th>CPU</th>" +
        "<th>Since Previous</th>" +
        "<th>User</th>" +
        "<th>Blocked</th>" +
        "<th>Waited</th>" +
        "<th>Frame</th></tr>");

    // A depth of 2 keeps the thread info small; only the first frame is shown.
    ThreadInfo[] allThreads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 2);
    // A thread that ended after getAllThreadIds() has a null entry; it is left out.
    allThreads = Iterables.toArray(Iterables.filter(Arrays.asList(allThreads), Predicates.notNull()),
      ThreadInfo.class);
    // A new comparator per request starts with an empty cache, so CPU times from an earlier sort
    // are never reused.
    Arrays.sort(allThreads, new ThreadInfoComparator(threadMXBean));
    long sumBlockedTime = 0;
    long sumWaitedTime = 0;
    long sumCpuTime = 0;
    long sumUserTime = 0;
    Map<Long, Long> current = Maps.newHashMap();
    for (ThreadInfo thread : allThreads) {

      long blockedTime = thread.getBlockedTime();
      // Blocked and waited times are -1 when thread contention monitoring is off; the sums count
      // such values as 0, while the row shows the raw value.
      sumBlockedTime += blockedTime > 0 ? blockedTime : 0;
      long waitedTime = thread.getWaitedTime();
      sumWaitedTime += waitedTime > 0 ? waitedTime : 0;

      // Read again rather than taken from the comparator's cache, so it can be slightly higher
      // than the value the sort used.
      long cpuTime = threadMXBean.getThreadCpuTime(thread.getThreadId());
      sumCpuTime += cpuTime;
      long userTime = threadMXBean.getThreadUserTime(thread.getThreadId());
      sumUserTime += userTime;
      Long prevCPU = previous.get(thread.getThreadId());
      long delta = 0;
      // A thread with no entry in previous, such as one started since the last request, shows a
      // delta of 0.
      if (prevCPU != null) {
        delta = cpuTime - prevCPU;
      }
      current.put(thread.getThreadId(), cpuTime);



      String stackElement = "---";
      if (thread.getStackTrace() != null && thread.getStackTrace().length > 0) {
        StackTraceElement e = thread.getStackTrace()[0];
        stackElement = e.getClassName() + "." +
          e.getMethodName() + " (" + e.getFileName() + ":" + e.getLineNumber() + ")";
      }

      // CPU and user times are nanoseconds divided by 1e9, and blocked and waited times are
      // milliseconds divided by 1e3, so all print in seconds; 1,500,000,000 ns prints as 1.500.
      response.getWriter().format(
        "<tr><td>%s</td><td>%s</td><td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%s</td></tr>\n",
        thread.getThreadId(), // ID
        thread.getThreadName(), //Name
        cpuTime / 1e9, // CPU
        delta / 1e9, // Diff CPU
        userTime / 1e9, // User
        blockedTime / 1e3, //Blocked
        waitedTime / 1e3, // Waited
        stackElement // Top stack frame
      );
    }
    // Only threads alive now are kept for the next request.
    previous = current;

    // The since-previous column of the sum row is fixed at 0.
    response.getWriter().format(
      "<tr><td></td><td>%s</td><td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%s</td></tr>\n",
      "SUM", sumCpuTime / 1e9, 0.0, sumUserTime / 1e9, sumBlockedTime / 1e3, sumWaitedTime / 1e3, "---");

    response.getWriter().println("</table></body></html>");
  }

}
