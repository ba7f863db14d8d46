package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.TracyLog;

import java.security.ProtectionDomain;

public class IssprofClassLoaderTransformationHelper601 {

  private static final String LOG_TRACE_PREFIX = "IssprofClassLoaderTransformationHelper601";

  // Cache the classname of the Filter
  private static final String ASPECT_LOCATOR_CLASSNAME = IssprofMethodFilter601.class.getName();

  private static boolean m_isInitialized  = false;
  
  static {
    initialize();
    // Clearing the flag makes the first beforeDefineClassCall repeat initialize, re-applying the
    // 601 filter name to the configuration current then.
    m_isInitialized = false;
  }

  public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b,
      int off, int len, ProtectionDomain pd) {    
    
    // This check is unsynchronized, but initialize is synchronized and tests the flag again.
    if (! m_isInitialized) { initialize();}
            
    return ClassLoaderTransformationHelper.beforeDefineClassCall(loader,name,b,off,len,pd);
  }


  
  /** 
   * Installs a configuration if none is present yet and assigns the aspect locator class name.
   * Runs only once until the initialized flag is reset.
   */
  private static synchronized void initialize() {
    
    if (m_isInitialized) { return; }
    
    // Set before the work, so a failing attempt is logged once and not retried.
    m_isInitialized = true;

    try {
     
      TracyLog.debug("IssprofClassLoaderTransformationHelper601 .initialize() - BEGIN");
      
      // An existing configuration is kept; only its aspect locator name is overwritten.
      if (! ConfigurationLocator.isConfigurationInitialized()) {
        // only set if not already set
        TracyConfiguration cfg = new TracyConfiguration();
       
        TracyLog.debug("IssprofClassLoaderTransformationHelper601 .initialize() - cfg = " + cfg.logInstanceDesc());

        ConfigurationLocator.setConfiguration(cfg);
      }

      // Always set the aspect locator class name (over-riding if necessary)
      ConfigurationLocator.getConfiguration().setAspectLocatorClassName(ASPECT_LOCATOR_CLASSNAME);

      TracyLog.debug("IssprofClassLoaderTransformationHelper601 .initialize() - END - configuration was successfully assigned");
    }
    catch (Throwable t) {
      TracyLog.warn("IssprofClassLoaderTransformationHelper601 .initialize() - Exception: " + t);
    }

  }
}
