/*
 * Contract of the agent's state machine: signals go in through fireHsmEvent, queries through isIn,
 * and transitions go out to registered listeners.
 */
package com.meldevo.components.AgentHSM;

import com.meldevo.interfaces.IAgentHsmStateTransitionListener;

/**
 * The agent's state machine.
 */
public interface IAgentHsm {

	void registerStateChangeListener(IAgentHsmStateTransitionListener aListener);

	void fireHsmEvent(AgentHsmSignal aSignal);

	/**
	 * True when the machine is in the state of that name, or in a state inside it.
	 */
	boolean isIn(String aStateName);
}
