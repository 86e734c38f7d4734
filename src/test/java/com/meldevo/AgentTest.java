/*
 * Drives the HSM, data models and listeners built by Agent.createListeners without the UPS link.
 * Each test writes a settings file and starts a fresh HSM in the unknown state. It then sends
 * usage values straight to the listeners that monitor them and checks the HSM states or counts
 * lines in the captured log. The capture is attached before each test and detached after it, so
 * counts cover one test only.
 */
package com.meldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldevo.components.AgentHSM.AgentHsm;
import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener;
import com.meldevo.components.MicrolinkSlaveConfigData.MicrolinkSlaveConfigurationData;
import com.meldevo.m11.arch.storage.FilePermanentStorage;
import com.meldevo.m11.arch.storage.IPermanentStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * UPS data handed to the listeners as the UPS link hands it, observed through the HSM's states and
 * the agent's log.
 */
public class AgentTest {

	/**
	 * Durations of 120 and 180 s give a total of 300, the threshold that the runtime tests
	 * straddle with 299 and 300.
	 */
	private static final String kShutdownDurations = "OSShutdown.AppShutdownDuration=120\nOSShutdown.OSShutdownDuration=180\n";
	private AgentHsm theHsm;
	private List<IDataUpdateListener> theListeners;
	private LogCapture theLog;

	@Before
	public void captureTheLog() {
		theLog = new LogCapture();
	}

	@After
	public void releaseTheLog() {
		theLog.close();
	}

	private void start(String aSettings) throws Exception {
		Path aFile = Files.createTempFile("agent", ".properties");
		Files.writeString(aFile, aSettings);
		IPermanentStorage aStorage = new FilePermanentStorage(aFile.toString());
		theHsm = new AgentHsm();
		theListeners = Agent.createListeners(aStorage, new MicrolinkSlaveConfigurationData(aStorage), theHsm);
		// Leaves the init state for the unknown state, as the link does when it starts.
		theHsm.fireHsmEvent(AgentHsmSignal.COMM_ESTABLISHED);
	}

	/**
	 * Unlike UpsLinkStandIn, passes the usage id as the path too, matches ids exactly and gives no
	 * hint.
	 */
	private void send(String aUsage, Object aValue) {
		for (IDataUpdateListener aListener : theListeners) {
			if (aListener.getUsagesToBeMonitored().contains(aUsage)) {
				aListener.dataUpdate(aUsage, aUsage, aValue, null);
			}
		}
	}

	private void assertStatusGives(long aStatus, String aState) {
		send("02:0A", aStatus);
		assertTrue(aState, theHsm.isIn(aState));
	}

	/**
	 * Polls up to 50 times at 100 ms, about 5 s, for states that may only be reached after send
	 * returns.
	 */
	private void awaitState(String aState) throws InterruptedException {
		for (int i = 0; i < 50 && !theHsm.isIn(aState); i++) {
			Thread.sleep(100);
		}
		assertTrue(aState, theHsm.isIn(aState));
	}

