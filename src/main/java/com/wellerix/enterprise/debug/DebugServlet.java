/*
 * Renders an HTML status page showing a title, a version, the current time and a bar of links,
 * then lets subclasses append their own body through printStatus. The title and version come from
 * the constructor or, when passed as null, from the "title" and "version" servlet init parameters
 * read in init. Link targets from getLinks are relative paths resolved against the servlet context
 * path unless they already start with "/".
 */
package com.wellerix.enterprise.debug;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Simple debug servlet showing standard options.
 */
public class DebugServlet extends HttpServlet {
  private static final long serialVersionUID = -6997541936167803768L;
  /**
   * Long date-time style, bound to the JVM default time zone read when the class loads.
   */
  public final static DateTimeFormatter FORMATTER =
    DateTimeFormat.longDateTime().withZone(DateTimeZone.getDefault());

  private String title;
  private String version;

  public DebugServlet() {
    this(null, null);
  }

  public DebugServlet(String title, String version) {
    this.title = title;
    this.version = version;
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
    // The root context path is the empty string, so basePath becomes "/". For a context "/app" it
    // becomes "/app/", and the link key "threads" resolves to "/app/threads".
    String basePath = getServletContext().getContextPath();
    if (!basePath.endsWith("/")) {
      basePath += "/";
    }

    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_OK);

    PrintWriter writer = response.getWriter();
    writer.println("<html><head><title>" + title + "</title></head>" +
      "<body>");
    writer.println("<h1>" + title + " Status</h1>");
    writer.println("Version: <tt>" + version + "</tt><br/>");
    writer.println("Time now: " + DebugServlet.FORMATTER.print(new Instant()) +
      "<br/>");
    writer.println("<p><font size=\"+2\">");
    // A LinkedHashMap keeps insertion order, so links print in the order getLinks adds them.
    Map<String, String> links = getLinks();
    for (Map.Entry<String, String> link : links.entrySet()) {
      String uri = link.getKey();
      if (!uri.startsWith("/")) {
        uri = basePath + uri;
      }
      writer.println("&nbsp;|&nbsp;");
      writer.println("<a href=\"" + uri + "\">" + link.getValue() + "</a>");
    }
    writer.println("</p></font><hr size=\"1\" />");

    // Allow subclasses to customize the body
    printStatus(writer);


    writer.println("</body></html>");
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Constructor values take precedence; init parameters only fill in the ones left null.
    if (title == null) {
      title = config.getInitParameter("title");
    }
    if (version == null) {
      version = config.getInitParameter("version");
    }
  }

  /**
   * Does nothing by default; an override writes extra HTML after the link bar and before the
   * closing tags.
   */
  protected void printStatus(PrintWriter pw) throws IOException {}

  /**
   * Keys are link targets, relative unless they start with "/", and values are the visible link
   * text; subclasses can override this to change the bar.
   */
  protected Map<String, String> getLinks() {
    Map<String, String> links = Maps.newLinkedHashMap();
    links.put("logging", "Configure Logging");
    links.put("threads", "Threads");
    links.put("threadTime", "Thread CPU Time");
    links.put("poorMansProfiler", "Poor Man's Profiler");
    links.put("jmx", "JMX");
    links.put("gcPauseInfo", "GC Pause Information");
    return links;
  }
}
