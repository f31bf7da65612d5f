/*
 * Serves JMX data as JSON by handing the response writer to a JmxJsonWriter and turning the status
 * that writer returns into an HTTP status code. The request parameter decides the call: "get"
 * selects getSingle, otherwise "qry" selects getQuery, otherwise getAll dumps everything. One
 * writer instance is created in init and shared by all requests.
 */
package com.wellerix.enterprise.debug;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for exposing JMX metrics in JSON format over HTTP.
 */
public class JmxJsonServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(
      JmxJsonServlet.class);
  private static final long serialVersionUID = 1L;

  private JmxJsonWriter jmxJsonWriter;

  /**
   * The container calls init() before any request, so jmxJsonWriter is set before doGet uses it.
   */
  public void init() {
    jmxJsonWriter = new JmxJsonWriter();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    // Set the output type.
    response.setContentType("application/json; charset=utf8");

    PrintWriter writer;

    // If the writer cannot be obtained, nothing is written and the reply is a 500.
    try {
      writer = response.getWriter();
    } catch (IOException e) {
      LOG.error("Caught an exception while processing JMX request", e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    // Discriminate on parameters. If there are no parameters
    // specified, we dump everything.
    String get = request.getParameter("get");
    String qry = request.getParameter("qry");

    // "get" wins when both parameters are present, so "?get=x&qry=y" goes to getSingle.
    if (get != null) {
      handle(response, jmxJsonWriter.getSingle(writer, get));
    } else if (qry != null) {
      handle(response, jmxJsonWriter.getQuery(writer, qry));
    } else {
      handle(response, jmxJsonWriter.getAll(writer));
    }
  }

  /**
   * BAD_REQUEST and BAD_GET both become 400; any status not listed leaves the response status
   * unchanged.
   */
  private void handle(HttpServletResponse response, JmxJsonWriter.Status status) {
    // Set the HTTP status
    switch(status) {
      case OK:
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case BAD_REQUEST:
      case BAD_GET:
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        break;

      case NOT_FOUND:
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        break;

      case ERROR:
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        break;

      default:
        break;
    }
  }
}
