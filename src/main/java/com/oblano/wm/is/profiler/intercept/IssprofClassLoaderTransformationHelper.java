package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.TracyLog;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

public class IssprofClassLoaderTransformationHelper {

  private static final String LOG_TRACE_PREFIX = "IssprofClassLoaderTransformationHelper";

  // Cache the classname of the Filter
  private static final String ASPECT_LOCATOR_CLASSNAME = IssprofMethodFilter.class.getName();

  private static boolean m_isInitialized  = false;
  
  static {
    initialize();
    // Clearing the flag makes the first beforeDefineClassCall run initialize again. That run
    // re-applies the aspect locator name to whichever configuration is current at that time.
    m_isInitialized = false;
  }

  public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b,
      int off, int len, ProtectionDomain pd) {    
    
    // This check is unsynchronized, but initialize is synchronized and tests the flag again.
    if (! m_isInitialized) { initialize();}
            
    return ClassLoaderTransformationHelper.beforeDefineClassCall(loader,name,b,off,len,pd);
  }

  public static ByteBuffer beforeDefineClassCall(ClassLoader loader, String name, ByteBuffer bb,
      int off, int len, ProtectionDomain pd) {    
    
    TracyLog.debug("on (ByteBuffer)IssprofClassLoaderTransformationHelper.beforeDefineClassCall(..., ByteBuffer, ...)");

    if (! m_isInitialized) { initialize();}

    TracyLog.debug("   (INPUT ByteBuffer) " + bb + "\n   pos=" + bb.position()
        + " rem=" + bb.remaining());
    
    ByteBuffer retBB = bb;
    
    int origPosition = bb.position();
    
    try {
      bb.rewind(); // ensure rewound for "real read" 
      
      // Reads from index 0 to capacity, not just position..limit. If the limit is below capacity,
      // the read underflows and the catch returns the original.
      byte[] origBytes = new byte[bb.capacity()];
      bb.get(origBytes);
        
      ByteBuffer injBB = ByteBuffer.wrap(ClassLoaderTransformationHelper.beforeDefineClassCall(loader,name,origBytes,off,len,pd));

      injBB.rewind();

      // The result has the transformed bytes' length, so they neither overflow it nor leave a tail.
      retBB = ByteBuffer.allocateDirect(injBB.capacity());
      
      // Both buffers end at the caller's original position, so the returned buffer reads from the
      // same offset.
      retBB.put(injBB).rewind().position(origPosition);
      
      bb.rewind().position(origPosition);
      
      TracyLog.debug("   (OUTPUT ByteBuffer) " + retBB + "\n   pos=" + retBB.position()
          + " rem=" + retBB.remaining());
    }
    catch (Throwable t) {
      TracyLog.error(LOG_TRACE_PREFIX, t);
      // Something messed up during processing
      retBB = bb;          // use the 'original' byte-buffer
      bb.rewind().position(origPosition);
    }

    return retBB;
  }

  
  /** 
   * Installs a configuration if none is present yet and assigns the aspect locator class name.
   * Runs only once until the initialized flag is reset.
   */
  private static synchronized void initialize() {
    
    if (m_isInitialized) { return; }
    
    // Set before the work, so a failing attempt is logged once and not retried until the flag is
    // reset.
    m_isInitialized = true;

    try {
     
      TracyLog.debug("IssprofClassLoaderTransformationHelper.initialize() - BEGIN");
      
      if (! ConfigurationLocator.isConfigurationInitialized()) {
        // only set if not already set
        TracyConfiguration cfg = new TracyConfiguration();
       
        TracyLog.debug("IssprofClassLoaderTransformationHelper.initialize() - cfg = " + cfg.logInstanceDesc());

        ConfigurationLocator.setConfiguration(cfg);
      }

      // Always set the aspect locator class name (over-riding if necessary)
      ConfigurationLocator.getConfiguration().setAspectLocatorClassName(ASPECT_LOCATOR_CLASSNAME);

      TracyLog.debug("IssprofClassLoaderTransformationHelper.initialize() - END - configuration was successfully assigned");
    }
    catch (Throwable t) {
      TracyLog.warn("IssprofClassLoaderTransformationHelper.initialize() - Exception: " + t);
    }

  }
}
