/*
 * Keeps the agent's UPS and battery states as strings and moves them on the signals passed to
 * fireHsmEvent, all under one lock. Communication signals move the UPS state between init,
 * no-communication and unknown. Only those signals and the ends of a test produce a
 * StateTransitionSignal, and the registered listeners get it after the lock is released. A test
 * start saves the current UPS state and a test end restores it; status signals that arrive during
 * the test update only the saved state.
 */
package com.meldevo.components.AgentHSM;

import com.meldevo.interfaces.IAgentHsmStateTransitionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The agent's state machine. It holds a UPS state and a battery state. The self-test and
 * calibration states lie inside the on-battery state; while one of them is current, the UPS status
 * signals only change the state that the test returns to.
 */
public class AgentHsm implements IAgentHsm {

	private static final Logger theLogger = Logger.getLogger(AgentHsm.class);

	private static final String kInitState = "UPS_INIT_STATE";
	private static final String kNoCommState = "UPS_NO_COMM_STATE";
	private static final String kUnknownState = "UPS_UNKNOWN_STATE";
	private static final String kOnBatteryState = "UPS_ON_BATTERY_STATE";
	private static final String kSelfTestState = "UPS_SELFTEST_STATE";
	private static final String kCalibratingState = "UPS_CALIBRATING_STATE";

	/**
	 * Copy-on-write, so the notification loop can iterate without the lock while another thread
	 * registers a listener.
	 */
	private final List<IAgentHsmStateTransitionListener> theListeners = new CopyOnWriteArrayList<IAgentHsmStateTransitionListener>();
	private final Object theStateLock = new Object();
	private String theUpsState = kInitState;
	/**
	 * The state a running self-test or calibration returns to; it has meaning only while a test
	 * state is current.
	 */
	private String theStateAfterTest = kUnknownState;
	private String theBatteryState = "BATT_UNKNOWN_STATE";

	@Override
	public void registerStateChangeListener(IAgentHsmStateTransitionListener aListener) {
		theListeners.add(aListener);
	}

	@Override
	public boolean isIn(String aStateName) {
		synchronized (theStateLock) {
			// During a self-test or calibration, asking for the on-battery state also gives true;
			// e.g. in UPS_SELFTEST_STATE, isIn("UPS_ON_BATTERY_STATE") is true.
			return aStateName.equals(theUpsState) || aStateName.equals(theBatteryState)
					|| (kOnBatteryState.equals(aStateName) && isTesting());
		}
	}

	@Override
	public void fireHsmEvent(AgentHsmSignal aSignal) {
		StateTransitionSignal aTransition = null;
		// The listeners take their own locks, so they are told after this lock is left.
		synchronized (theStateLock) {
			String anOldUpsState = theUpsState;
			String anOldBatteryState = theBatteryState;
			switch (aSignal) {
			case UNKNOWN:
				break;
			case COMM_ESTABLISHED:
				// Only the init and no-communication states react. In any other state a repeated
				// COMM_ESTABLISHED changes nothing and notifies no one. Both lead to the unknown
				// state, so a fresh status must arrive before the UPS counts as online again.
				if (kInitState.equals(theUpsState) || kNoCommState.equals(theUpsState)) {
					aTransition = kInitState.equals(theUpsState) ? StateTransitionSignal.INIT_TO_COMM_EST
							: StateTransitionSignal.XXX_TO_COMM_EST;
					theUpsState = kUnknownState;
				}
				break;
			case COMM_LOST:
				// Taken from any other state, including during a test; the saved return state is
				// left as it was.
				if (!kNoCommState.equals(theUpsState)) {
					aTransition = StateTransitionSignal.XXX_TO_NO_COMM;
					theUpsState = kNoCommState;
				}
				break;
			case UPS_SELFTEST_START:
				startTest(kSelfTestState);
				break;
			case UPS_CALIBRATION_START:
				startTest(kCalibratingState);
				break;
			case UPS_SELFTEST_END:
				// An end signal is ignored unless its own test is current, so a self-test end
				// during a calibration leaves the calibration running.
				if (kSelfTestState.equals(theUpsState)) {
					theUpsState = theStateAfterTest;
					aTransition = StateTransitionSignal.SELF_TEST_PENDING_TO_XXX;
				}
				break;
			case UPS_CALIBRATION_END:
				if (kCalibratingState.equals(theUpsState)) {
					theUpsState = theStateAfterTest;
					aTransition = StateTransitionSignal.RUN_TIME_CALIBRATION_TEST_PENDING_TO_XXX;
				}
				break;
			case BATT_DISCHARGED:
			case BATT_NOT_DISCHARGED:
				// The battery state is named after the signal, e.g. BATT_DISCHARGED gives
				// BATT_DISCHARGED_STATE; it never touches the UPS state.
				theBatteryState = aSignal.name() + "_STATE";
				break;
			default:
				// Every other signal names a UPS state the same way, a signal NAME giving
				// NAME_STATE, except UPS_POWERFAIL, which gives the on-battery state.
				String aState = (aSignal == AgentHsmSignal.UPS_POWERFAIL) ? kOnBatteryState : aSignal.name() + "_STATE";
				// While a test runs, the status only replaces the state the test will return to.
				if (isTesting()) {
					theStateAfterTest = aState;
				} else {
					theUpsState = aState;
				}
				break;
			}
			// Logged while the lock is held, so the log order matches the order of the
			// transitions.
			logTransition(anOldUpsState, theUpsState, aSignal);
			logTransition(anOldBatteryState, theBatteryState, aSignal);
		}
		// Only changes that produced a StateTransitionSignal are announced; status and battery
		// changes are only logged.
		if (aTransition != null) {
			for (IAgentHsmStateTransitionListener aListener : theListeners) {
				aListener.stateTransitionNotify(aTransition);
			}
		}
	}

	private boolean isTesting() {
		return kSelfTestState.equals(theUpsState) || kCalibratingState.equals(theUpsState);
	}

	private void startTest(String aTestState) {
		// A second start while a test runs is ignored, so the return state is never overwritten
		// with a test state.
		if (!isTesting()) {
			theStateAfterTest = theUpsState;
			theUpsState = aTestState;
		}
	}

	private static void logTransition(String anOldState, String aNewState, AgentHsmSignal aSignal) {
		if (!anOldState.equals(aNewState)) {
			theLogger.info(String.format("%s -> %s on %s", anOldState, aNewState, aSignal));
		}
	}
}