	@Test
	public void upsStatusGivesTheHsmStates() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		assertStatusGives(0x2002, "UPS_HIGH_EFFICIENCY_STATE");
		assertStatusGives(0x4, "UPS_ON_BATTERY_STATE");
		assertStatusGives(0x8, "UPS_BYPASS_STATE");
		assertStatusGives(0x10, "UPS_OFF_STATE");
		// The off status also leaves the on-battery state, which isIn would still report during a
		// test.
		assertFalse(theHsm.isIn("UPS_ON_BATTERY_STATE"));
	}

	@Test
	public void bypassKindFollowsItsPrecedence() throws Exception {
		start(kShutdownDurations);
		// Each line drops the bit that won on the line before, with 0x8 set throughout: 0x8000
		// wins over 0x400, 0x400 over 0x800, and 0x20 alone gives the fault state.
		assertStatusGives(0x8 | 0x8000 | 0x400 | 0x800 | 0x20, "UPS_BYPASS_FAILURE_STATE");
		assertStatusGives(0x8 | 0x400 | 0x800 | 0x20, "UPS_BYPASS_COMANDED_STATE");
		assertStatusGives(0x8 | 0x800 | 0x20, "UPS_BYPASS_MAINTENANCE_STATE");
		assertStatusGives(0x8 | 0x20, "UPS_BYPASS_FAULT_STATE");
	}

	@Test
	public void powerFailIsNotReportedWhileTesting() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		// With 0x80 set, the test expects the power-fail bit 0x4 to be ignored, so the state stays
		// online.
		assertStatusGives(0x80 | 0x4, "UPS_ONLINE_STATE");
		assertFalse(theHsm.isIn("UPS_ON_BATTERY_STATE"));
	}

	@Test
	public void lynxDspBypassKindComesFromTheSetting() throws Exception {
		// With the setting 16, status 0x28 gives the fault state before the Lynx DSP flag is set
		// and the commanded state after it.
		start(kShutdownDurations + "MicroLinkPowerSource.LynxDSPBypassCommanded=16\n");
		assertStatusGives(0x28, "UPS_BYPASS_FAULT_STATE");
		theListeners.forEach(aListener -> aListener.setIsLynxDSP(true));
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		assertStatusGives(0x28, "UPS_BYPASS_COMANDED_STATE");

		// Starting again builds a new HSM and new listeners and registers the data models again.
		// With the setting 0, Lynx status 0x28 gives the failure state, and 0x8 with 0x400 gives
		// maintenance.
		start(kShutdownDurations + "MicroLinkPowerSource.LynxDSPBypassCommanded=0\n");
		theListeners.forEach(aListener -> aListener.setIsLynxDSP(true));
		assertStatusGives(0x28, "UPS_BYPASS_FAILURE_STATE");
		assertStatusGives(0x8 | 0x400, "UPS_BYPASS_MAINTENANCE_STATE");
	}

	@Test
	public void selfTestRunsUntilItsResultShows() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		send("02:11", 0x2L);
		// The self-test state lies inside the on-battery state, so both checks hold.
		assertTrue(theHsm.isIn("UPS_SELFTEST_STATE"));
		assertTrue(theHsm.isIn("UPS_ON_BATTERY_STATE"));
		send("02:11", 0x4L);
		// The HSM is expected to go back to the online state it held when the test started.
		awaitState("UPS_ONLINE_STATE");
	}

	@Test
	public void calibrationEndsOnTheReturnFromTest() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x4, "UPS_ON_BATTERY_STATE");
		send("02:13", 0x2L);
		assertTrue(theHsm.isIn("UPS_CALIBRATING_STATE"));
		// the status while testing only changes the state the test returns to
		assertStatusGives(0x80 | 0x2, "UPS_CALIBRATING_STATE");
		send("02:13", 0x2L | 0x4L);
		send("02:0A", 0x2L);
		awaitState("UPS_ONLINE_STATE");
	}

	@Test
	public void runtimeBelowTheLowRuntimeWarningDischargesTheBattery() throws Exception {
		start(kShutdownDurations);
		// 02:31 sets the level that runtime is compared with: 299 is below 300 and discharges the
		// battery, while 300 does not.
		send("02:31", 300L);
		send("02:24", 299L);
		assertTrue(theHsm.isIn("BATT_DISCHARGED_STATE"));
		send("02:24", 300L);
		assertTrue(theHsm.isIn("BATT_NOT_DISCHARGED_STATE"));
	}

	@Test
	public void batteryLifeRaisesOneEventAndClearsTheOthers() throws Exception {
		start(kShutdownDurations);
		send("02:74", 0x1L);
		assertEquals(1, theLog.count("Event raised: Battery Life OK"));
		send("02:74", 0x2L);
		assertEquals(1, theLog.count("Event cleared: Battery Life OK"));
		assertEquals(1, theLog.count("Event raised: Battery Life Near End"));
		send("02:74", 0x2L | 0x4L);
		// Still one: EventGenerator logs no second raise of an alarm already raised, and with 0x2
		// also set, 0x4 raises no Exceeded event.
		assertEquals(1, theLog.count("Event raised: Battery Life Near End"));
		assertEquals(0, theLog.count("Event raised: Battery Life Exceeded"));
		send("02:74", 0x10L);
		// 0x10 alone clears Near End and raises Exceeded Acknowledged.
		assertEquals(1, theLog.count("Event cleared: Battery Life Near End"));
		assertEquals(1, theLog.count("Event raised: Battery Life Exceeded Acknowledged"));
	}

	@Test
	public void runtimeAgainstTheShutdownDurationGivesRuntimeEvents() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		send("02:24", 299L);
		assertEquals(1, theLog.count("Event: Insufficient Runtime"));
		assertStatusGives(0x4, "UPS_ON_BATTERY_STATE");
		send("02:24", 200L);
		assertEquals(1, theLog.count("Event: Low Runtime"));
		send("02:24", 300L);
		assertEquals(1, theLog.count("Event: Sufficient Runtime"));
	}

	@Test
	public void aTestCountsAsNotOnBatteryForRuntime() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x4, "UPS_ON_BATTERY_STATE");
		send("02:11", 0x2L);
		// Runtime 200 during a self-test started on battery gives Insufficient and not Low,
		// although isIn still reports on battery.
		send("02:24", 200L);
		assertEquals(1, theLog.count("Event: Insufficient Runtime"));
		assertEquals(0, theLog.count("Event: Low Runtime"));
	}

	@Test
	public void cachedValuesAreClearedWhenCommunicationIsLostAndEstablished() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		send("02:74", 0x1L);
		theHsm.fireHsmEvent(AgentHsmSignal.COMM_LOST);
		assertTrue(theHsm.isIn("UPS_NO_COMM_STATE"));
		theHsm.fireHsmEvent(AgentHsmSignal.COMM_ESTABLISHED);
		// Establishing communication again lands in the unknown state, not in the online state
		// held before the loss.
		assertFalse(theHsm.isIn("UPS_ONLINE_STATE"));
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		send("02:74", 0x1L);
		// The same value 1 is logged as a change from -1 both times, so the cached value was reset
		// when communication was lost and established again.
		assertEquals(2, theLog.count("LifeTimeStatus_BF (02:74) changed from -1 to 1"));
	}

	@Test
	public void aValueThatIsNotALongIsLoggedAndChangesNothing() throws Exception {
		start(kShutdownDurations);
		assertStatusGives(0x2, "UPS_ONLINE_STATE");
		// Text values are rejected: the state stays online and no event is raised. The two
		// expected log texts differ in the case of their first letter.
		send("02:0A", "0x4");
		send("02:74", "1");
		assertTrue(theHsm.isIn("UPS_ONLINE_STATE"));
		assertEquals(1, theLog.count("expected a long value for UPSStatus_BF"));
		assertEquals(1, theLog.count("Expected a long value for LifeTimeStatus_BF"));
		assertEquals(0, theLog.count("Event raised"));
	}
}
