/*
 * Loads the properties file once, when it is constructed, and answers every read from memory, so
 * later changes to the file are not seen.
 */
package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.component.ComponentID;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Permanent storage kept in a Java properties file, one entry per line as
 * &lt;component name&gt;.&lt;key&gt;=&lt;value&gt;. A whole number is read as an Integer, any other
 * value as its text.
 */
public class FilePermanentStorage implements IPermanentStorage {

	private final Properties theEntries = new Properties();

	public FilePermanentStorage(String aFileName) throws IOException {
		try (InputStream is = new FileInputStream(aFileName)) {
			theEntries.load(is);
		}
	}

	@Override
	public Object readData(ComponentID aComponentId, String aKey) throws StorageEntryException {
		// e.g. ComponentID("OSShutdown") with the key AppShutdownDuration looks up
		// OSShutdown.AppShutdownDuration.
		String anEntryName = aComponentId.getName() + "." + aKey;
		String aValue = theEntries.getProperty(anEntryName);
		if (aValue == null) {
			throw new StorageEntryException("no entry " + anEntryName);
		}
		aValue = aValue.trim();
		try {
			// "16" becomes Integer 16, while "0x10" or a number outside the int range stays text.
			return Integer.valueOf(aValue);
		} catch (NumberFormatException e) {
			return aValue;
		}
	}
}
