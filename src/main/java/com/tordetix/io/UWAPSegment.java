package com.tordetix.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** A packet: on the wire int length of the rest, byte type, int serial, body. */
public class UWAPSegment {
	private static int lastSerial;

	public byte type;
	public int serial;
	public boolean handled;

	private ByteArrayOutputStream bout;
	private DataOutputStream out;
	private byte[] body;
	private int pos;

	public UWAPSegment(byte type) {
		this.type = type;
		synchronized (UWAPSegment.class) {
			serial = ++lastSerial;
		}
		bout = new ByteArrayOutputStream();
		out = new DataOutputStream(bout);
	}

	UWAPSegment(byte type, int serial, byte[] body) {
		this.type = type;
		this.serial = serial;
		this.body = body;
	}

	public void writeByte(int v) throws IOException {
		out.writeByte(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeShort(int v) throws IOException {
		out.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeString(String s) throws IOException {
		out.writeUTF(s);
	}

	/** int length (-1 for null), then the bytes */
	public void writeBytes(byte[] b) throws IOException {
		out.writeInt(b == null ? -1 : b.length);
		if (b != null)
			out.write(b);
	}

	/** ends the body; reading starts from its beginning */
	public void flush() {
		body = bout.toByteArray();
		pos = 0;
	}

	public void reset() {
		pos = 0;
	}

	public byte readByte() {
		return body[pos++];
	}

	public boolean readBoolean() {
		return body[pos++] != 0;
	}

	public short readShort() {
		pos += 2;
		return (short) getNumber(body, pos - 2, 2);
	}

	public int readInt() {
		pos += 4;
		return (int) getNumber(body, pos - 4, 4);
	}

	public String readString() {
		try {
			String s = new DataInputStream(new ByteArrayInputStream(body, pos, body.length - pos)).readUTF();
			pos += 2 + (int) getNumber(body, pos, 2);
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] readBytes() {
		int n = readInt();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		System.arraycopy(body, pos, b, 0, n);
		pos += n;
		return b;
	}

	/** big-endian number in len bytes */
	public static long getNumber(byte[] b, int off, int len) {
		long n = 0;
		for (int i = 0; i < len; i++)
			n = (n << 8) | (b[off + i] & 0xff);
		return n;
	}

	public static HttpConnection getConnection(String url, boolean timeouts) throws IOException {
		return (HttpConnection) Connector.open(url, Connector.READ_WRITE, timeouts);
	}

	void write(OutputStream os) throws IOException {
		DataOutputStream d = new DataOutputStream(os);
		d.writeInt(5 + body.length);
		d.writeByte(type);
		d.writeInt(serial);
		d.write(body);
		d.flush();
	}

	static UWAPSegment read(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt() - 5];
		byte type = in.readByte();
		int serial = in.readInt();
		in.readFully(b);
		return new UWAPSegment(type, serial, b);
	}
}
