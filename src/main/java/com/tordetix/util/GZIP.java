package com.tordetix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GZIP {
	/** unpacks gzip data */
	public static byte[] inflate(byte[] data) throws IOException {
		return ByteStream.getBytesFromInput(new GZIPInputStream(new ByteArrayInputStream(data)));
	}
}
