/*
 * Walks a vector of records once, front to back, handing back each one as byte[].
 */
package javax.microedition.rms;

import java.util.Vector;

public class RecordEnumeration {
	private final Vector records;
	private int next;

	RecordEnumeration(Vector records) {
		this.records = records;
	}

	public boolean hasNextElement() {
		return next < records.size();
	}

	public byte[] nextRecord() {
		// Past the last record elementAt throws, so check hasNextElement first.
		return (byte[]) records.elementAt(next++);
	}

	public void destroy() {
	}
}
