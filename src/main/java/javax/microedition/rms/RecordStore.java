/*
 * Keeps a store's records in two parallel vectors, ids and byte arrays in insertion order, and
 * rewrites the whole file after each add or delete. The file holds nextId, the record count, then
 * for each record its id, length and bytes, with the ints written by DataOutputStream.
 */
package javax.microedition.rms;

import com.tordetix.droid.GameActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** A MIDP record store kept as one file under GameActivity.baseDir; record ids start at 1. */
public class RecordStore {
	private final File file;
	/**
	 * Never reused: after ids 1, 2 and 3 and deleting 3, the next add gets 4, since nextId is
	 * saved too.
	 */
	private int nextId = 1;
	private final Vector ids = new Vector();
	private final Vector records = new Vector();

	private RecordStore(File file) {
		this.file = file;
	}

	private static File fileOf(String name) {
		return new File(GameActivity.baseDir, name + ".rms");
	}

	public static synchronized RecordStore openRecordStore(String name, boolean create) throws IOException {
		// Each open builds its own copy from the file, so two opens of one name do not see each
		// other's changes.
		RecordStore rs = new RecordStore(fileOf(name));
		if (rs.file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
			try {
				rs.nextId = in.readInt();
				for (int n = in.readInt(); n > 0; n--) {
					rs.ids.addElement(new Integer(in.readInt()));
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					rs.records.addElement(data);
				}
			} finally {
				in.close();
			}
		} else if (create) {
			// Creating writes an empty store: nextId 1 and count 0.
			rs.save();
		} else {
			throw new FileNotFoundException("no record store " + name);
		}
		return rs;
	}

	public static synchronized void deleteRecordStore(String name) throws IOException {
		if (!fileOf(name).delete()) {
			throw new FileNotFoundException("no record store " + name);
		}
	}

	private void save() throws IOException {
		// Locks the class, as open and delete do, so file writes and reads never overlap.
		synchronized (RecordStore.class) {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(nextId);
				out.writeInt(ids.size());
				for (int i = 0; i < ids.size(); i++) {
					out.writeInt(((Integer) ids.elementAt(i)).intValue());
					byte[] data = (byte[]) records.elementAt(i);
					out.writeInt(data.length);
					out.write(data);
				}
			} finally {
				out.close();
			}
		}
	}

	public synchronized int addRecord(byte[] data, int offset, int length) throws IOException {
		byte[] copy = new byte[length];
		// Copied so later changes to the caller's array do not reach the store.
		System.arraycopy(data, offset, copy, 0, length);
		ids.addElement(new Integer(nextId));
		records.addElement(copy);
		nextId++;
		save();
		return nextId - 1;
	}

	private int indexOf(int recordId) throws IOException {
		// Linear search by Integer value; an unknown id throws IOException.
		int i = ids.indexOf(new Integer(recordId));
		if (i < 0) {
			throw new IOException("invalid record id " + recordId);
		}
		return i;
	}

	public synchronized byte[] getRecord(int recordId) throws IOException {
		// A clone, so callers cannot alter the stored bytes.
		return ((byte[]) records.elementAt(indexOf(recordId))).clone();
	}

	public synchronized void deleteRecord(int recordId) throws IOException {
		int i = indexOf(recordId);
		ids.removeElementAt(i);
		records.removeElementAt(i);
		save();
	}

	public synchronized RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator,
			boolean keepUpdated) {
		// A snapshot of clones in insertion order; filter, comparator and keepUpdated are ignored.
		Vector v = new Vector();
		for (int i = 0; i < records.size(); i++) {
			v.addElement(((byte[]) records.elementAt(i)).clone());
		}
		return new RecordEnumeration(v);
	}

	/**
	 * Nothing to release, since every change is already on disk.
	 */
	public void closeRecordStore() {
	}
}
