package com.wellerix.enterprise.debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple servlet that shows a stack trace when you visit it. It is used as a
 * way to get the status of a process by going to it in a web browser and
 * looking at the stack dump.
 */
public class BacktraceServlet extends HttpServlet {
  private String title;

  /**
   * The no-arg constructor leaves title null so that init() can fill it from the "title" init
   * parameter.
   */
  public BacktraceServlet() {
    this(null);
  }

  public BacktraceServlet(String title) {
    this.title = title;
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // A title given to the constructor takes precedence; the init parameter is only read when none
    // was given.
    if (title == null) {
      title = config.getInitParameter("title");
    }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_OK);

    PrintWriter out = response.getWriter();
    out.println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
      "<html><head><title>" + title + " Threads</title></head>\n<body><pre>");
    out.println(getStackTraces());
    out.println("</pre></body></html>");
  }

  private String getStackTraces() {
    StringWriter swriter = new StringWriter();
    PrintWriter out = new PrintWriter(swriter);
    ThreadUtil.printThreadInfo(out, title);
    // Closing the PrintWriter flushes it into the StringWriter, so toString() sees the whole dump.
    out.close();
    swriter.flush();
    return swriter.toString();
  }
}
