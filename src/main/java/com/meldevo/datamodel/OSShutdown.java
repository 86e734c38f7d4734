/*
 * Adds two durations read from permanent storage under the OSShutdown component. Each is read on
 * its own, so a missing entry still lets the other one count.
 */
package com.meldevo.datamodel;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import org.apache.log4j.Logger;

/**
 * The shutdown durations of the applications and of the operating system, read from permanent
 * storage. A duration that cannot be read counts as 0.
 */
public class OSShutdown implements IOSShutdown {

	private static final Logger theLogger = Logger.getLogger(OSShutdown.class);
	private static final String kAppShutdownDurationKey = "AppShutdownDuration";
	private static final String kOSShutdownDurationKey = "OSShutdownDuration";
	private final ComponentID theOSShutdownComponentId = new ComponentID("OSShutdown");
	private final IPermanentStorage thePermanentStorage;

	public OSShutdown(IPermanentStorage aPS) {
		this.thePermanentStorage = aPS;
	}

	@Override
	public int getTotalAppAndOSShutdownDuration() {
		// e.g. AppShutdownDuration=120 and OSShutdownDuration=180 give 300.
		return readDuration(kAppShutdownDurationKey) + readDuration(kOSShutdownDurationKey);
	}

	private int readDuration(String aKey) {
		int aRetVal = 0;
		try {
			Object thePsVal = thePermanentStorage.readData(theOSShutdownComponentId, aKey);
			// An entry that is present but is not a whole number also counts as 0 and writes no
			// log line; only a missing entry is logged.
			if (thePsVal instanceof Integer) {
				aRetVal = (Integer) thePsVal;
			}
		} catch (StorageEntryException e) {
			theLogger.info("Could not read " + aKey + " from permanent Storage, defaulting to 0");
		}
		return aRetVal;
	}
}
