package com.oblano.tracy.aspects;

/**
 * Tracy's settings: the class name of the AspectLocator that selects the methods to time.
 */
public class TracyConfiguration {

  private String m_aspectLocatorClassName;

  public String getAspectLocatorClassName() {
    return m_aspectLocatorClassName;
  }

  public void setAspectLocatorClassName(String aspectLocatorClassName) {
    m_aspectLocatorClassName = aspectLocatorClassName;
  }

  /**
   * One line for the debug log: this instance and its aspect locator class name.
   */
  public String logInstanceDesc() {
    return "TracyConfiguration@" + Integer.toHexString(System.identityHashCode(this))
        + " [aspectLocatorClassName=" + m_aspectLocatorClassName + "]";
  }
}
