/*
 * Contract between the UPS link and the components it feeds: the link asks each for its usage ids
 * and delivers the values that match.
 */
package com.meldevo.components.MicrolinkSlave.Device.Interfaces;

import java.util.ArrayList;

/**
 * Receives the values of the usages it monitors from the UPS link.
 */
public interface IDataUpdateListener {

	void dataUpdate(String aUsagePath, String aUsageId, Object aValue, Object aHint);

	ArrayList<String> getUsagesToBeMonitored();

	void setIsLynxDSP(boolean aIsLynxDSP);
}
