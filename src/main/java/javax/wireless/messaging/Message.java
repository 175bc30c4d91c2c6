/*
 * Marker for anything a MessageConnection can send.
 */
package javax.wireless.messaging;

public interface Message {
}
