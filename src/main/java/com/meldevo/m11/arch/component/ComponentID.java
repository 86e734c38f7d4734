/*
 * Component name used as the prefix of permanent storage entries.
 */
package com.meldevo.m11.arch.component;

/**
 * Names the component that an entry of permanent storage belongs to.
 */
public class ComponentID {

	private final String theName;

	public ComponentID(String aName) {
		this.theName = aName;
	}

	public String getName() {
		return theName;
	}
}
