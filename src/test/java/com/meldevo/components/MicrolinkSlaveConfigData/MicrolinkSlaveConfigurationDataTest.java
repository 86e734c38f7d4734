/*
 * Checks how MicrolinkSlaveConfigurationData reads the link settings from a temporary properties
 * file, what it falls back to when entries are missing, and that it loads the bundled usage
 * dictionary.
 */
package com.meldevo.components.MicrolinkSlaveConfigData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldevo.LogCapture;
import com.meldevo.m11.arch.storage.FilePermanentStorage;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

public class MicrolinkSlaveConfigurationDataTest {

	/**
	 * Each call writes a new temporary file, so settings never carry over between cases.
	 */
	private static MicrolinkSlaveConfigurationData configFrom(String aSettings) throws Exception {
		Path aFile = Files.createTempFile("agent", ".properties");
		Files.writeString(aFile, aSettings);
		return new MicrolinkSlaveConfigurationData(new FilePermanentStorage(aFile.toString()));
	}

	@Test
	public void readsTheLinkSettingsFromTheSettingsFile() throws Exception {
		MicrolinkSlaveConfigurationData aConfig = configFrom("MicroLinkPowerSource.ProtocolId=1\n"
				+ "MicroLinkPowerSource.SerialPort=/dev/ttyUSB1\n"
				+ "MicroLinkPowerSource.LynxDSPBypassCommanded=16\n");
		// ProtocolId 1 gives a serial device; the last check shows that 4 gives a USB device.
		assertFalse(aConfig.getIsUsbDevice());
		assertEquals("/dev/ttyUSB1", aConfig.getPortName());
		assertEquals(Integer.valueOf(16), aConfig.getLynxDspCommandedBypassModifierfromPS());
		assertTrue(configFrom("MicroLinkPowerSource.ProtocolId=4\n").getIsUsbDevice());
	}

	@Test
	public void missingSettingsFallBackToTheirDefaults() throws Exception {
		// Entries under another component are not read, so every value comes from its default:
		// USB, an empty port name and a modifier of 0.
		MicrolinkSlaveConfigurationData aConfig = configFrom("OtherComponent.ProtocolId=1\n");
		assertTrue(aConfig.getIsUsbDevice());
		assertEquals("", aConfig.getPortName());
		assertEquals(Integer.valueOf(0), aConfig.getLynxDspCommandedBypassModifierfromPS());
	}

	@Test
	public void loadsTheShippedUsageDictionaryAndLogsItsVersionAndHash() throws Exception {
		try (LogCapture aLog = new LogCapture()) {
			// The dictionary loads even when the settings file is empty.
			Map<String, Serializable> aUsages = configFrom("").getMicrolinkUsageMap();
			assertEquals("24", aUsages.get("Version"));
			assertEquals("UPSStatus_BF", aUsages.get("02:0A"));
			assertEquals("LifeTimeStatus_BF", aUsages.get("02:74"));
			// The log line must hold the version followed by 32 upper-case hex digits in
			// parentheses.
			assertTrue(aLog.messages().stream().anyMatch(m -> m.matches("Version: 24\\([0-9A-F]{32}\\)")));
		}
	}
}
