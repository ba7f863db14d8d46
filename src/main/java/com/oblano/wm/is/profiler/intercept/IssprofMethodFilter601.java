package com.oblano.wm.is.profiler.intercept;

/**
 * The method filter for server 6.0.1, whose Java services have the same form.
 */
public class IssprofMethodFilter601 extends IssprofMethodFilter {
}
