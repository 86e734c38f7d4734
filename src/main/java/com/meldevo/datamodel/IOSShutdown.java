/*
 * Source of the total time that the applications and the operating system need to shut down.
 */
package com.meldevo.datamodel;

public interface IOSShutdown {

	/**
	 * The applications' and the operating system's shutdown duration together, in seconds.
	 */
	int getTotalAppAndOSShutdownDuration();
}
