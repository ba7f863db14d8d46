/*
 * Checks TracyLog's level filter and its output format on System.out, and that its starting level
 * comes from a system property read when the class is initialized.
 */
package com.oblano.tracy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class TracyLogTest {

  @Test
  public void printsTaggedMessagesAtOrBelowThreshold() {
    PrintStream stdout = System.out;
    int level = TracyLog.getLogLevel();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    TracyLog.setLogLevel(TracyLog.WARN);
    TracyLog.info("hidden");
    TracyLog.warn("shown");
    TracyLog.error("failed", new IllegalStateException("boom"));
    // Level and stream are restored before any assertion, so a failed assertion leaves no global
    // state changed for the other tests.
    TracyLog.setLogLevel(level);
    System.setOut(stdout);

    String out = buf.toString();
    assertFalse(out.contains("hidden"));
    assertTrue(out.startsWith("[WARN]: shown" + System.lineSeparator()
        + "[ERROR]: failed\njava.lang.IllegalStateException: boom" + System.lineSeparator() + "\tat "));
  }

  @Test
  public void readsLevelPropertyWhenClassLoads() throws Exception {
    assertEquals(TracyLog.DEBUG, levelLoadedWith("dEbUg"));
    // A mixed-case level name and a number are both accepted; "4" maps to the INFO constant.
    assertEquals(TracyLog.INFO, levelLoadedWith("4"));
  }

  private static int levelLoadedWith(String property) throws Exception {
    System.setProperty(TracyLog.LOGLEVEL_PROPERTY, property);
    try {
      URL classes = TracyLog.class.getProtectionDomain().getCodeSource().getLocation();
      // With a null parent, this loader defines TracyLog again, so its static initializer reads
      // the property just set and does not reuse the already loaded copy's level.
      Class<?> fresh = new URLClassLoader(new URL[] {classes}, null).loadClass(TracyLog.class.getName());
      return (Integer) fresh.getMethod("getLogLevel").invoke(null);
    }
    finally {
      System.clearProperty(TracyLog.LOGLEVEL_PROPERTY);
    }
  }
}
