/*
 * A connection offering a data input stream and a raw output stream, as Connector's socket and
 * HTTP adapters do.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface StreamConnection extends Connection {
	DataInputStream openDataInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;
}
