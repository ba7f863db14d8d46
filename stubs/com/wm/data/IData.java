/*
 * Stand-in for the integration server's pipeline type, which is not rebuilt here. The method
 * filters select services by this type.
 */
package com.wm.data;

public interface IData {
}
