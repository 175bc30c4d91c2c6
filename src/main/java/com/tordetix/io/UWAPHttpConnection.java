package com.tordetix.io;

import com.tordetix.fit.GameState;
import com.tordetix.util.ByteStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/** http://...: POSTs the queued segments (or nothing, to poll); the reply body holds the server's. */
public class UWAPHttpConnection extends UWAPConnection {
	private static final int POLL_MS = 300;

	private String url;
	private Vector queue = new Vector();
	private boolean closed;

	public UWAPHttpConnection(String url) {
		this.url = url;
	}

	public void writeSegment(UWAPSegment q) {
		synchronized (queue) {
			queue.addElement(q);
			queue.notify();
		}
	}

	public void close() {
		synchronized (queue) {
			closed = true;
			queue.notify();
		}
	}

	public void run() {
		try {
			while (!closed) {
				ByteArrayOutputStream post = new ByteArrayOutputStream();
				synchronized (queue) {
					for (int i = 0; i < queue.size(); i++)
						((UWAPSegment) queue.elementAt(i)).write(post);
					queue.removeAllElements();
				}
				Vector got = new Vector();
				HttpConnection c = UWAPSegment.getConnection(url, true);
				try {
					c.setRequestMethod(HttpConnection.POST);
					OutputStream os = c.openOutputStream();
					os.write(post.toByteArray());
					os.close();
					if (c.getResponseCode() != 200)
						throw new IOException();
					DataInputStream in = c.openDataInputStream();
					byte[] data = ByteStream.getBytesFromInput(in);
					in.close();
					in = new DataInputStream(new ByteArrayInputStream(data));
					while (in.available() > 0)
						got.addElement(UWAPSegment.read(in));
				} finally {
					c.close();
				}
				synchronized (queue) {
					for (int i = 0; i < got.size() && !closed; i++)
						GameState.addSegment((UWAPSegment) got.elementAt(i));
					if (got.isEmpty() && queue.isEmpty() && !closed)
						queue.wait(POLL_MS);
				}
			}
		} catch (Exception e) {
			broken();
		}
	}
}
