/*
 * Settings for the UPS link: connection type, port, usage dictionary and the Lynx DSP bypass
 * modifier.
 */
package com.meldevo.interfaces;

import java.io.Serializable;
import java.util.Map;

/**
 * The MicroLink link settings and usage dictionary.
 */
public interface IMicrolinkSlaveConfigData {

	Map<String, Serializable> getMicrolinkUsageMap();

	boolean getIsUsbDevice();

	String getPortName();

	Integer getLynxDspCommandedBypassModifierfromPS();
}
