/*
 * Marker type; enumerateRecords accepts one and ignores it.
 */
package javax.microedition.rms;

public interface RecordComparator {
}
