/*
 * Stand-in for the UPS and its MicroLink link: the device is not here. It reads what the UPS
 * would report from a text stream, one line at a time, and hands it to the listeners and the HSM
 * as the link does:
 *   <usage id> <value>   a data update, such as "02:0A 0x2" or "02:24 1200"; a whole number
 *                        (decimal, or hex after 0x) is handed on as a Long, anything else as text
 *   lynx                 the UPS says it is a Lynx DSP
 *   lost                 the link drops; the next value line establishes it again
 *   sleep <seconds>      waits, as the UPS does between reports
 * Blank lines and lines starting with # are skipped. At the end of input the link is lost.
 */
package com.meldevo.components.MicrolinkSlave.Device;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpsLinkStandIn {

	private static final Logger theLogger = Logger.getLogger(UpsLinkStandIn.class);
	private final boolean theIsUsbDevice;
	private final String thePortName;
	private final Map<String, Serializable> theUsageMap;
	private final IAgentHsm theAgentHSM;
	private final List<IDataUpdateListener> theListeners;

	public UpsLinkStandIn(boolean aIsUsbDevice, String aPortName, Map<String, Serializable> aUsageMap,
			IAgentHsm aAgentHsm, List<IDataUpdateListener> aListeners) {
		this.theIsUsbDevice = aIsUsbDevice;
		this.thePortName = aPortName;
		this.theUsageMap = aUsageMap;
		this.theAgentHSM = aAgentHsm;
		this.theListeners = aListeners;
	}

	public void run(BufferedReader aReader) throws IOException, InterruptedException {
		theLogger.info(theIsUsbDevice ? "standing in for the UPS on USB" : "standing in for the UPS on serial port " + thePortName);
		theAgentHSM.fireHsmEvent(AgentHsmSignal.COMM_ESTABLISHED);
		boolean isConnected = true;
		String aLine;
		while ((aLine = aReader.readLine()) != null) {
			String[] aWords = aLine.trim().split("\\s+");
			if (aWords[0].isEmpty() || aWords[0].startsWith("#")) {
				continue;
			}
			if (aWords[0].equals("lynx")) {
				theListeners.forEach(aListener -> aListener.setIsLynxDSP(true));
			} else if (aWords[0].equals("lost")) {
				theAgentHSM.fireHsmEvent(AgentHsmSignal.COMM_LOST);
				isConnected = false;
			} else if (aWords[0].equals("sleep")) {
				Thread.sleep((long) (Double.parseDouble(aWords[1]) * 1000));
			} else {
				if (!isConnected) {
					theAgentHSM.fireHsmEvent(AgentHsmSignal.COMM_ESTABLISHED);
					isConnected = true;
				}
				update(aWords[0], aWords[1]);
			}
		}
		theAgentHSM.fireHsmEvent(AgentHsmSignal.COMM_LOST);
	}

	private void update(String aUsageId, String aText) {
		Object aValue;
		try {
			aValue = aText.toLowerCase().startsWith("0x") ? Long.valueOf(aText.substring(2), 16) : Long.valueOf(aText);
		} catch (NumberFormatException e) {
			aValue = aText;
		}
		Object aName = (theUsageMap == null) ? null : theUsageMap.get(aUsageId);
		String aUsagePath = (aName == null) ? aUsageId : aName.toString();
		for (IDataUpdateListener aListener : theListeners) {
			if (aListener.getUsagesToBeMonitored().stream().anyMatch(aUsageId::equalsIgnoreCase)) {
				aListener.dataUpdate(aUsagePath, aUsageId, aValue, null);
			}
		}
	}
}
