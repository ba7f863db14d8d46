package com.oblano.wm.is.profiler.intercept;

import com.wm.data.IData;

/**
 * Java services, and a method of another form, for the hook tests.
 */
public class SampleService {

  public static void run(IData pipeline) {
    System.out.println("SampleService ran");
  }

  public static void fail(IData pipeline) {
    throw new IllegalStateException("service failed");
  }

  public static int count(IData pipeline) {
    return 0;
  }
}
