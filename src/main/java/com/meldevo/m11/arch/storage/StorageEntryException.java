/*
 * Checked exception that signals a missing permanent storage entry.
 */
package com.meldevo.m11.arch.storage;

/**
 * Thrown when permanent storage holds no entry of the key asked for.
 */
public class StorageEntryException extends Exception {

	private static final long serialVersionUID = 1L;

	public StorageEntryException(String aMessage) {
		super(aMessage);
	}
}
