/*
 * Event sink for the battery-life alarms, each with a raise and a clear, and for runtime events,
 * which are only logged as they occur.
 */
package com.meldevo.datamodel;

/**
 * The agent's events: battery-life alarms, raised and cleared, and runtime events.
 */
public interface IEventGenerator {

	void batteryLifeOkRaise();

	void batteryLifeOkClear();

	void batteryLifeNearEndRaise();

	void batteryLifeNearEndClear();

	void batteryLifeNearEndAckRaise();

	void batteryLifeNearEndAckClear();

	void batteryLifeExceededRaise();

	void batteryLifeExceededClear();

	void batteryLifeExceededAckRaise();

	void batteryLifeExceededAckClear();

	void logSufficientRuntimeEvent();

	void logInsufficientRuntimeEvent();

	void logLowRuntimeEvent();
}
