/*
 * A process-wide map from an interface to the object that implements it, shared by all threads.
 */
package com.meldevo.datamodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the agent's data models, each under the interface it is looked up by.
 */
public final class DataModelRegistry {

	private static final Map<Class<?>, Object> theDataModels = new ConcurrentHashMap<Class<?>, Object>();

	private DataModelRegistry() {
	}

	public static void registerDataModel(Class<?> aInterface, Object aDataModel) {
		// A second registration under the same interface replaces the first.
		theDataModels.put(aInterface, aDataModel);
	}

	/**
	 * Returns null while no data model is registered for the interface.
	 */
	public static Object getDataModel(Class<?> aInterface) {
		return theDataModels.get(aInterface);
	}
}
