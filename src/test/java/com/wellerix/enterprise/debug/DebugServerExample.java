package com.wellerix.enterprise.debug;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example start: an embedded Jetty with the debug servlets mounted at the paths that DebugServlet
 * links to. The port is the first argument, 8080 when none is given.
 */
public class DebugServerExample {
  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
  }

  /**
   * Starts the server on the given port (0 for a free one) and returns it running.
   */
  public static Server start(int port) throws Exception {
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    ServletHolder status = context.addServlet(DebugServlet.class, "");
    status.setInitParameter("title", "Debug Server Example");
    status.setInitParameter("version", "1.0");
    context.addServlet(LoggerServlet.class, "/logging");
    ServletHolder threads = context.addServlet(BacktraceServlet.class, "/threads");
    threads.setInitParameter("title", "Debug Server Example");
    context.addServlet(ThreadTimeServlet.class, "/threadTime");
    context.addServlet(PoorMansProfilerServlet.class, "/poorMansProfiler");
    context.addServlet(JmxJsonServlet.class, "/jmx");
    // Initialised with the server, so that its pause monitor runs before the first request.
    context.addServlet(GcPauseInfoServlet.class, "/gcPauseInfo").setInitOrder(0);

    Server server = new Server(port);
    server.setHandler(context);
    server.start();
    return server;
  }
}
