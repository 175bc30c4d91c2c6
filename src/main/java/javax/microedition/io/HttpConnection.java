/*
 * Adds request method, headers and the response code to a stream connection; GET and POST are
 * method strings for setRequestMethod.
 */
package javax.microedition.io;

import java.io.IOException;

public interface HttpConnection extends StreamConnection {
	String GET = "GET";
	String POST = "POST";

	void setRequestMethod(String method) throws IOException;

	void setRequestProperty(String key, String value) throws IOException;

	int getResponseCode() throws IOException;
}
