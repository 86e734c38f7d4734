/*
 * Read access to stored settings, keyed by component and key.
 */
package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.component.ComponentID;

public interface IPermanentStorage {

	/**
	 * Returns the component's entry of that key; throws when there is none.
	 */
	Object readData(ComponentID aComponentId, String aKey) throws StorageEntryException;
}
