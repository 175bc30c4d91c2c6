package com.tordetix.io;

import com.tordetix.fit.GameState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** socket://host:port: segments one after another both ways. */
public class UWAPSocketConnection extends UWAPConnection {
	private StreamConnection conn;
	private DataInputStream in;
	private OutputStream out;

	public UWAPSocketConnection(String url) throws IOException {
		conn = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
		in = conn.openDataInputStream();
		out = conn.openOutputStream();
	}

	public void run() {
		try {
			while (true)
				GameState.addSegment(UWAPSegment.read(in));
		} catch (IOException e) {
			broken();
		}
	}

	public synchronized void writeSegment(UWAPSegment q) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			q.write(b);
			out.write(b.toByteArray());
			out.flush();
		} catch (IOException e) {
		}
	}

	public void close() {
		try {
			conn.close();
		} catch (IOException e) {
		}
	}
}
