package com.oblano.tracy.aspects;

/**
 * Selects the methods into which the timing aspect is woven.
 */
public interface AspectLocator {

  /**
   * True when the method, given its access flags, class name, name and descriptor, gets the
   * timing aspect.
   */
  boolean isAspectMethod(int access, String className, String methodName, String descriptor);
}
