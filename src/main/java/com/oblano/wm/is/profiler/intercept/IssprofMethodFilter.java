package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.AspectLocator;

import java.lang.reflect.Modifier;

/**
 * Selects the server's Java services: static methods that take the pipeline and return void.
 */
public class IssprofMethodFilter implements AspectLocator {

  private static final String SERVICE_DESCRIPTOR = "(Lcom/wm/data/IData;)V";

  public boolean isAspectMethod(int access, String className, String methodName, String descriptor) {
    return Modifier.isStatic(access) && SERVICE_DESCRIPTOR.equals(descriptor);
  }
}
