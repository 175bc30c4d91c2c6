/*
 * Marker type; enumerateRecords accepts one and never consults it.
 */
package javax.microedition.rms;

public interface RecordFilter {
}
