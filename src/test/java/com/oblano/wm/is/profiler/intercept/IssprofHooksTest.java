/*
 * Drives the profiler hooks through host.HookedClassLoader's main, which defines SampleService
 * through a hook and calls one of its methods, then checks the timing lines captured from
 * System.out. Other tests call beforeDefineClassCall directly, on byte arrays and on direct
 * buffers. Classes from a fresh loader are reached by reflection, because there they are types
 * distinct from this test's own.
 */
package com.oblano.wm.is.profiler.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.TracyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the hooks as the stand-in host calls them. The 601 hook and a configuration set before
 * the first call run in a fresh class loader, since the hooks initialize once per loader.
 */
public class IssprofHooksTest {

  private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
  /**
   * The real stream is kept so restoreOut can put it back, since both the log lines and
   * SampleService's println go to the replacement.
   */
  private final PrintStream m_stdout = System.out;

  @Before
  public void captureOut() {
    System.setOut(new PrintStream(m_out, true));
  }

  @After
  public void restoreOut() {
    System.setOut(m_stdout);
  }

  @Test
  public void byteArrayHookTimesEachServiceCall() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    runHost(loader, "is", "run");
    runHost(loader, "is", "run");
    runHost(loader, "is", "count");
    String out = m_out.toString();
    // Splitting on the service's line followed by its timing line gives three pieces for the two
    // run calls. count returns int, so it is never woven.
    assertEquals(3, out.split("SampleService ran\\R\\[INFO\\]: " + SampleService.class.getName() + "\\.run ").length);
    assertFalse(out.contains("count"));
    byte[] b = classBytes(TracyLog.class);
    // For a class with no selected method, the hook returns the very same array.
    assertSame(b, IssprofClassLoaderTransformationHelper.beforeDefineClassCall(null, "x", b, 0, b.length, null));
    assertEquals(IssprofMethodFilter.class.getName(), ConfigurationLocator.getConfiguration().getAspectLocatorClassName());
  }

  @Test
  public void byteBufferHookKeepsLayoutAndFitsTheWovenClass() throws Exception {
    byte[] noService = classBytes(TracyLog.class);
    ByteBuffer bb = ByteBuffer.allocateDirect(noService.length + 3);
    bb.position(3);
    bb.put(noService).position(3);
    // The class bytes start at position 3. With nothing to weave, the result is still a new direct
    // buffer at that position, with equal remaining bytes.
    ByteBuffer same = IssprofClassLoaderTransformationHelper.beforeDefineClassCall(null, "x", bb, 3, noService.length, null);
    assertNotSame(bb, same);
    assertTrue(same.isDirect());
    assertEquals(3, same.position());
    assertEquals(bb, same);

    byte[] service = classBytes(SampleService.class);
    // The byte-array hook's woven length is what the buffer hook must report as remaining. The
    // buffer's limit is 8 bytes larger, so echoing the input would not match.
    int woven = IssprofClassLoaderTransformationHelper.beforeDefineClassCall(null, "x", service, 0, service.length, null).length;
    bb = ByteBuffer.allocateDirect(woven + 8);
    bb.put(service).rewind();
    assertEquals(woven, IssprofClassLoaderTransformationHelper.beforeDefineClassCall(null, "x", bb, 0, service.length, null).remaining());
    runHost(getClass().getClassLoader(), "is-buffer", "run");
    assertTrue(m_out.toString().contains("[INFO]: " + SampleService.class.getName() + ".run "));
  }

  @Test
  public void hook601NamesItsFilterAndTimesTheService() throws Exception {
    // A parentless loader has its own ConfigurationLocator, so no configuration left by earlier
    // tests is seen.
    ClassLoader fresh = freshLoader();
    runHost(fresh, "is601", "run");
    assertEquals(IssprofMethodFilter601.class.getName(), locatorName(fresh));
    assertTrue(m_out.toString().contains(".run "));
  }

  @Test
  public void configurationSetBeforeFirstCallIsKept() throws Exception {
    ClassLoader fresh = freshLoader();
    Class<?> cfgClass = fresh.loadClass(TracyConfiguration.class.getName());
    Object cfg = cfgClass.getDeclaredConstructor().newInstance();
    // The configuration must come from the fresh loader's own TracyConfiguration class, or
    // setConfiguration would reject it as a different type.
    fresh.loadClass(ConfigurationLocator.class.getName()).getMethod("setConfiguration", cfgClass).invoke(null, cfg);
    runHost(fresh, "is", "run");
    // The hook keeps the instance it found and sets the locator name on it.
    assertSame(cfg, configuration(fresh));
    assertEquals(IssprofMethodFilter.class.getName(), locatorName(fresh));
  }

  @Test
  public void bytesThatAreNoClassComeBackUnchanged() {
    byte[] b = "not a class".getBytes();
    assertSame(b, IssprofClassLoaderTransformationHelper.beforeDefineClassCall(null, "x", b, 0, b.length, null));
    // ClassReader rejects the bytes, and the hook logs an error and hands the array back.
    assertTrue(m_out.toString().startsWith("[ERROR]: "));
  }

  @Test
  public void throwingServiceStillLogsItsTime() throws Exception {
    try {
      runHost(getClass().getClassLoader(), "is", "fail");
      fail();
    }
    catch (InvocationTargetException e) {
      // There are two wrappers: one from invoking the host's main here, and one from main invoking
      // the service.
      assertTrue(e.getCause().getCause() instanceof IllegalStateException);
    }
    // The woven catch-all handler logs the time even though the service threw.
    assertTrue(m_out.toString().contains("[INFO]: " + SampleService.class.getName() + ".fail "));
  }

  /** Runs the stand-in host's main, as the README's start command does. */
  private static void runHost(ClassLoader loader, String hook, String method) throws Exception {
    String classes = Paths.get(SampleService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    loader.loadClass("host.HookedClassLoader").getMethod("main", String[].class)
        .invoke(null, (Object) new String[] {hook, classes, SampleService.class.getName(), method});
  }

  private static ClassLoader freshLoader() throws Exception {
    String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[path.length];
    for (int i = 0; i < path.length; i++) {
      urls[i] = new File(path[i]).toURI().toURL();
    }
    // A null parent shares only bootstrap classes, so every class path class, Tracy's statics
    // included, is loaded afresh.
    return new URLClassLoader(urls, null);
  }

  private static Object configuration(ClassLoader loader) throws Exception {
    return loader.loadClass(ConfigurationLocator.class.getName()).getMethod("getConfiguration").invoke(null);
  }

  private static Object locatorName(ClassLoader loader) throws Exception {
    Object cfg = configuration(loader);
    return cfg.getClass().getMethod("getAspectLocatorClassName").invoke(cfg);
  }

  private static byte[] classBytes(Class<?> c) throws Exception {
    return Files.readAllBytes(Paths.get(c.getResource(c.getSimpleName() + ".class").toURI()));
  }
}
