package com.tordetix.resource;

import com.tordetix.engine.ImageSet;
import com.tordetix.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Named files with version, size and hit count. Data lies in the record store name + startId,
 * the entries in the record store name + "info"; inMemory keeps built objects in memory instead.
 * Truncation drops the entries that DatabaseFile.compare puts last until the size fits.
 */
public class ResourceDatabaseRMS {
	private Hashtable files = new Hashtable();
	private Hashtable objects = new Hashtable();
	private byte dbId;
	private int noTruncSize, totalSize;
	private String name;
	private boolean inMemory, autoTruncate, countHits;

	public ResourceDatabaseRMS(int startId, int noTruncSize, String name, boolean inMemory, boolean autoTruncate,
			boolean countHits) {
		dbId = (byte) startId;
		this.noTruncSize = noTruncSize;
		this.name = name;
		this.inMemory = inMemory;
		this.autoTruncate = autoTruncate;
		this.countHits = countHits;
	}

	public synchronized void loadInformation() {
		files.clear();
		objects.clear();
		totalSize = 0;
		byte[] info = inMemory ? null : FileUtil.loadRMSFile(name + "info");
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(info));
			for (int n = in.readInt(); n > 0; n--) {
				DatabaseFile f = new DatabaseFile();
				f.name = in.readUTF();
				f.dbId = in.readByte();
				f.recordId = in.readInt();
				f.size = in.readInt();
				f.version = in.readInt();
				f.hitCount = in.readInt();
				f.needUpdate = in.readBoolean();
				files.put(f.name, f);
				totalSize += f.size;
			}
		} catch (Exception e) {
		}
	}

	public synchronized void saveInformation() {
		if (inMemory)
			return;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(files.size());
			for (Enumeration e = files.elements(); e.hasMoreElements();) {
				DatabaseFile f = (DatabaseFile) e.nextElement();
				out.writeUTF(f.name);
				out.writeByte(f.dbId);
				out.writeInt(f.recordId);
				out.writeInt(f.size);
				out.writeInt(f.version);
				out.writeInt(f.hitCount);
				out.writeBoolean(f.needUpdate);
			}
			FileUtil.saveRMSFile(name + "info", bos.toByteArray());
		} catch (Exception e) {
		}
	}

	public synchronized void saveFile(String fileName, Object data, int version) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		int hit = f == null ? 0 : f.hitCount;
		removeFile(fileName);
		f = new DatabaseFile();
		f.name = fileName;
		f.dbId = dbId;
		f.version = version;
		f.hitCount = hit;
		f.size = data instanceof byte[] ? ((byte[]) data).length
				: data instanceof ImageSet ? ((ImageSet) data).getMemoryUse() : 0;
		if (autoTruncate && totalSize + f.size > noTruncSize)
			truncate(noTruncSize - f.size);
		if (inMemory)
			objects.put(fileName, data);
		else if ((f.recordId = FileUtil.saveRecord(name + dbId, (byte[]) data)) < 0)
			return;
		files.put(fileName, f);
		totalSize += f.size;
	}

	public synchronized Object loadFile(String fileName) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		if (f == null || f.needUpdate)
			return null;
		return inMemory ? objects.get(fileName) : FileUtil.loadRecord(name + f.dbId, f.recordId);
	}

	public synchronized void removeFile(String fileName) {
		DatabaseFile f = (DatabaseFile) files.remove(fileName);
		if (f != null) {
			totalSize -= f.size;
			if (inMemory)
				objects.remove(fileName);
			else
				FileUtil.deleteRecord(name + f.dbId, f.recordId);
		}
	}

	public boolean hasFile(String fileName) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		return f != null && !f.needUpdate;
	}

	/** The stored copy is out of date: it counts as missing until saved again. */
	public void updateFile(String fileName) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		if (f != null)
			f.needUpdate = true;
	}

	public void hitFile(String fileName) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		if (f != null && countHits)
			f.hitCount++;
	}

	public int getHit(String fileName) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		return f == null ? 0 : f.hitCount;
	}

	public void setHit(String fileName, int hit) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		if (f != null)
			f.hitCount = hit;
	}

	public int getFileVersion(String fileName) {
		DatabaseFile f = (DatabaseFile) files.get(fileName);
		return f == null ? 0 : f.version;
	}

	public synchronized Vector getFileNameList() {
		Vector v = new Vector();
		for (Enumeration e = files.keys(); e.hasMoreElements();) {
			String n = (String) e.nextElement();
			if (hasFile(n))
				v.addElement(n);
		}
		return v;
	}

	public synchronized void truncateDatabase() {
		truncate(noTruncSize);
	}

	private void truncate(int size) {
		DatabaseFile[] a = new DatabaseFile[files.size()];
		files.values().toArray(a);
		for (int i = 1; i < a.length; i++)
			for (int j = i; j > 0 && a[j - 1].compare(a[j]) > 0; j--) {
				DatabaseFile t = a[j];
				a[j] = a[j - 1];
				a[j - 1] = t;
			}
		for (int i = a.length - 1; i >= 0 && totalSize > size; i--)
			removeFile(a[i].name);
	}
}
