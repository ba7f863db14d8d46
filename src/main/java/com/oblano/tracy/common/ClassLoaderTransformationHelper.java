/*
 * Rewrites class bytes before a class is defined so that each method the configured AspectLocator
 * selects gets timed. beforeDefineClassCall reads the global configuration, builds the named
 * locator and streams the class through ASM, wrapping each selected method in TimingAdapter.
 * TimingAdapter keeps TracyAspect.enter's reading in a new local and passes it to TracyAspect.exit
 * on normal returns and from a catch-all handler. Any failure gives back the input array.
 */
package com.oblano.tracy.common;

import com.oblano.tracy.aspects.AspectLocator;
import com.oblano.tracy.aspects.TracyAspect;
import com.oblano.tracy.aspects.TracyConfiguration;

import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Weaves the timing aspect into the methods that the configured aspect locator selects.
 */
public class ClassLoaderTransformationHelper {

  private static final Type ASPECT_TYPE = Type.getType(TracyAspect.class);

  /**
   * Returns the woven class bytes, or b itself when there is no aspect locator, no method is
   * selected or the weaving fails.
   */
  public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b,
      int off, int len, ProtectionDomain pd) {

    TracyConfiguration cfg = ConfigurationLocator.getConfiguration();
    if (cfg == null || cfg.getAspectLocatorClassName() == null) {
      return b;
    }
    try {
      // The locator is loaded through this helper's own class loader and built with its
      // no-argument constructor on every call; if the class or constructor is missing, the catch
      // below returns b unchanged.
      final AspectLocator locator = (AspectLocator) Class.forName(cfg.getAspectLocatorClassName(),
          true, ClassLoaderTransformationHelper.class.getClassLoader()).getDeclaredConstructor().newInstance();
      // This is a one-element array because the anonymous visitor can capture only effectively
      // final locals, yet it must report whether any method was selected.
      final boolean[] woven = {false};
      ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);

      new ClassReader(b, off, len).accept(new ClassVisitor(Opcodes.ASM9, writer) {
        private String m_className;

        @Override
        public void visit(int version, int access, String className, String signature,
            String superName, String[] interfaces) {
          m_className = className.replace('/', '.');
          super.visit(version, access, className, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String methodName, String descriptor,
            String signature, String[] exceptions) {
          MethodVisitor mv = super.visitMethod(access, methodName, descriptor, signature, exceptions);
          if (!locator.isAspectMethod(access, m_className, methodName, descriptor)) {
            return mv;
          }
          woven[0] = true;
          return new TimingAdapter(mv, access, methodName, descriptor, m_className);
        }
      }, ClassReader.EXPAND_FRAMES);

      // When nothing was selected, the same array object is returned, so callers can tell an
      // untouched class by identity, as the hook tests do.
      return woven[0] ? writer.toByteArray() : b;
    }
    catch (Throwable t) {
      TracyLog.error("ClassLoaderTransformationHelper - " + name + " is left unchanged", t);
      return b;
    }
  }

  /**
   * Calls TracyAspect on entry, and on every exit by return or by throw.
   */
  private static class TimingAdapter extends AdviceAdapter {

    private final String m_className;
    private final String m_methodName;
    /**
     * This label marks the first instruction after the start time is stored, so the catch-all
     * range does not cover the enter call.
     */
    private final Label m_start = new Label();
    private int m_startTime;

    TimingAdapter(MethodVisitor mv, int access, String methodName, String descriptor, String className) {
      super(Opcodes.ASM9, mv, access, methodName, descriptor);
      m_className = className;
      m_methodName = methodName;
    }

    @Override
    protected void onMethodEnter() {
      invokeStatic(ASPECT_TYPE, new Method("enter", "()J"));
      m_startTime = newLocal(Type.LONG_TYPE);
      storeLocal(m_startTime);
      mark(m_start);
    }

    @Override
    protected void onMethodExit(int opcode) {
      // A throw is timed by the handler that visitMaxs adds
      if (opcode != ATHROW) {
        // This runs just before each return opcode, so a method with two returns gets two exit
        // calls woven in, of which one runs.
        logTime();
      }
    }

    /**
     * This runs once, after all instructions, so mark() here ends the protected range at the
     * method's last instruction. The null type catches any Throwable, which is timed and then
     * rethrown unchanged.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // Added last, so the handler is outside every handler of the method itself
      catchException(m_start, mark(), null);
      visitFrame(Opcodes.F_NEW, 0, new Object[0], 1, new Object[] {"java/lang/Throwable"});
      logTime();
      throwException();
      super.visitMaxs(maxStack, maxLocals);
    }

    private void logTime() {
      // The exit arguments are pushed in order. A start of 1,000,000 ns and an end of 3,500,000 ns
      // logs 2.5 ms.
      loadLocal(m_startTime);
      push(m_className);
      push(m_methodName);
      invokeStatic(ASPECT_TYPE, new Method("exit", "(JLjava/lang/String;Ljava/lang/String;)V"));
    }
  }
}
