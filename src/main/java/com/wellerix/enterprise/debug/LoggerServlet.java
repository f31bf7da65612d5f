/*
 * Lets a user view and change log4j logger levels over HTTP. GET lists each logger known to
 * LogManager, plus the immediate logical parent of each, with its effective level in a form
 * offering the levels in LOGLEVELS. POST checks the submitted logger name against LOGGER_PATTERN
 * and the level against LOGLEVELS, rejecting bad input with a ServletException, and then sets that
 * logger's level; the name "/" selects the root logger.
 */
package com.wellerix.enterprise.debug;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple servlet that allows for changing logging levels by logger.
 */
public class LoggerServlet extends HttpServlet {
  private static final long serialVersionUID = 411129020553450792L;

  private static final String[] LOGLEVELS =
    {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
  /**
   * Accepts either a name made only of letters, digits, dots and underscores, or exactly "/". For
   * example "com.foo_bar" passes while "com foo" and "com-foo" fail.
   */
  private static final String LOGGER_PATTERN_STR="^[A-Za-z0-9._]+$|^/$";
  private static final Pattern LOGGER_PATTERN =
    Pattern.compile(LOGGER_PATTERN_STR);

  private static final Logger LOG =
      LoggerFactory.getLogger(LoggerServlet.class);

  /**
   * Strips the last dotted segment: "a.b.c" gives "a.b", and a name with no dot gives null.
   */
  private String getLogicalParent(String loggerName) {
    int idx = loggerName.lastIndexOf(".");
    if (idx == -1) {
      return null;
    }
    else {
      return loggerName.substring(0, idx);
    }

  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
    resp.setContentType("text/html");
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.getWriter().println(
      "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
      "<html><head><title>CMON Logger Config</title></head>\n" +
      "<body><form action=\"#\" method=\"POST\">\nLogger: <select name=\"logger\">");
    // A TreeMap sorts the options by name and keeps one entry per name.
    TreeMap<String, String> loggerMap = new TreeMap<String,String>();
    Enumeration<org.apache.log4j.Logger> loggers =
    	LogManager.getCurrentLoggers();
    while (loggers.hasMoreElements()) {
      org.apache.log4j.Logger logger = loggers.nextElement();

      loggerMap.put(logger.getName(),
          logger.getEffectiveLevel().toString());

      String parentName = getLogicalParent(logger.getName());
      // Only one level up is added per logger, so for "a.b.c" the entry "a.b" is listed but "a" is
      // not unless another logger leads to it.
      if (parentName != null && !loggerMap.containsKey(parentName)) {
        org.apache.log4j.Logger parent =
            org.apache.log4j.Logger.getLogger(parentName);
        loggerMap.put(parentName, parent.getEffectiveLevel().toString());
      }
    }
    for (Map.Entry<String, String> entry : loggerMap.entrySet()) {
      resp.getWriter().println(
        "<option value=\"" + entry.getKey() + "\">" + entry.getKey() +
          " - " + entry.getValue() + "</option>");
    }
    resp.getWriter().println("</select><br/>\nLevel:<br/>");
    // No radio button is pre-selected, so submitting without choosing one sends no level and
    // doPost rejects it.
    for (String lvl : LOGLEVELS) {
      resp.getWriter().println(
        "<input type=\"radio\" name=\"level\" value=\"" + lvl + "\"/>" +
        lvl + "<br/>");
    }
    resp.getWriter().println("<input type=\"submit\">\n</form>");
  }

  @VisibleForTesting
  public boolean validateLogger(String loggerName) {
    return LOGGER_PATTERN.matcher(loggerName).matches();
  }

  /**
   * Compares ignoring case, so "debug" passes just as "DEBUG" does.
   */
  @VisibleForTesting
  public boolean validateLevel(String levelName) {
    for (String lvl : LOGLEVELS) {
      if (lvl.equalsIgnoreCase(levelName)) {
        return true;
      }
    }
    return false;
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
    String loggerName = req.getParameter("logger");
    String levelName = null;
    Level level = null;
    org.apache.log4j.Logger logger = null;

    // A missing or empty name fails before any pattern check.
    if (loggerName == null || loggerName.isEmpty()) {
      throw new ServletException("Logger name is not set");
    }

    if (!validateLogger(loggerName)) {
      LOG.warn("Rejecting malformed logger name.");
      throw new ServletException("Invalid logger name");
    }

    levelName = req.getParameter("level");
    if (levelName == null || levelName.isEmpty()) {
      throw new ServletException("Level is not set");
    }
    if (!validateLevel(levelName)) {
      LOG.warn("Rejecting malformed log level name.");
      throw new ServletException("Invalid level name");
    }
    // The name has already matched one of LOGLEVELS, ignoring case, before it is converted.
    level = Level.toLevel(levelName);

    // The root logger has no dotted name, so "/" is the only way to reach it here.
    if (loggerName.equals("/")) {
      logger = LogManager.getRootLogger();
    } else {
      logger = LogManager.getLogger(loggerName);
    }
    logger.setLevel(level);

    resp.getWriter().println(
      "Ok. "+loggerName+" set to " + levelName);
  }
}
