/*
 * A log4j appender that keeps each rendered message in memory; constructing it attaches it to the
 * root logger and close detaches it.
 */
package com.meldevo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Collects what the agent logs, from the time it is added to the root logger until it is closed.
 */
public class LogCapture extends AppenderSkeleton implements AutoCloseable {

	private final List<String> theMessages = new ArrayList<String>();

	public LogCapture() {
		Logger.getRootLogger().addAppender(this);
	}

	@Override
	protected synchronized void append(LoggingEvent anEvent) {
		// Only the rendered message is kept, without its level or logger name.
		theMessages.add(anEvent.getRenderedMessage());
	}

	public synchronized List<String> messages() {
		// Returns a copy, so a caller can iterate while other threads keep appending.
		return new ArrayList<String>(theMessages);
	}

	/**
	 * Counts the messages that contain the text anywhere, e.g. "Event raised" matches every raised
	 * alarm.
	 */
	public long count(String aText) {
		return messages().stream().filter(m -> m.contains(aText)).count();
	}

	@Override
	public void close() {
		// Must be called, as AgentTest does after each test, or the appender stays on the root
		// logger and keeps collecting.
		Logger.getRootLogger().removeAppender(this);
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
