/*
 * Tracks whether a Jetty component has reached the started state by listening to its lifecycle
 * callbacks and exposing the result through isStarted. Only the started and stopped callbacks
 * change the flag; starting, stopping and failure are only logged.
 */
package com.meldevo.components.listener;

import com.meldevo.datamodel.IWebServerLifeCycleListener;

import org.apache.log4j.Logger;
import org.eclipse.jetty.util.component.LifeCycle;

public class JettyWebServerLifeCycleListener implements
		IWebServerLifeCycleListener, LifeCycle.Listener {
	private static final Logger theLogger = Logger.getLogger(JettyWebServerLifeCycleListener.class);
	/**
	 * False until lifeCycleStarted runs; a failure leaves the flag at its last value.
	 */
	private boolean isStarted=false;
	
	/* (non-Javadoc)
	 * @see org.eclipse.jetty.util.component.LifeCycle.Listener#lifeCycleFailure(org.eclipse.jetty.util.component.LifeCycle, java.lang.Throwable)
	 */
	public void lifeCycleFailure(LifeCycle cycle, Throwable e) {
	    // Only a fixed message is logged; the throwable and the component are not.
	    theLogger.error("jetty lifecycle failed");
	    
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.util.component.LifeCycle.Listener#lifeCycleStarted(org.eclipse.jetty.util.component.LifeCycle)
	 */
	public void lifeCycleStarted(LifeCycle cycle) {
	    theLogger.debug("jetty lifecycle started");
	    // Stays true until lifeCycleStopped runs.
	    isStarted=true;
	    
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.util.component.LifeCycle.Listener#lifeCycleStarting(org.eclipse.jetty.util.component.LifeCycle)
	 */
	public void lifeCycleStarting(LifeCycle cycle) {
	    theLogger.debug("jetty lifecycle starting");
	    
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.util.component.LifeCycle.Listener#lifeCycleStopped(org.eclipse.jetty.util.component.LifeCycle)
	 */
	public void lifeCycleStopped(LifeCycle cycle) {
	    theLogger.debug("jetty lifecycle stopped");
	    isStarted=false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.util.component.LifeCycle.Listener#lifeCycleStopping(org.eclipse.jetty.util.component.LifeCycle)
	 */
	public void lifeCycleStopping(LifeCycle cycle) {
	    theLogger.debug("jetty lifecycle stopping");
	    
	}

	public boolean isStarted() {
		
		return isStarted;
	}

}
