package com.tordetix.ui;

import java.util.Hashtable;

/**
 * Named values shared by Java and the scripts (scripts use it through luajava). An object read
 * with getGlobalInt comes back as a VM handle.
 */
public class GlobalVar {
	private static Hashtable values = new Hashtable();

	public static void setGlobalValue(String name, int v) {
		values.put(name, new Integer(v));
	}

	public static void setGlobalValue(String name, Object v) {
		if (v == null)
			values.remove(name);
		else
			values.put(name, v);
	}

	public static Object getGlobalValue(String name) {
		return values.get(name);
	}

	public static int getGlobalInt(String name) {
		Object o = values.get(name);
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		return VM.makeTempObject(o);
	}

	public static void deleteGlobalVar(String name) {
		values.remove(name);
	}
}
