package com.tordetix.util;

import com.tordetix.fit.GameState;
import com.tordetix.fit.iTimesMIDlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Resource and record-store helpers that swallow every failure and report it as null, false or -1.
 */
public class FileUtil {
	private static Hashtable localResourceCache = new Hashtable();
	
	// ==================== Local File Access Methods ====================

	/** Reads bytes from local jar, using the cache for non-package files */
	public static byte[] findResource(String fileName) {
		// A leading slash is dropped so the cache key and the jar path use one form, since the
		// path always gets "/" + model + "/".
		if (fileName.startsWith("/"))
			fileName = fileName.substring(1);
			
		// Names ending in "pip" or "ctn" skip the cache and are always read from the jar.
		if ((!fileName.endsWith("pip")) && !fileName.endsWith("ctn"))
		{
			byte[] ret = (byte[])localResourceCache.get(fileName);
			if (ret != null)
			   return ret;
		}
		
		byte[] ret = null;
		// A missing resource or any Throwable while reading gives null.
		try {
			InputStream stream = iTimesMIDlet.instance.getClass().getResourceAsStream(
					"/" + GameState.getModel() + "/" + fileName);
			if (stream != null) {
				ret = ByteStream.getBytesFromInput(stream);
				stream.close();
				if (!fileName.endsWith("pip") && !fileName.endsWith("ctn"))
					localResourceCache.put(fileName, ret);
			}
		} catch (Throwable e) {
		}
		return ret;
	}
	
	/** replace the rms store with a single record holding data */
	public static boolean saveRMSFile(String rmsName, byte[] data) {
		boolean success = true;
		RecordStore rs = null;
		
		// Deleting first leaves the store holding only this record; the error when no store exists
		// yet is ignored.
		try { RecordStore.deleteRecordStore(rmsName); } catch (Exception ex) {};
		
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			// A null data array throws here and gives false.
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			// get problem, no write to rms
			success = false;
		} finally {
			// clean up and leave
			if (rs != null) {
				try { rs.closeRecordStore(); } catch (Exception ex) {}
			}
		}
		return success;
	}
	
	/** read local saved file */
	public static byte[] loadRMSFile(String rmsName) {
		RecordStore rs = null;
		byte[] ret = null;

		try {
			// Passing false means a missing store is not created, so the call throws and gives
			// null.
			rs = RecordStore.openRecordStore(rmsName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first record in enumeration order is returned; an empty store gives null.
			if (re.hasNextElement()) {
				ret = re.nextRecord();
			}
			re.destroy();
		} catch (Exception e) {
			ret = null;
		} finally {
			// clean up and leave
			if (rs != null) {
				try { rs.closeRecordStore(); } catch (Exception ex) {}
			}
		}
		return ret;
	}
	
	/** delete local saved rms */
	public static void deleteRMSFile(String rmsName) {
		try { RecordStore.deleteRecordStore(rmsName); } catch (Exception ex) {};
	}
	
	/** save new record and return record id, get -1 if error occur */
	public static int saveRecord(String rmsName, byte[] data) {
		RecordStore rs = null;
		// Stays -1 when opening or adding fails.
		int result = -1;
		
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			result = rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			// clean up and leave
			if (rs != null) {
				try { rs.closeRecordStore(); } catch (Exception ex) {}
			}
		}
		return result;
	}
	
	/** read local saved record by id */
	public static byte[] loadRecord(String rmsName, int recordId) {
		RecordStore rs = null;
		byte[] result = null;
		
		try {
			// Passing true creates an absent store; an unknown record id then throws and null is
			// returned.
			rs = RecordStore.openRecordStore(rmsName, true);
			result = rs.getRecord(recordId);
		} catch (Exception e) {
		} finally {
			// clean up and leave
			if (rs != null) {
				try { rs.closeRecordStore(); } catch (Exception ex) {}
			}
		}
		return result;
	}

	public static boolean deleteRecord(String rmsName, int recordId) {
		RecordStore rs = null;
		boolean result = false;
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			rs.deleteRecord(recordId);
			result = true;
		} catch (Exception e) {
		} finally {
			// clean up and leave
			if (rs != null) {
				try { rs.closeRecordStore(); } catch (Exception ex) {}
			}
		}
		return result;
	}
}
