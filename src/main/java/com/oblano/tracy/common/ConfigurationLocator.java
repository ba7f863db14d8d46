/*
 * Holds one configuration per class loader in a static field; beforeDefineClassCall weaves nothing
 * while it is null.
 */
package com.oblano.tracy.common;

import com.oblano.tracy.aspects.TracyConfiguration;

/**
 * Process-wide holder of the current Tracy configuration.
 */
public class ConfigurationLocator {

  /**
   * The field is volatile, so a configuration set on one thread is seen by hook calls on other
   * threads.
   */
  private static volatile TracyConfiguration m_configuration;

  public static boolean isConfigurationInitialized() {
    return m_configuration != null;
  }

  public static TracyConfiguration getConfiguration() {
    return m_configuration;
  }

  public static void setConfiguration(TracyConfiguration configuration) {
    m_configuration = configuration;
  }
}
