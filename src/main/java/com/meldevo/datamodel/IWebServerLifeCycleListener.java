/*
 * Tells whether the web server it listens to is running.
 */
package com.meldevo.datamodel;

public interface IWebServerLifeCycleListener {

	boolean isStarted();
}
