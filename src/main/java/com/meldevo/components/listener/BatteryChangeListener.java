/*
 * Watches one device usage value as a bitfield and turns changes in it into battery-life events
 * through the event generator. dataUpdate routes updates for that usage to the handler, holding a
 * lock that all instances share. The handler compares the new Long with the last one seen. On a
 * change, it clears four battery-life events and raises the one chosen by the lowest set status
 * bit. A no-communication signal from the agent state machine resets the remembered value, so the
 * next value received fires its events again.
 */
package com.meldevo.components.listener;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class BatteryChangeListener implements IDataUpdateListener,
		IAgentHsmStateTransitionListener {

	private static Logger theLogger = Logger.getLogger(BatteryChangeListener.class);	
	/**
	 * -1 marks that no value has been seen yet; a reading equal to -1 compares as unchanged and
	 * fires nothing.
	 */
	private static final long kInvalidValue = -1;
	
	private IEventGenerator theEventGenerator;
	
	/**
	 * Static, so every instance of this class synchronizes on the same lock.
	 */
	private static final Object theMonitoredValuesLock = new Object();
	private static final String kLifeTimeStatus_BF = "02:74";
	private long thePrevLifeTimeStatus_BFValue = kInvalidValue;
	
	/**
	 * Constructor for BatteryChangeListener.
	 */
	public BatteryChangeListener(IAgentHsm aAgentHsmDataModel) {
		resetTheMonitoredValues();

		// With a null state machine, registration is skipped and no no-communication reset ever
		// arrives.
		if (aAgentHsmDataModel != null) {
			aAgentHsmDataModel.registerStateChangeListener(this);
		}
	}

	/**
	 * @see com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener#dataUpdate(String, String, Object, Object)
	 */
	@Override
	public void dataUpdate(String source, String aUsagePage, Object aNewVal, Object aAux) {
		// Only the usage page and the value are used; aAux is ignored.
		generateEvents(source, aUsagePage, aNewVal);
	}

	/**
	 * @see com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener#getUsagesToBeMonitored()
	 */
	@Override
	public ArrayList<String> getUsagesToBeMonitored()
	{
		// Requests only the one usage that generateEvents handles.
		ArrayList<String> aListToReturn = new ArrayList<String>(1);
		aListToReturn.add(kLifeTimeStatus_BF);
		return aListToReturn;
	}

	@Override
	public void setIsLynxDSP(boolean aIsLynxDSP) {
		/*
		 * This method is unnecessary for this app monitor, just has to be implemented because the IDataUpdateListener interface requires it.
		 */
	}


	private void resetTheMonitoredValues() {
		synchronized (theMonitoredValuesLock) {
			thePrevLifeTimeStatus_BFValue = kInvalidValue;
		}
	}

	private void generateEvents(String source, String aUsagePage, Object aNewVal) {
		synchronized (theMonitoredValuesLock) {
			// The match ignores case, so a usage id that differs only in letter case is still
			// handled.
			if (aUsagePage.equalsIgnoreCase(kLifeTimeStatus_BF)) {
				generateLifeTimeStatus_BF_Events(source, aUsagePage, aNewVal);
			}
		}
	}

	private void generateLifeTimeStatus_BF_Events(String source, String aUsagePage, Object aNewVal) {
		
		// Need to generate the Power Supply Battery Life Events
		if (theEventGenerator == null) {
			// Looked up lazily and cached; while the registry has none, the lookup is retried and
			// the error is logged on every update.
			theEventGenerator = (IEventGenerator) DataModelRegistry
			.getDataModel(IEventGenerator.class);
			if (theEventGenerator == null) {
				theLogger.error("Cannot retrieve EventGenerator Data Model from DataModelRegistry!");
			}
		}
		
		// trap something like NULL passed in for the LifeTimeStatus_BF value
		if (theEventGenerator != null && aNewVal instanceof Long) {
			Long aNewLifeTimeStatus_BF_Val = (Long) aNewVal;
			
			// Long.equals is compared against the boxed previous long. An unchanged value skips
			// every event call but still goes on to be stored.
			if (!aNewVal.equals(thePrevLifeTimeStatus_BFValue)) {
				theLogger.info(String.format("LifeTimeStatus_BF (%s) changed from %s to %s",source, thePrevLifeTimeStatus_BFValue, aNewLifeTimeStatus_BF_Val));
				
				// Masks are tested from 1 up to 16 and the first set bit wins; each branch clears
				// the other four events before raising its own. For example, 6 (bits 2 and 4)
				// takes the near-end branch, while 0 or 32 matches no branch and changes no event.
				if (testBitfieldBit(aNewLifeTimeStatus_BF_Val,1)) {
					theEventGenerator.batteryLifeNearEndClear();
					theEventGenerator.batteryLifeNearEndAckClear();
					theEventGenerator.batteryLifeExceededClear();
					theEventGenerator.batteryLifeExceededAckClear();
					theEventGenerator.batteryLifeOkRaise();
					
					theLogger.debug("Battery Life OK.");
				} else if (testBitfieldBit(aNewLifeTimeStatus_BF_Val,2)) {
					theEventGenerator.batteryLifeOkClear();
					theEventGenerator.batteryLifeNearEndAckClear();
					theEventGenerator.batteryLifeExceededClear();
					theEventGenerator.batteryLifeExceededAckClear();
					theEventGenerator.batteryLifeNearEndRaise();
					
					theLogger.debug("Battery Life Near End.");
				} else if (testBitfieldBit(aNewLifeTimeStatus_BF_Val,4)) {
					theEventGenerator.batteryLifeOkClear();
					theEventGenerator.batteryLifeNearEndClear();
					theEventGenerator.batteryLifeNearEndAckClear();
					theEventGenerator.batteryLifeExceededAckClear();
					theEventGenerator.batteryLifeExceededRaise();
					
					theLogger.debug("Battery Life Exceeded.");
				} else if (testBitfieldBit(aNewLifeTimeStatus_BF_Val,8)) {
					theEventGenerator.batteryLifeOkClear();
					theEventGenerator.batteryLifeNearEndClear();
					theEventGenerator.batteryLifeExceededClear();
					theEventGenerator.batteryLifeExceededAckClear();
					theEventGenerator.batteryLifeNearEndAckRaise();

					theLogger.debug("Battery Life Near End Acknowledged.");
				} else if (testBitfieldBit(aNewLifeTimeStatus_BF_Val,16)) {
					theEventGenerator.batteryLifeOkClear();
					theEventGenerator.batteryLifeNearEndClear();
					theEventGenerator.batteryLifeNearEndAckClear();
					theEventGenerator.batteryLifeExceededClear();
					theEventGenerator.batteryLifeExceededAckRaise();

					theLogger.debug("Battery Life Exceeded Acknowledged.");
				}
			}
			
			// Stored even when no branch matched, so a repeat of an unmatched value stays silent.
			thePrevLifeTimeStatus_BFValue = aNewLifeTimeStatus_BF_Val;
		} else {
			// Reached for a value that is not a Long and also when no event generator could be
			// found; the previous value is left as it was.
			theLogger.error("Expected a long value for LifeTimeStatus_BF");			
		}
	}
	
	private boolean testBitfieldBit(long bitfield, long bit) {
		// bit is used as a mask, so with a single-bit mask this is true when that bit is set. For
		// example, 5 & 4 gives 4, which is true, and 5 & 2 gives 0, which is false.
		return ((bitfield & bit) == bit);
	}

	/*
	 * Implement stateTransitionNotify method from the IAgentHsmStateTransitionListener interface.
	 */
	@Override
	public void stateTransitionNotify(StateTransitionSignal aSignal) {
		// On receipt of StateTransitionSignal XXX_TO_NO_COMM reset the monitored values.
		// This is so that we can ignore any garbage values we may receive when communications
		// to the UPS are lost.
		if (aSignal == StateTransitionSignal.XXX_TO_NO_COMM) {
			theLogger.debug("BatteryChangeListener - received no comms signal resetting monitored values.");
			// The reset takes the shared lock, so it cannot interleave with an update being
			// processed.
			resetTheMonitoredValues();
		}
	}
}
