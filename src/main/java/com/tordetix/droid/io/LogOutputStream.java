/*
 * Collects bytes until a newline, then logs that line at info level.
 */
package com.tordetix.droid.io;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** Hands each line written to it to android.util.Log under its tag. */
public class LogOutputStream extends OutputStream {
	private final String tag;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LogOutputStream(String tag) {
		this.tag = tag;
	}

	public synchronized void write(int b) {
		// The newline itself is never buffered.
		if (b == '\n') {
			flush();
		} else {
			line.write(b);
		}
	}

	public synchronized void flush() {
		// Consecutive newlines log nothing, because an empty buffer is skipped.
		if (line.size() > 0) {
			Log.i(tag, new String(line.toByteArray()));
			line.reset();
		}
	}
}
