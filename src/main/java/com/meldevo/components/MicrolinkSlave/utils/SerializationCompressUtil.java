/*
 * Reads an object back from bytes that were serialized and then GZIP-compressed.
 */
package com.meldevo.components.MicrolinkSlave.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

public final class SerializationCompressUtil {

	private SerializationCompressUtil() {
	}

	/**
	 * Turns GZIP-compressed serialized bytes back into the object.
	 */
	public static Object byteArray2object(byte[] aBytes) throws IOException, ClassNotFoundException {
		// Closing the object stream also closes the GZIP and byte streams under it; bytes that are
		// not GZIP data throw an IOException.
		try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(aBytes)))) {
			return ois.readObject();
		}
	}
}
