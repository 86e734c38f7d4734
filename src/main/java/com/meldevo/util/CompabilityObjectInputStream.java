/*
 * Deserializes objects whose local class has a different serialVersionUID from the one in the
 * stream, by swapping in the local class descriptor while readObject runs.
 */
package com.meldevo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that still reads an object whose class changed its serialVersionUID since
 * the object was written, by reading it with the local class's descriptor.
 */
public class CompabilityObjectInputStream extends ObjectInputStream {

	public CompabilityObjectInputStream(InputStream aStream) throws IOException {
		super(aStream);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass aStreamDescriptor = super.readClassDescriptor();
		ObjectStreamClass aLocalDescriptor;
		try {
			// A class that cannot be loaded here keeps the stream's descriptor, so the usual
			// ClassNotFoundException comes later, when the class is resolved.
			aLocalDescriptor = ObjectStreamClass.lookup(Class.forName(aStreamDescriptor.getName()));
		} catch (ClassNotFoundException e) {
			return aStreamDescriptor;
		}
		// lookup gives null for a class that is not serializable; the local descriptor is used
		// only when it exists and its UID differs, otherwise the stream's descriptor is kept.
		if (aLocalDescriptor != null && aLocalDescriptor.getSerialVersionUID() != aStreamDescriptor.getSerialVersionUID()) {
			return aLocalDescriptor;
		}
		return aStreamDescriptor;
	}
}
