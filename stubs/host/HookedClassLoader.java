/*
 * Stand-in for the integration server's patched class loader, a host that is not rebuilt here.
 * It does the server's part only: it hands one class's bytes to a profiler hook before defining
 * it, and calls one of its static methods with an empty pipeline.
 */
package host;

import com.oblano.wm.is.profiler.intercept.IssprofClassLoaderTransformationHelper;
import com.oblano.wm.is.profiler.intercept.IssprofClassLoaderTransformationHelper601;
import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class HookedClassLoader extends ClassLoader {

  private final String m_hook;
  private final File m_classes;
  private final String m_className;

  public HookedClassLoader(String hook, File classes, String className) {
    super(HookedClassLoader.class.getClassLoader());
    m_hook = hook;
    m_classes = classes;
    m_className = className;
  }

  /**
   * Defines the named class itself, through the hook; leaves every other class to the parent.
   */
  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!name.equals(m_className)) {
      return super.loadClass(name, resolve);
    }
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      return c != null ? c : define(name);
    }
  }

  private Class<?> define(String name) throws ClassNotFoundException {
    byte[] b;
    try {
      b = Files.readAllBytes(new File(m_classes, name.replace('.', '/') + ".class").toPath());
    }
    catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
    if (m_hook.equals("is-buffer")) {
      ByteBuffer bb = ByteBuffer.allocateDirect(b.length);
      bb.put(b).rewind();
      return defineClass(name, IssprofClassLoaderTransformationHelper.beforeDefineClassCall(this, name, bb, 0, b.length, null), null);
    }
    if (m_hook.equals("is")) {
      b = IssprofClassLoaderTransformationHelper.beforeDefineClassCall(this, name, b, 0, b.length, null);
    }
    else if (m_hook.equals("is601")) {
      b = IssprofClassLoaderTransformationHelper601.beforeDefineClassCall(this, name, b, 0, b.length, null);
    }
    else {
      throw new IllegalArgumentException("Unknown hook " + m_hook + ": use is, is-buffer or is601");
    }
    return defineClass(name, b, 0, b.length);
  }

  /**
   * Arguments: HOOK (is, is-buffer or is601), CLASSES-FOLDER, CLASS, METHOD.
   */
  public static void main(String[] args) throws Exception {
    ClassLoader loader = new HookedClassLoader(args[0], new File(args[1]), args[2]);
    loader.loadClass(args[2]).getMethod(args[3], IData.class).invoke(null, new IData() { });
  }
}
