package com.oblano.tracy.aspects;

import com.oblano.tracy.common.TracyLog;

/**
 * The timing aspect that woven methods call on entry and on every exit.
 */
public class TracyAspect {

  public static long enter() {
    return System.nanoTime();
  }

  public static void exit(long startTime, String className, String methodName) {
    TracyLog.info(className + "." + methodName + " " + (System.nanoTime() - startTime) / 1000000.0 + " ms");
  }
}
