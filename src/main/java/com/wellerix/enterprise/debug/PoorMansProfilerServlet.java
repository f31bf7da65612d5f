package com.wellerix.enterprise.debug;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple sampling profiler: it looks at the stacks of all threads many times over about a second
 * and shows each distinct stack with how often it was seen, most frequent first.
 */
public class PoorMansProfilerServlet extends HttpServlet {
  private static final int SAMPLES = 100;
  private static final long INTERVAL_MS = 10;

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
    Multiset<String> stacks = HashMultiset.create();
    for (int i = 0; i < SAMPLES; i++) {
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
        StringBuilder frames = new StringBuilder();
        for (StackTraceElement frame : stack) {
          frames.append("    at ").append(frame).append('\n');
        }
        stacks.add(frames.toString());
      }
      try {
        Thread.sleep(INTERVAL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }

    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_OK);
    PrintWriter out = response.getWriter();
    out.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
      "<html><head><title>Poor Man's Profiler</title></head>\n<body><pre>");
    out.println(SAMPLES + " samples of all threads, " + INTERVAL_MS + " ms apart\n");
    // Frames such as <init> are escaped so that the browser shows them.
    for (Multiset.Entry<String> entry : Multisets.copyHighestCountFirst(stacks).entrySet()) {
      out.println(entry.getCount() + " times:");
      out.println(HtmlEscapers.htmlEscaper().escape(entry.getElement()));
    }
    out.println("</pre></body></html>");
  }
}
