/*
 * Checks that JettyWebServerLifeCycleListener follows a real Jetty server through start and stop.
 */
package com.meldevo.components.listener;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class JettyWebServerLifeCycleListenerTest {

	@Test
	public void followsTheWebServerStartAndStop() throws Exception {
		// Port 0 lets the operating system choose a free port, so the test cannot clash with a
		// port already in use.
		Server aServer = new Server(0);
		JettyWebServerLifeCycleListener aListener = new JettyWebServerLifeCycleListener();
		aServer.addLifeCycleListener(aListener);
		// Before start the listener reports false.
		assertFalse(aListener.isStarted());
		aServer.start();
		assertTrue(aListener.isStarted());
		aServer.stop();
		assertFalse(aListener.isStarted());
	}
}
