package com.wellerix.enterprise.debug;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Helpers for looking at the threads of this JVM.
 */
public class ThreadUtil {
  private ThreadUtil() {}

  /**
   * Prints every live thread of this JVM: its id, name, state, blocked and waited counts and times
   * (-1 where the JVM does not measure them), the lock it waits on with that lock's owner, and its
   * whole stack.
   */
  public static void printThreadInfo(PrintWriter out, String title) {
    ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    ThreadInfo[] threads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(),
      Integer.MAX_VALUE);
    out.println("Process Thread Dump: " + title);
    out.println(threads.length + " active threads");
    for (ThreadInfo info : threads) {
      // A thread that ended since its id was read has no info.
      if (info == null) {
        continue;
      }
      out.println("Thread " + info.getThreadId() + " (" + info.getThreadName() + "):");
      out.println("  State: " + info.getThreadState());
      out.println("  Blocked count: " + info.getBlockedCount());
      out.println("  Blocked time: " + info.getBlockedTime());
      out.println("  Waited count: " + info.getWaitedCount());
      out.println("  Waited time: " + info.getWaitedTime());
      if (info.getLockName() != null) {
        out.println("  Waiting on " + info.getLockName());
      }
      if (info.getLockOwnerName() != null) {
        out.println("  Blocked by " + info.getLockOwnerId() + " (" + info.getLockOwnerName() + ")");
      }
      out.println("  Stack:");
      for (StackTraceElement frame : info.getStackTrace()) {
        out.println("    " + frame);
      }
    }
    out.flush();
  }
}
