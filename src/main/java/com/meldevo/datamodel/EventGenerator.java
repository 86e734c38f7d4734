/*
 * Logs the agent's events through log4j. Each battery-life alarm is a name in a set. raise adds
 * the name and logs only when it was absent, and clear removes it and logs only when it was
 * present, so repeated raises or clears leave one line each. The runtime methods keep no state and
 * log on every call.
 */
package com.meldevo.datamodel;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The agent's event log. A battery-life alarm is logged when it is raised and when it is cleared,
 * not again while it stays as it is; a runtime event is logged each time.
 */
public class EventGenerator implements IEventGenerator {

	private static final Logger theLogger = Logger.getLogger(EventGenerator.class);

	private static final String kBatteryLifeOk = "Battery Life OK";
	private static final String kBatteryLifeNearEnd = "Battery Life Near End";
	private static final String kBatteryLifeNearEndAck = "Battery Life Near End Acknowledged";
	private static final String kBatteryLifeExceeded = "Battery Life Exceeded";
	private static final String kBatteryLifeExceededAck = "Battery Life Exceeded Acknowledged";

	/**
	 * Names of the alarms raised and not yet cleared; a plain HashSet, guarded by the synchronized
	 * raise and clear.
	 */
	private final Set<String> theRaisedAlarms = new HashSet<String>();

	@Override
	public void batteryLifeOkRaise() {
		raise(kBatteryLifeOk);
	}

	@Override
	public void batteryLifeOkClear() {
		clear(kBatteryLifeOk);
	}

	@Override
	public void batteryLifeNearEndRaise() {
		raise(kBatteryLifeNearEnd);
	}

	@Override
	public void batteryLifeNearEndClear() {
		clear(kBatteryLifeNearEnd);
	}

	@Override
	public void batteryLifeNearEndAckRaise() {
		raise(kBatteryLifeNearEndAck);
	}

	@Override
	public void batteryLifeNearEndAckClear() {
		clear(kBatteryLifeNearEndAck);
	}

	@Override
	public void batteryLifeExceededRaise() {
		raise(kBatteryLifeExceeded);
	}

	@Override
	public void batteryLifeExceededClear() {
		clear(kBatteryLifeExceeded);
	}

	@Override
	public void batteryLifeExceededAckRaise() {
		raise(kBatteryLifeExceededAck);
	}

	@Override
	public void batteryLifeExceededAckClear() {
		clear(kBatteryLifeExceededAck);
	}

	@Override
	public void logSufficientRuntimeEvent() {
		theLogger.info("Event: Sufficient Runtime");
	}

	@Override
	public void logInsufficientRuntimeEvent() {
		theLogger.info("Event: Insufficient Runtime");
	}

	@Override
	public void logLowRuntimeEvent() {
		theLogger.info("Event: Low Runtime");
	}

	private synchronized void raise(String anAlarm) {
		// e.g. raising Near End twice logs one raised line, and clearing Battery Life OK before it
		// was raised logs nothing.
		if (theRaisedAlarms.add(anAlarm)) {
			theLogger.info("Event raised: " + anAlarm);
		}
	}

	private synchronized void clear(String anAlarm) {
		if (theRaisedAlarms.remove(anAlarm)) {
			theLogger.info("Event cleared: " + anAlarm);
		}
	}
}
