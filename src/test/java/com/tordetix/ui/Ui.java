package com.tordetix.ui;

import com.tordetix.fit.ImageUtil;
import com.tordetix.fit.World;
import com.tordetix.fit.iTimesMIDlet;
import com.tordetix.resource.ResourceCache;

import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Test fixture: the game's statics the UI layer reads, and test scripts received into the cache. */
public class Ui {
	public static final String LIB = "libs = {'lib_common'}\nG = luajava.bindClass('com.tordetix.ui.GlobalVar')\n";

	public static void setUp() throws Exception {
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		new iTimesMIDlet();
		World.display = Display.getDisplay(iTimesMIDlet.instance);
		World.fullScreenWidth = World.viewWidth = 240;
		World.fullScreenHeight = World.viewHeight = 320;
		World.MESSAGEBOX_WIDTH = 220;
		World.resourceCache = new ResourceCache();
		World.resourceCache.initResourceCache();
		ImageUtil.loadCommonImages();
		reset();
	}

	/** Leaves no UI, main VM or keys behind for the next test. */
	public static void reset() {
		VMUIManager.destory();
		World.gameMainVM = null;
		World.clearKeyStates();
	}

	/** Hands a script to the cache as a received file named like a UI's or library's etf. */
	public static void put(String id, String lua) throws Exception {
		World.resourceCache.recvResource(id + "_AndroidAuto.etf.gz", 1, 100, gz(lua));
	}

	public static byte[] gz(String lua) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(b);
		z.write(lua.getBytes("UTF-8"));
		z.close();
		return b.toByteArray();
	}

	public static VMUI load(String id, String lua) throws Exception {
		put(id, lua);
		VMUIManager.loadUI(id, true);
		return VMUIManager.findVM(id);
	}

	public static void keys(int... bits) {
		for (int b : bits)
			World.keyFlag2 |= 1L << b;
	}

	public static Object get(String name) {
		return GlobalVar.getGlobalValue(name);
	}

	public static Graphics graphics() {
		return Image.createImage(240, 320).getGraphics();
	}
}
