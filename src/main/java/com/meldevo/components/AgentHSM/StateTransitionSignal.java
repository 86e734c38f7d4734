/*
 * Transitions announced to state-change listeners; in AgentHsm these are communication changes and
 * test ends.
 */
package com.meldevo.components.AgentHSM;

/**
 * The transitions of the agent's state machine that its listeners are told of.
 */
public enum StateTransitionSignal {
	INIT_TO_COMM_EST,
	XXX_TO_COMM_EST,
	XXX_TO_NO_COMM,
	SELF_TEST_PENDING_TO_XXX,
	RUN_TIME_CALIBRATION_TEST_PENDING_TO_XXX
}
