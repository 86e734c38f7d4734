/*
 * Called by AgentHsm, outside its lock, for each transition it announces.
 */
package com.meldevo.interfaces;

import com.meldevo.components.AgentHSM.StateTransitionSignal;

public interface IAgentHsmStateTransitionListener {

	void stateTransitionNotify(StateTransitionSignal aSignal);
}
