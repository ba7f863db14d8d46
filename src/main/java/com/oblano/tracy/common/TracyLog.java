/*
 * Static console logger with six numeric severity levels, where a message prints only if its level
 * is at or below the current level, so 0 silences output and 5 shows everything. The level starts
 * at INFO and is replaced while the class loads when the system property names a tag
 * case-insensitively; setLogLevel can change it later and clamps the value. The level helpers go
 * through the int-level log, which checks the level, maps it to a tag and prints "[TAG]: message"
 * to standard output, adding the stack trace when a Throwable is given.
 */
package com.oblano.tracy.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class TracyLog {

  public static final int TRACE = 5;
  public static final int DEBUG = 4;
  public static final int INFO = 3;
  public static final int WARN = 2;
  public static final int ERROR = 1;
  
  // Used to switch the Log off
  public static final int NONE = 0;

  public static final int MIN_LEVEL = NONE;
  public static final int MAX_LEVEL = TRACE;
  public static final int DEFAULT_LEVEL = INFO; 
  
  // Used for logging the log-level.
  private static final String[] LOGLEVEL_TAGS = new String[]  {"NONE", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"};
  
  // Log level is {0,1,2,3,4,5} => {NONE=0, ERROR=1, WARN=2, INFO=3, DEBUG=4, TRACE=5}. Default level is INFO. 
  private static int m_logLevel = DEFAULT_LEVEL; 

  public static final String LOGLEVEL_PROPERTY = "oblano.tracy.log.level";

  static {
    // Retrieve the log level from the init/startup property 
    loadLogLevelFromProperty();
  }
  
  public static boolean isDebug() {
    return isLevelActive(DEBUG);
  }
  
  public static boolean isError() {
    return isLevelActive(ERROR);
  }
  
  public static boolean isInfo() {
    return isLevelActive(INFO);
  }

  /**
   * A level is active when the current level is numerically at least as large, e.g. at INFO (3)
   * WARN (2) passes and DEBUG (4) does not; since the current level never drops below 0, a request
   * for 0 or lower always passes.
   */
  public final static boolean isLevelActive(int level) {
    if (m_logLevel >= level) {
      return true;
    }
    return false;
  }
  
  public static void setLogLevel(int newLevel) {
    m_logLevel = adjustedLogLevel(newLevel);
  }
  
  public static int getLogLevel() {
    return m_logLevel;
  }
  
  public static boolean isTrace() {
    return isLevelActive(TRACE);
  }
  
  public static boolean isWarn() {
    return isLevelActive(WARN);
  }
   
  /**
   * Clamps into 0..5, e.g. -3 becomes 0 and 9 becomes 5, so the result is always a valid index
   * into the tag array.
   */
  public static int adjustedLogLevel(int requestedLevel) {
    // Force to -actual- (not default) lower and upper (extreme) limits 
    return (requestedLevel < NONE)  ? NONE : (requestedLevel > TRACE) ? TRACE : requestedLevel;
  }
  
  public static void debug(String message) {
    log(DEBUG, message);
  }
  
  public static void error(String message) {
    log(ERROR, message);
  }

  public static void error(String message, Throwable ex) {
    log(ERROR, message, ex);
  }

  public static void info(String message) {
    log(INFO, message);
  }
  
  /**
   * Clamping first means a level such as 7 is tagged "TRACE" rather than failing the array lookup.
   */
  public static final String logLevelTag(int level) {
    return LOGLEVEL_TAGS[adjustedLogLevel(level)];
  }
  
  public static void log(int level, String message) {
    if (isLevelActive(level)) {
      log(logLevelTag(level), message);
    }
  }
  
  public static void log(int level, String message, Throwable ex) {
    if (isLevelActive(level)) {
      log(logLevelTag(level), message, ex);
    }
  }
  
  public static void trace(String message) {
    log(TRACE, message);
  }

  public static void warn(String message) {
    log(WARN, message);
  }
  
  /**
   * Only a tag name matches, so a number like "4" or an unknown word keeps the default INFO.
   */
  private static void loadLogLevelFromProperty() {
    String level = System.getProperty(LOGLEVEL_PROPERTY);
    if (level != null) {
      // Check against textual level, else keep the default
      for (int i = 0 ; i < LOGLEVEL_TAGS.length ; i++) {
        if (LOGLEVEL_TAGS[i].equalsIgnoreCase(level)) {
          m_logLevel = i;
          return;
        }
      }
    }
  }
  
  private static void log(String severityTag, String message, Throwable ex) {
    // Dump the stack trace along with the message
    StringBuffer buf = new StringBuffer(String.valueOf(message));
    buf.append("\n").append(stackTraceToString(ex));
    log(severityTag, buf.toString());
  }
  
  private static void log(String severityTag, String message) {
    // Use System.out instead of System.err
    System.out.println("[" + severityTag + "]: " + message);
  }

  private static String stackTraceToString(Throwable ex) {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The writer auto-flushes on println, so the trace lines reach the byte buffer before it is
    // read back.
    ex.printStackTrace(new PrintWriter(buf, true));
    return buf.toString();
  }


}
