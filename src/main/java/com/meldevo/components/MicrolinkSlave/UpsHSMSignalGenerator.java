/*
 * Turns monitored UPS status readings into agent HSM signals. Whatever delivers data calls
 * dataUpdate for each of the six paths returned by getUsagesToBeMonitored. generateEvents routes
 * each value by path to a handler, which compares it with a cached previous value and fires
 * signals only on a change; afterwards it re-derives the battery-discharged state from the cached
 * runtime remaining and warning setting. When a self-test or calibration ends, a background
 * CheckTestResultThread polls the cached test status for up to about ten seconds before firing the
 * end signal. The cached values share one lock, and HSM transitions reported to
 * stateTransitionNotify clear caches so that the next readings count as new.
 */
package com.meldevo.components.MicrolinkSlave;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.interfaces.IMicrolinkSlaveConfigData;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UpsHSMSignalGenerator implements IDataUpdateListener, IAgentHsmStateTransitionListener {

	private static final Logger theLogger = Logger.getLogger(UpsHSMSignalGenerator.class );
	private IAgentHsm theAgentHSM; 
	
	/**
	 * Static, so every instance of this class shares this one lock. It guards the cached previous
	 * values, which the data-update path and the background result-check threads both read and
	 * write.
	 */
	private static final Object theMonitoredValuesLock = new Object();
	/**
	 * Marks a cache slot as having no reading yet. testBitfieldBit treats any value not above -1
	 * as having no bits set, so an empty slot never looks like an active flag.
	 */
	private static final long kInvalidValue = -1;
	
	/**
	 * Paths are matched against the powerDevicePath argument without regard to case; the usagePath
	 * argument is used only in log messages.
	 */
	private static final String kUPSStatus_BF = "02:0A";
	private static final String kInputStatus_BF = "02:16";
	private static final String kRunTimeCalibrationStatus_BF = "02:13";
	private static final String kReplaceBatteryTestStatus_BF= "02:11";
	private static final String kRuntimeRemaining = "02:24";
	private static final String kLowRuntimeWarningSetting = "02:31";
	
	// previous values of status data used to generate events when states change.
	private long thePrevUPSStatus_BFValue = kInvalidValue;
	private long thePrevInputStatus_BFValue = kInvalidValue;
	
	private long thePrevReplaceBatteryTestStatus_BFValue = kInvalidValue;	// used to check second time around to generate 
	private long thePrevRunTimeCalibrationStatus_BFValue = kInvalidValue;	// self test end event;

	private long thePrevRunTimeRemainingValue = kInvalidValue;
	private long thePrevLowRunTimeRunWarningSettingValue = kInvalidValue;
	/**
	 * Starts as UNKNOWN, so the first state generateLowBatteryEvent computes always differs from
	 * it and fires a signal.
	 */
	private AgentHsmSignal thePrevBatteryChargeState = AgentHsmSignal.UNKNOWN;	
	
	/**
	 * Set through setIsLynxDSP; when true, the bypass flags are derived from
	 * getBypassModifierForLynx instead of from the raw status bits.
	 */
	private boolean theIsLynxDSP = false;
	private IMicrolinkSlaveConfigData theMicrolinkSlaveConfigData;
	
	/**
	 * Fields are assigned before the HSM registration, so the HSM cannot call
	 * stateTransitionNotify on a half-built object.
	 */
	public UpsHSMSignalGenerator(IAgentHsm theAgentHSM, IMicrolinkSlaveConfigData argMicrolinkSlaveConfigData) {
		this.theAgentHSM = theAgentHSM;
		this.theMicrolinkSlaveConfigData = argMicrolinkSlaveConfigData;
		resetTheMonitoredValues();
		this.theAgentHSM.registerStateChangeListener(this);
	}

	private void resetTheMonitoredValues() {
		synchronized (theMonitoredValuesLock) {
			thePrevUPSStatus_BFValue = kInvalidValue;
			thePrevReplaceBatteryTestStatus_BFValue = kInvalidValue;
			thePrevRunTimeCalibrationStatus_BFValue = kInvalidValue;
			thePrevInputStatus_BFValue = kInvalidValue;
			
			thePrevRunTimeRemainingValue = kInvalidValue;
			thePrevLowRunTimeRunWarningSettingValue = kInvalidValue;
			thePrevBatteryChargeState = AgentHsmSignal.UNKNOWN;
		}
	}

	@Override
	public void dataUpdate(String usagePath, String powerDevicePath, Object value, Object hint) {
		// The hint argument is ignored; all routing depends on powerDevicePath.
		generateEvents(usagePath, powerDevicePath, value);
	}

	@Override
	public ArrayList<String> getUsagesToBeMonitored() {
		// A new list is built on each call, so callers can change it without touching this object.
		ArrayList<String> monitorARL = new ArrayList<String>(1);
		monitorARL.add(kUPSStatus_BF);
		monitorARL.add(kInputStatus_BF);
		monitorARL.add(kReplaceBatteryTestStatus_BF);
		monitorARL.add(kRunTimeCalibrationStatus_BF);
		monitorARL.add(kRuntimeRemaining);
		monitorARL.add(kLowRuntimeWarningSetting);
		return monitorARL;
	}

	
	/**
	 * Runs as one step under the shared lock, so a result-check thread never sees a half-updated
	 * cache. Every HSM signal fired by the handlers is fired while the lock is held.
	 */
	private void generateEvents(String usagePath, String powerDevicePath, Object value) {
		
		synchronized (theMonitoredValuesLock) {
			// An unmatched path updates no cache, yet the low-battery check below still runs.
			if (powerDevicePath.equalsIgnoreCase(kUPSStatus_BF)) {
				generateUPSStatus_BF_Events(usagePath, powerDevicePath, value);
			}
			else if (powerDevicePath.equalsIgnoreCase(kInputStatus_BF)) {
				generateInputStatus_BF_Events(usagePath, powerDevicePath, value);
			}
			else if (powerDevicePath.equalsIgnoreCase(kReplaceBatteryTestStatus_BF)) {
				generateReplaceBatteryTestStatus_BF_Events(usagePath, powerDevicePath, value);
			}
			else if (powerDevicePath.equalsIgnoreCase(kRunTimeCalibrationStatus_BF)) {
				generateRunTimeCalibrationStatus_BF_Events(usagePath, powerDevicePath, value);
			}
			else if (powerDevicePath.equalsIgnoreCase(kRuntimeRemaining)) {
				updateRuntimeRemainingValue(usagePath, powerDevicePath, value);
			}
			else if (powerDevicePath.equalsIgnoreCase(kLowRuntimeWarningSetting)) {
				updateCachedLowRuntimeWarningSettingValue(usagePath, powerDevicePath, value);
			}
			//dont forget to generate the low battery event after the above processing
			generateLowBatteryEvent();
		}
	}

	private void generateUPSStatus_BF_Events(String usagePath, String powerDevicePath, Object value) {
		// A non-Long value, or a missing HSM, skips both the signals and the cache update, so the
		// last good value stays cached.
		if (theAgentHSM != null && value instanceof Long) {
			Long currUPSStatusValue = (Long) value;
			// The long cache is boxed to a Long for this equals call. A repeated value fires
			// nothing, but it is still stored below.
			if(!value.equals(thePrevUPSStatus_BFValue))	{
				theLogger.debug(String.format("UPSStatus_BF (%s) changed from %s to %s", usagePath, thePrevUPSStatus_BFValue, currUPSStatusValue));
				
				boolean bit1 = testBitfieldBit(currUPSStatusValue, 0x01);
				boolean bit2 = testBitfieldBit(currUPSStatusValue, 0x02);
				boolean bit4 = testBitfieldBit(currUPSStatusValue, 0x04);
				boolean bit8 = testBitfieldBit(currUPSStatusValue, 0x08);
				boolean bit16 = testBitfieldBit(currUPSStatusValue, 0x10);
				boolean bit32 = testBitfieldBit(currUPSStatusValue, 0x20);
				boolean bit64 = testBitfieldBit(currUPSStatusValue, 0x40);
				boolean bit128 = testBitfieldBit(currUPSStatusValue, 0x80);
				boolean bit256 = testBitfieldBit(currUPSStatusValue, 0x100);	
				
				boolean monbypassInterlockActive = testBitfieldBit(currUPSStatusValue, 0x400);
				boolean monbypassMaintenance = testBitfieldBit(currUPSStatusValue, 0x800); // Maintenance bypass active
				boolean monSystemInHighEfficiencyMode = testBitfieldBit(currUPSStatusValue, 0x2000);
				boolean monbypassFail = testBitfieldBit(currUPSStatusValue, 0x8000);
				
				// Example: with bit 0x08 set and a configured modifier of 0x10, the code is 0x408,
				// so only monbypassInterlockActive is true and UPS_BYPASS_COMANDED fires below.
				// Without the 0x10 modifier but with 0x20 set, the code is 0x28, which gives
				// UPS_BYPASS_FAILURE.
				if(theIsLynxDSP)
				{
					int BypasscodeForLynx = getBypassModifierForLynx(bit8,bit32);
					monbypassInterlockActive = BypasscodeForLynx == 0x408;
					monbypassMaintenance 	 = BypasscodeForLynx == 0x808;
					monbypassFail			 = BypasscodeForLynx == 0x28;
				}
				
				// True only when bit 0x80 was set in the previous cached value and is clear now. A
				// cache still at -1 counts as bit clear, so the first reading after a reset never
				// counts as a return from test.
				boolean justReturningFromTest = (!bit128 && testBitfieldBit(thePrevUPSStatus_BFValue,0x80));
				if (justReturningFromTest)	{
					theLogger.info("returning from test");
					// Reads the test-status caches as they stand now. If one shows its in-progress
					// bit 0x02, a check thread is started that fires the matching end signal.
					boolean PreviousIsCalibration = testBitfieldBit(thePrevRunTimeCalibrationStatus_BFValue,0x2);
					boolean PreviousIsSelfTest 	  = testBitfieldBit(thePrevReplaceBatteryTestStatus_BFValue,0x2);
					if (PreviousIsCalibration || PreviousIsSelfTest)
					{
						CheckTestResultThread checkThread = new CheckTestResultThread(PreviousIsSelfTest);
						new Thread(checkThread).start();
					}
				}
				// On the update that marks a return from test, neither online signal fires, even
				// when bit 0x02 is set.
				if (bit2 && !justReturningFromTest)
				{
					// Several signals can fire from one value, in this order: online or high
					// efficiency, power fail, bypass variant, off. Example: 0x0A (bits 0x02 and
					// 0x08, no mode or bypass flags) fires UPS_ONLINE and then UPS_BYPASS.
					if (monSystemInHighEfficiencyMode) {
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_HIGH_EFFICIENCY);
					} else {
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_ONLINE);
					}
				}
				// Power fail is held back while bit 0x80 is set.
				if (bit4 && !bit128)
					theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_POWERFAIL);
				if (bit8)					//  normal bypass condition
				{
					// The first matching flag wins, so failure outranks commanded, maintenance and
					// fault.
					if (monbypassFail) 
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_FAILURE);
					else if (monbypassInterlockActive) 
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_COMANDED);
					else if (monbypassMaintenance) 
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_MAINTENANCE);
					else if (bit32) 
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_FAULT);
					else 
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS);
				}
				if (bit16)
					theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_OFF);
			}
			thePrevUPSStatus_BFValue = currUPSStatusValue;
		}
		else {
			theLogger.error("expected a long value for UPSStatus_BF");
		}
	}
	
	/**
	 * Returns 0x808 when bit8 is false. The caller only reads the bypass flags under bit8, so that
	 * default never changes a signal.
	 */
	private int getBypassModifierForLynx(boolean bit8, boolean bit32)
	{
		int bypassModifier = 0x808;
		if (bit8)
		{		
			Integer bypassModifierfromPS = theMicrolinkSlaveConfigData.getLynxDspCommandedBypassModifierfromPS();
			// A null modifier from the config data is treated like any value other than 0x10.
			if(null != bypassModifierfromPS && 0x10 == bypassModifierfromPS.intValue())
				bypassModifier = 0x408;
			else if(bit32) 
				bypassModifier = 0x28;
			else
				bypassModifier = 0x808;
		}
		return bypassModifier;
	}
	
	private void generateInputStatus_BF_Events(String usagePath, String powerDevicePath, Object value) {
		if (theAgentHSM != null && value instanceof Long) {
			Long currInputStatusValue = (Long) value;
			// This handler only refreshes the cache; no HSM signal is fired from input status.
			if(!value.equals(thePrevInputStatus_BFValue)) {
				theLogger.debug(String.format("InputStatus_BF (%s) changed from %s to %s", usagePath, thePrevInputStatus_BFValue, currInputStatusValue));
				
				boolean bit1 = testBitfieldBit(currInputStatusValue, 0x01);
				boolean bit2 = testBitfieldBit(currInputStatusValue, 0x02);
				boolean bit4 = testBitfieldBit(currInputStatusValue, 0x04);
				boolean bit8 = testBitfieldBit(currInputStatusValue, 0x08);
				boolean bit16 = testBitfieldBit(currInputStatusValue, 0x10);
				boolean bit32 = testBitfieldBit(currInputStatusValue, 0x20);
				boolean bit64 = testBitfieldBit(currInputStatusValue, 0x40);
				boolean bit128 = testBitfieldBit(currInputStatusValue, 0x80);
				boolean bit256 = testBitfieldBit(currInputStatusValue, 0x100);
				boolean bit512 = testBitfieldBit(currInputStatusValue, 0x200);
				boolean bit1024 = testBitfieldBit(currInputStatusValue, 0x400);
				boolean bit2048 = testBitfieldBit(currInputStatusValue, 0x800);
				boolean bit4096 = testBitfieldBit(currInputStatusValue, 0x1000);
				boolean bit8192 = testBitfieldBit(currInputStatusValue, 0x2000);
				
			}
			thePrevInputStatus_BFValue = currInputStatusValue;
		}
		else {
			// A rejected value here goes to standard output rather than to the logger, unlike the
			// UPS status handler.
			System.out.println("expected a long value for InputStatus_BF");
		}
	}
	
	private void generateReplaceBatteryTestStatus_BF_Events(String usagePath, String powerDevicePath, Object value) {
		if(theAgentHSM != null && value instanceof Long) {
			Long currReplaceBatteryTestStatusValue = (Long) value;
			if(!value.equals(thePrevReplaceBatteryTestStatus_BFValue)) {
				theLogger.info(String.format("ReplaceBatteryTestStatus_BF (%s) changed from %s to %s", usagePath, thePrevReplaceBatteryTestStatus_BFValue, currReplaceBatteryTestStatusValue));
			
				boolean bit1 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x01);
				boolean bit2 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x02);
				boolean bit4 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x04);
				boolean bit8 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x08);
				boolean bit16 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x10);
				boolean bit32 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x20);		
				boolean bit64 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x40);
				boolean bit128 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x80);
				boolean bit256 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x100);
				boolean bit512 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x200);
				boolean bit1024 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x400);
				boolean bit2048 = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x800);
				
				// A previous cache of -1 reads as not in progress, so a first reading with bit
				// 0x02 set fires UPS_SELFTEST_START.
				boolean wasSelfTestInProgress = testBitfieldBit(thePrevReplaceBatteryTestStatus_BFValue, 0x2);
				boolean isSelfTestInProgress = testBitfieldBit(currReplaceBatteryTestStatusValue, 0x02);
				if (wasSelfTestInProgress != isSelfTestInProgress) {
					if (isSelfTestInProgress) { // test started
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_SELFTEST_START);
					}
					else {// test has finished
						// The end signal is left to a background thread, because the pass or fail
						// bits may arrive in later updates. The thread cannot read the cache until
						// this update releases the lock.
						CheckTestResultThread checkThread = new CheckTestResultThread(true);
						new Thread(checkThread).start();
					}
				}
			}
			thePrevReplaceBatteryTestStatus_BFValue = currReplaceBatteryTestStatusValue;
		}
		else {
			System.out.println("expected a long value for ReplaceBatteryTestStatus_BF");
		}
	}
	
	
	private void generateRunTimeCalibrationStatus_BF_Events(String usagePath, String powerDevicePath, Object value) {
		if(theAgentHSM != null && value instanceof Long) {
			Long currRunTimeCalibrationStatusValue = (Long) value;
			if(!value.equals(thePrevRunTimeCalibrationStatus_BFValue)) {
				theLogger.info(String.format("RunTimeCalibrationStatus_BF (%s) changed from %s to %s", usagePath, thePrevRunTimeCalibrationStatus_BFValue, currRunTimeCalibrationStatusValue));
				
				boolean bit1 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x01);
				boolean bit2 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x02);
				boolean bit4 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x04);
				boolean bit8 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x08);
				boolean bit16 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x10);
				boolean bit32 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x20);
				boolean bit64 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x40);
				boolean bit128 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x80);
				boolean bit256 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x100);
				boolean bit512 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x200);
				boolean bit1024 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x400);
				boolean bit2048 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x800);
				boolean bit4096 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x1000);
				boolean bit8192 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x2000);
				boolean bit16384 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x4000);
				boolean bit32768 = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x8000);
				theLogger.warn(String.format("rtc pending(%s), in progress(%s), passed(%s), failed(%s), refused(%s), aborted(%s), load low(%s)",
					bit1,bit2,bit4,bit8,bit16,bit32,bit16384));
				
				// Range check on the whole value: 0x800 is logged, while 0x4001 is not.
				if(0x400 <= currRunTimeCalibrationStatusValue &&
					currRunTimeCalibrationStatusValue <= 0x4000)
				{
					theLogger.warn("value " + currRunTimeCalibrationStatusValue );
				}
				
				// Mirrors the self-test handler, using the calibration cache and signals. Both
				// handlers test bit 0x02.
				boolean wasCalibrationInProgress = testBitfieldBit(thePrevRunTimeCalibrationStatus_BFValue, 0x2);
				boolean isCalibrationInProgress = testBitfieldBit(currRunTimeCalibrationStatusValue, 0x2);
				if (wasCalibrationInProgress != isCalibrationInProgress) {
					if (isCalibrationInProgress) { // test started
						theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_CALIBRATION_START);
					}
					else {// test has finished
						// The false argument tells the thread to poll the calibration cache and
						// fire UPS_CALIBRATION_END.
						CheckTestResultThread checkThread = new CheckTestResultThread(false);
						new Thread(checkThread).start();
					}
				}
			}
			thePrevRunTimeCalibrationStatus_BFValue = currRunTimeCalibrationStatusValue;
		}
		else {
			System.out.println("expected a long value for RunTimeCalibrationStatus_BF");
		}
	}
	
	private void generateLowBatteryEvent() {
		// Nothing happens until both the runtime remaining and the warning setting have been
		// cached since the last reset.
		if(theAgentHSM != null && thePrevLowRunTimeRunWarningSettingValue != kInvalidValue && thePrevRunTimeRemainingValue != kInvalidValue) {
			AgentHsmSignal currentBatteryState;
			// The comparison is strict. Example: runtime 300 with warning 600 gives
			// BATT_DISCHARGED, while 600 with 600 gives BATT_NOT_DISCHARGED.
			if(thePrevRunTimeRemainingValue < thePrevLowRunTimeRunWarningSettingValue)
				currentBatteryState = AgentHsmSignal.BATT_DISCHARGED;
			else
				currentBatteryState = AgentHsmSignal.BATT_NOT_DISCHARGED;
				
			// Fires only when the derived state changes, so a steady runtime does not repeat the
			// signal.
			if(currentBatteryState != thePrevBatteryChargeState) {
				switch(currentBatteryState){
				case BATT_DISCHARGED:
					theLogger.debug(String.format("RuntimeRemaining value (%d) < Low Runtime Warning Setting (%d) -> BATT_DISCHARGED event generated", thePrevRunTimeRemainingValue, thePrevLowRunTimeRunWarningSettingValue));
					theAgentHSM.fireHsmEvent(AgentHsmSignal.BATT_DISCHARGED);
					break;
				case BATT_NOT_DISCHARGED:	
					theLogger.debug(String.format("RuntimeRemaining value (%d) > Low Runtime Warning Setting (%d) -> BATT_NOT_DISCHARGED event generated", thePrevRunTimeRemainingValue, thePrevLowRunTimeRunWarningSettingValue));
					theAgentHSM.fireHsmEvent(AgentHsmSignal.BATT_NOT_DISCHARGED);
					break;
				}
			}	
			thePrevBatteryChargeState = currentBatteryState;
		}
	}
	
	/**
	 * Only caches the value; generateEvents runs the low-battery check after this returns.
	 */
	private void updateRuntimeRemainingValue(String usagePath, String powerDevicePath, Object value) {
		if(value instanceof Long) {
			long currentRuntimeRemainingValue = (Long) value;
			if(currentRuntimeRemainingValue != thePrevRunTimeRemainingValue) {
				theLogger.debug(String.format("RuntimeRemainingValue (%s) changed from %d to %d", usagePath, thePrevRunTimeRemainingValue, currentRuntimeRemainingValue));
			}
			thePrevRunTimeRemainingValue = currentRuntimeRemainingValue;
		}
		else {
			theLogger.debug("expected a long value for RuntimeRemainingValue");
		}
	}
	
	private void updateCachedLowRuntimeWarningSettingValue(String usagePath, String powerDevicePath, Object value) {
		if(theAgentHSM != null && value instanceof Long) {
			long currentRunTimewarningValue = (Long) value;
			if(currentRunTimewarningValue != thePrevLowRunTimeRunWarningSettingValue) {
				theLogger.debug(String.format("LowRuntimeRunWarningSetting (%s) changed from %d to %d", usagePath, thePrevLowRunTimeRunWarningSettingValue, currentRunTimewarningValue));
			}
			thePrevLowRunTimeRunWarningSettingValue = currentRunTimewarningValue;
		}
		else {
			theLogger.debug("expected a long value for LowRunTimeRunWarningSetting");
		}
	}
	
	/**
	 * Example: value 0x0A with mask 0x02 gives true, and with mask 0x04 gives false. A value of -1
	 * or lower gives false for any mask.
	 */
	private boolean testBitfieldBit(long bitfieldValue, long lngBitfieldBitMask) {
		boolean result = false;
		if(bitfieldValue > kInvalidValue)	{
			result = ((bitfieldValue & lngBitfieldBitMask) == lngBitfieldBitMask);
		}
		return result;
	}

	@Override
	public void stateTransitionNotify(StateTransitionSignal transitionSignal) {
		theLogger.debug(String.format("stateTransitionNotify() -called", transitionSignal));
		// Only the signals listed here cause a reset; every other transition is ignored.
		switch(transitionSignal){
		case INIT_TO_COMM_EST:
		case XXX_TO_COMM_EST:
		case XXX_TO_NO_COMM:
			theLogger.debug("UpsHSMSignalGenerator - received no comms signal resetting monitored values.");
			// A full reset means the first reading of each path afterwards counts as a change and
			// can fire its signals again.
			resetTheMonitoredValues();
			break;	
		case SELF_TEST_PENDING_TO_XXX:
		case RUN_TIME_CALIBRATION_TEST_PENDING_TO_XXX:
			theLogger.debug("UpsHSMSignalGenerator - transitioning from SelfTest/RTC resetting cached runtime value so that if required the runtime remaining signals get generated again.");
			// Test-status caches and the warning setting are kept here, so the test start and end
			// logic still sees the old state.
			resetTheRuntimeAndUpsStatusvalues();
			break;
		}
	}

	/**
	 * After this clears the cached battery state, the discharged or not-discharged signal fires
	 * again once a new runtime value is cached.
	 */
	private void resetTheRuntimeAndUpsStatusvalues() {
		synchronized (theMonitoredValuesLock) {
			thePrevUPSStatus_BFValue = kInvalidValue;
			thePrevInputStatus_BFValue = kInvalidValue;
			thePrevRunTimeRemainingValue = kInvalidValue;
			thePrevBatteryChargeState = AgentHsmSignal.UNKNOWN;
		}
	}
	
	
	@Override
	public void setIsLynxDSP(boolean theIsLynxDSP) {
		// Written without taking the shared lock.
		this.theIsLynxDSP = theIsLynxDSP;
	}
	
	/**
	 * Each finished test gets its own thread. The runnable reads the outer cache under the shared
	 * lock and fires its signal through the outer HSM.
	 */
	private class CheckTestResultThread implements Runnable {
		
		/**
		 * True selects the self-test cache and UPS_SELFTEST_END; false selects the calibration
		 * cache and UPS_CALIBRATION_END.
		 */
		boolean theIsSelfTestCheckThread;
		
		public CheckTestResultThread(boolean argIsSelfTestCheckThread) {
			this.theIsSelfTestCheckThread = argIsSelfTestCheckThread;
		}
		
		private static final long kOneSecond = 1000;
		private static final long kTestStatusResultMask = 0x3C;	// testBitfield bits 2-5 (0 based numbering)

		@Override
		public void run() {
			theLogger.info(String.format("CheckTestResultThread(%b) - started", theIsSelfTestCheckThread));
			boolean isResultValid = false;
			int numChecks = 10;	// 10 seconds worth of tries
			long lastStatus = kInvalidValue;
			// The loop runs at most ten times and stops early once a result bit is seen. Each pass
			// sleeps one second, including the pass that found the result.
			while (numChecks-- > 0 && !isResultValid) {
				synchronized (theMonitoredValuesLock) {
					if (theIsSelfTestCheckThread)
						lastStatus = thePrevReplaceBatteryTestStatus_BFValue;
					else
						lastStatus = thePrevRunTimeCalibrationStatus_BFValue;
					// Example: 0x04 & 0x3C gives 0x04, which is valid. 0x02 (still in progress)
					// gives 0, which is not. A cache reset to -1 has all mask bits set, so it also
					// counts as valid.
					isResultValid = ((lastStatus & kTestStatusResultMask) > 0);					
				}
				try {
					// Sleeps after releasing the lock, so data updates are not blocked while the
					// thread waits.
					Thread.sleep(kOneSecond);
				} catch (InterruptedException e) {
				}					
			}
			theLogger.info(String.format("CheckTestResultThread() - Test result is valid = %b", isResultValid));
			
			// The end signal fires whether or not a result was seen within the ten tries; the
			// validity is only logged.
			if(theIsSelfTestCheckThread) 
			{
				theLogger.warn(String.format("self test %d",lastStatus));
				theLogger.info(String.format("CheckTestResultThread() - last checked ReplaceBatteryTestStatus_BF = %d", lastStatus));
				theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_SELFTEST_END);
			}
			else 
			{
				theLogger.warn(String.format("runtime cal %d",lastStatus));
				theLogger.info(String.format("CheckTestResultThread() - last checked RunTimeCalibrationStatus_BF = %d", lastStatus));
				theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_CALIBRATION_END);
			}
		}
		
	}

	
}
