package com.wellerix.enterprise.debug;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the beans of the platform MBean server as JSON, in the form
 * {"beans":[{"name":"...","modelerType":"...","attribute":value,...},...]}.
 */
public class JmxJsonWriter {
  private static final Logger LOG = LoggerFactory.getLogger(JmxJsonWriter.class);

  /**
   * The outcome of a request, which JmxJsonServlet maps to an HTTP status.
   */
  public enum Status {
    OK,
    /** A malformed object name or pattern. */
    BAD_REQUEST,
    /** A "get" that is not of the form object name::attribute. */
    BAD_GET,
    NOT_FOUND,
    ERROR
  }

  private final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
  private final JsonFactory jsonFactory = new JsonFactory();

  /**
   * Writes every bean with all the attributes that can be read.
   */
  public Status getAll(PrintWriter writer) {
    return getQuery(writer, "*:*");
  }

  /**
   * Writes the beans matching an ObjectName pattern, such as "java.lang:type=Memory", with all the
   * attributes that can be read. An attribute that fails to read is left out of its bean.
   */
  public Status getQuery(PrintWriter writer, String qry) {
    ObjectName pattern;
    try {
      pattern = new ObjectName(qry);
    } catch (MalformedObjectNameException e) {
      return Status.BAD_REQUEST;
    }
    try {
      JsonGenerator jg = startBeans(writer);
      Set<ObjectName> names = mBeanServer.queryNames(pattern, null);
      for (ObjectName name : names) {
        MBeanInfo info;
        try {
          info = mBeanServer.getMBeanInfo(name);
        } catch (Exception e) {
          // The bean went away after the query.
          LOG.debug("Skipping MBean " + name, e);
          continue;
        }
        startBean(jg, name, info.getClassName());
        for (MBeanAttributeInfo attribute : info.getAttributes()) {
          if (!attribute.isReadable()) {
            continue;
          }
          Object value;
          try {
            value = mBeanServer.getAttribute(name, attribute.getName());
          } catch (Exception e) {
            LOG.debug("Skipping attribute " + attribute.getName() + " of " + name, e);
            continue;
          }
          jg.writeFieldName(attribute.getName());
          writeValue(jg, value);
        }
        jg.writeEndObject();
      }
      endBeans(jg);
      return Status.OK;
    } catch (IOException e) {
      LOG.error("Caught an exception while writing JMX beans", e);
      return Status.ERROR;
    }
  }

  /**
   * Writes one attribute of one bean, given as "object name::attribute", such as
   * "java.lang:type=Memory::HeapMemoryUsage".
   */
  public Status getSingle(PrintWriter writer, String get) {
    int separator = get.indexOf("::");
    if (separator < 0) {
      return Status.BAD_GET;
    }
    String attribute = get.substring(separator + 2);
    ObjectName name;
    try {
      name = new ObjectName(get.substring(0, separator));
    } catch (MalformedObjectNameException e) {
      return Status.BAD_REQUEST;
    }
    // Everything is read before anything is written, so that a failure leaves no partial output.
    Object value;
    String className;
    try {
      className = mBeanServer.getObjectInstance(name).getClassName();
      value = mBeanServer.getAttribute(name, attribute);
    } catch (InstanceNotFoundException | AttributeNotFoundException e) {
      return Status.NOT_FOUND;
    } catch (Exception e) {
      LOG.error("Caught an exception while reading " + get, e);
      return Status.ERROR;
    }
    try {
      JsonGenerator jg = startBeans(writer);
      startBean(jg, name, className);
      jg.writeFieldName(attribute);
      writeValue(jg, value);
      jg.writeEndObject();
      endBeans(jg);
      return Status.OK;
    } catch (IOException e) {
      LOG.error("Caught an exception while writing " + get, e);
      return Status.ERROR;
    }
  }

  private JsonGenerator startBeans(PrintWriter writer) throws IOException {
    JsonGenerator jg = jsonFactory.createGenerator(writer);
    jg.writeStartObject();
    jg.writeArrayFieldStart("beans");
    return jg;
  }

  private void startBean(JsonGenerator jg, ObjectName name, String className) throws IOException {
    jg.writeStartObject();
    jg.writeStringField("name", name.toString());
    jg.writeStringField("modelerType", className);
  }

  /**
   * Ends the envelope and flushes it to the writer, which stays open.
   */
  private void endBeans(JsonGenerator jg) throws IOException {
    jg.writeEndArray();
    jg.writeEndObject();
    jg.flush();
  }

  private void writeValue(JsonGenerator jg, Object value) throws IOException {
    if (value == null) {
      jg.writeNull();
    } else if (value instanceof Boolean) {
      jg.writeBoolean((Boolean) value);
    } else if (value instanceof Double || value instanceof Float) {
      // Quoted when it is NaN or infinite, which JSON has no number for.
      jg.writeNumber(((Number) value).doubleValue());
    } else if (value instanceof Number) {
      jg.writeNumber(value.toString());
    } else if (value instanceof String) {
      jg.writeString((String) value);
    } else if (value.getClass().isArray()) {
      jg.writeStartArray();
      for (int i = 0; i < Array.getLength(value); i++) {
        writeValue(jg, Array.get(value, i));
      }
      jg.writeEndArray();
    } else if (value instanceof CompositeData) {
      CompositeData data = (CompositeData) value;
      jg.writeStartObject();
      for (String key : data.getCompositeType().keySet()) {
        jg.writeFieldName(key);
        writeValue(jg, data.get(key));
      }
      jg.writeEndObject();
    } else if (value instanceof TabularData) {
      jg.writeStartArray();
      for (Object row : ((TabularData) value).values()) {
        writeValue(jg, row);
      }
      jg.writeEndArray();
    } else {
      jg.writeString(value.toString());
    }
  }
}
