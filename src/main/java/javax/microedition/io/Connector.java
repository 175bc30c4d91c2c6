package javax.microedition.io;

import android.telephony.SmsManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Opens socket:// with java.net.Socket, http:// with HttpURLConnection, sms:// with SmsManager. */
public class Connector {
	public static final int READ_WRITE = 3;

	public static Connection open(String name) throws IOException {
		return open(name, READ_WRITE, false);
	}

	public static Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (name.startsWith("socket://")) {
			int colon = name.lastIndexOf(':');
			return new SocketStream(new Socket(name.substring(9, colon), Integer.parseInt(name.substring(colon + 1))));
		} else if (name.startsWith("http://")) {
			return new Http((HttpURLConnection) new URL(name).openConnection());
		} else if (name.startsWith("sms://")) {
			return new Sms(name.substring(6));
		}
		throw new ConnectionNotFoundException(name);
	}

	private static class SocketStream implements StreamConnection {
		private final Socket socket;

		SocketStream(Socket socket) {
			this.socket = socket;
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(socket.getInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	private static class Http implements HttpConnection {
		private final HttpURLConnection conn;

		Http(HttpURLConnection conn) {
			this.conn = conn;
		}

		public void setRequestMethod(String method) throws IOException {
			conn.setRequestMethod(method);
		}

		public void setRequestProperty(String key, String value) {
			conn.setRequestProperty(key, value);
		}

		public int getResponseCode() throws IOException {
			return conn.getResponseCode();
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(conn.getInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			// HttpURLConnection refuses getOutputStream unless output was enabled first.
			conn.setDoOutput(true);
			return conn.getOutputStream();
		}

		public void close() {
			conn.disconnect();
		}
	}

	private static class Sms implements MessageConnection {
		private final String number;

		Sms(String number) {
			this.number = number;
		}

		public Message newMessage(String type) {
			return new Text();
		}

		/**
		 * The message must come from newMessage, since it is cast to Text; a payload never set
		 * leaves text null.
		 */
		public void send(Message msg) {
			SmsManager.getDefault().sendTextMessage(number, null, ((Text) msg).text, null, null);
		}

		public void close() {
		}
	}

	private static class Text implements TextMessage {
		/**
		 * Package-private so Sms.send can read the payload directly.
		 */
		String text;

		public void setPayloadText(String data) {
			this.text = data;
		}
	}
}
