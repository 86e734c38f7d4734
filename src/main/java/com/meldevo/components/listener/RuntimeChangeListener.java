/*
 * Turns remaining-runtime updates from the device into sufficient, insufficient and low-runtime
 * events through the event generator. Each Long value for the one monitored usage is handled under
 * a lock that all instances share. It is paired with the app-and-OS shutdown duration as a
 * threshold, and with whether the agent state machine is on battery outside calibration and
 * self-test. When any of these three inputs differs from what was last stored and all three are
 * known, a three-state machine decides whether to log an event and move to a new state. A
 * no-communication signal clears the stored inputs but keeps the current runtime state.
 */
package com.meldevo.components.listener;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IDataUpdateListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RuntimeChangeListener implements IDataUpdateListener, IAgentHsmStateTransitionListener {

	private static Logger theLogger = Logger.getLogger(RuntimeChangeListener.class);	
	/**
	 * -1 marks an input as not yet known, so a runtime or threshold equal to -1 keeps event
	 * evaluation off.
	 */
	private static final long kInvalidValue = -1;
	
	private IEventGenerator theEventGenerator;
	private IOSShutdown theOSShutdownDataModel;
	/**
	 * Stays null when the constructor gets a null state machine, which sends every update to the
	 * trace log.
	 */
	private IAgentHsm theAgentHSM;
	
	/**
	 * Static, so every instance synchronizes on the same lock.
	 */
	private static final Object theMonitoredValuesLock = new Object();
	private static final String kRuntimeRemainingUsage = "02:24";
	private long thePrevRuntimeRemainingValue = kInvalidValue;
	private long thePrevInsufficientRuntimeThreshold = kInvalidValue;
	/**
	 * Null means unknown and always counts as a change on the next update.
	 */
	private Boolean thePrevIsUpsOnBattery = null;

	private static final int kSufficientRuntime = 0;
	private static final int kInsufficientRuntime = 1;
	private static final int kLowRuntime = 2;
	/**
	 * resetTheMonitoredValues does not touch this field. After a communication loss, evaluation
	 * resumes from the state held before it, and only a real transition logs an event.
	 */
	private int thePreviousRuntimeState = kSufficientRuntime;
	
	/**
	 * Constructor for RuntimeChangeListener.
	 */
	public RuntimeChangeListener(IAgentHsm aAgentHsmDataModel) {
		resetTheMonitoredValues();

		if (aAgentHsmDataModel != null) {
			aAgentHsmDataModel.registerStateChangeListener(this);
			theAgentHSM = aAgentHsmDataModel;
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
		ArrayList<String> aListToReturn = new ArrayList<String>(1);
		aListToReturn.add(kRuntimeRemainingUsage);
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
			thePrevRuntimeRemainingValue = kInvalidValue;
			thePrevInsufficientRuntimeThreshold = kInvalidValue;
			thePrevIsUpsOnBattery = null;
		}
	}

	private void generateEvents(String source, String aUsagePage, Object aNewVal) {
		synchronized (theMonitoredValuesLock) {
			if (aUsagePage.equalsIgnoreCase(kRuntimeRemainingUsage)) {
				generateRuntimeRemainingEvents(source, aUsagePage, aNewVal);
			}
		}
	}

	private void generateRuntimeRemainingEvents(String source, String aUsagePage, Object aNewVal) {
		// Need to generate the runtime events
		if (theEventGenerator == null) {
			// Both data models are looked up lazily and cached, and each lookup is retried on
			// every update while it returns null.
			theEventGenerator = (IEventGenerator) DataModelRegistry
			.getDataModel(IEventGenerator.class);
		}

		if (theOSShutdownDataModel == null) {
			theOSShutdownDataModel = (IOSShutdown) DataModelRegistry
		.getDataModel(IOSShutdown.class);
		}

		// The data models and the HSM may be unavailable
		if (theEventGenerator != null && theOSShutdownDataModel != null && theAgentHSM != null 
				&& aNewVal instanceof Long) {
			// trap something like NULL passed in for the RuntimeRemaining value
			Long aNewRuntimeRemainingValue = (Long) aNewVal;
			// Read fresh on each update, so a change in the shutdown duration alone can trigger a
			// new evaluation.
			int anInsufficientRuntimeThreshold = theOSShutdownDataModel.getTotalAppAndOSShutdownDuration();
			// During calibration or self-test this is false, so a runtime shortfall then counts as
			// insufficient rather than low.
			boolean isUpsOnBattery = theAgentHSM.isIn("UPS_ON_BATTERY_STATE") &&
                                     !theAgentHSM.isIn("UPS_CALIBRATING_STATE") &&
                                     !theAgentHSM.isIn("UPS_SELFTEST_STATE");

			// Only act if any of the following values have changed
			if (aNewRuntimeRemainingValue != thePrevRuntimeRemainingValue ||
			    thePrevInsufficientRuntimeThreshold != anInsufficientRuntimeThreshold ||
                thePrevIsUpsOnBattery == null ||
                isUpsOnBattery != thePrevIsUpsOnBattery.booleanValue()) {
                // Every differing value is stored, so the events below see all three as they are now.
                if (aNewRuntimeRemainingValue != thePrevRuntimeRemainingValue) {
                    // != unboxes the Long and compares values, so the first update after a reset
                    // always logs a change from -1.
                    theLogger.debug(String.format("RuntimeRemaining (%s) changed from %s to %s",source, thePrevRuntimeRemainingValue, aNewRuntimeRemainingValue));
                    thePrevRuntimeRemainingValue = aNewRuntimeRemainingValue;
                }
                if (thePrevInsufficientRuntimeThreshold != anInsufficientRuntimeThreshold) {
                    theLogger.debug(String.format("InsufficientRuntimeThreshold (App and OS SF Duration) changed from %s to %s",thePrevInsufficientRuntimeThreshold, anInsufficientRuntimeThreshold));
                    thePrevInsufficientRuntimeThreshold = anInsufficientRuntimeThreshold;
                }
                if (thePrevIsUpsOnBattery == null || isUpsOnBattery != thePrevIsUpsOnBattery.booleanValue()) {
                	if (thePrevIsUpsOnBattery == null) {
                		theLogger.debug(String.format("is UPS On battery changed from NULL to %b",isUpsOnBattery));
                	} else {
                		theLogger.debug(String.format("is UPS On battery changed from %b to %b",thePrevIsUpsOnBattery, isUpsOnBattery));
                	}
                	
                    thePrevIsUpsOnBattery = isUpsOnBattery;
                }

                // We should generate appropriate Events if we have actual useful values to work with
                if (thePrevInsufficientRuntimeThreshold != kInvalidValue && thePrevRuntimeRemainingValue != kInvalidValue && thePrevIsUpsOnBattery != null) {
                    // Equality counts as sufficient: with a threshold of 180, a runtime of 180 is
                    // sufficient and 179 is not.
                    boolean isSufficientRuntime = (thePrevRuntimeRemainingValue >= thePrevInsufficientRuntimeThreshold );
                        
                    // kSufficientRuntime is handled by the default branch. For example, from
                    // sufficient, a runtime of 120 against 180 on battery logs low and stores
                    // kLowRuntime; a later 200 then logs sufficient through transitionFromLow.
                    switch (thePreviousRuntimeState) {
                        case kInsufficientRuntime: transitionFromInsufficient(isSufficientRuntime, thePrevIsUpsOnBattery);
                            break;
                        case kLowRuntime: transitionFromLow(isSufficientRuntime, thePrevIsUpsOnBattery);
                            break;
                        default: transitionFromSufficient(isSufficientRuntime, thePrevIsUpsOnBattery);
                            break;
                    }
                }
			}
		} else {
			// Also reached when no state machine was given or the value is not a Long, though the
			// message names only the data models.
			theLogger.trace("Cannot retrieve EventGenerator or OSShutdown Data Model from DataModelRegistry");
		}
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
			theLogger.debug("RuntimeChangeListener - received no comms signal resetting monitored values.");
			resetTheMonitoredValues();
		}
	}

	private void transitionFromSufficient(boolean isSufficientRuntime, boolean isUpsOnBattery) {
		theLogger.debug(String.format("transitionFromSufficient(%b,%b) - called",isSufficientRuntime,isUpsOnBattery));
		
		// A shortfall goes to low while on battery and to insufficient otherwise; a sufficient
		// runtime changes nothing.
		if (!isSufficientRuntime) {
			if (isUpsOnBattery) {
				thePreviousRuntimeState = kLowRuntime;
				theEventGenerator.logLowRuntimeEvent();
			} else {
				thePreviousRuntimeState = kInsufficientRuntime;
				theEventGenerator.logInsufficientRuntimeEvent();
			}
		}		
	}

	private void transitionFromInsufficient(boolean isSufficientRuntime, boolean isUpsOnBattery) {
		theLogger.debug(String.format("transitionFromInsufficient(%b,%b) - called",isSufficientRuntime,isUpsOnBattery));
		
		// Recovery always logs sufficient. A shortfall moves on to low only once on battery, and
		// staying short off battery logs nothing more.
		if (isSufficientRuntime) {
			thePreviousRuntimeState = kSufficientRuntime;
			theEventGenerator.logSufficientRuntimeEvent();
		} else {
			if (isUpsOnBattery) {
				thePreviousRuntimeState = kLowRuntime;
				theEventGenerator.logLowRuntimeEvent();
			}
		}		
	}

	private void transitionFromLow(boolean isSufficientRuntime, boolean isUpsOnBattery) {
		theLogger.debug(String.format("transitionFromLow(%b,%b) - called",isSufficientRuntime,isUpsOnBattery));
		
		// Recovery logs sufficient. Leaving battery while still short drops back to insufficient,
		// and staying on battery logs nothing.
		if (isSufficientRuntime) {
			thePreviousRuntimeState = kSufficientRuntime;
			theEventGenerator.logSufficientRuntimeEvent();
		} else {
			if (!isUpsOnBattery) {
				thePreviousRuntimeState = kInsufficientRuntime;
				theEventGenerator.logInsufficientRuntimeEvent();
			} 
		}		
	}
}
