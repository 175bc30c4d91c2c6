/*
 * Keeps a stack of script-driven UI screens (VMUI) and the shared library VMs they link against,
 * and drives them from the game loop. loadUI reuses a cached UI, builds one on the caller's
 * thread, or queues the ID for a background loader thread that fetches, inflates and links it
 * before pushing it. cycle, draw and handleSegment walk the vmuis list, whose end is the top of
 * the stack, and closed UIs are dropped along with libraries no one still names. state,
 * loadingVMID and downloadingFile are static and shared by the loop thread and the loader thread,
 * and downloadFile waits for recvDownloadFile to remove each requested name.
 */
package com.tordetix.ui;

import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.io.UWAPSegment;
import com.tordetix.util.GZIP;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class VMUIManager extends Thread {
	private static final byte STATE_IDLE = -1;
	private static final byte STATE_REQUESTING_VMUI = 1;

	public final static int builtInUIVersion = 16;

	/**
	 * Stays STATE_REQUESTING_VMUI while a loader thread runs, and during that time cycle leaves
	 * every UI untouched.
	 */
	private static byte state = STATE_IDLE;
	/**
	 * Ordered bottom to top, with any always-on-top UIs kept at the end by addUIToList.
	 */
	private static Vector vmuis = new Vector();
	private static Vector loadingVMID = new Vector();
	/**
	 * Daemon UIs kept after closing so loadUI can reopen them without rebuilding; cycle takes them
	 * off the list but never destroys them.
	 */
	private static Hashtable cachedVM = new Hashtable();
	private static Vector libraries = new Vector();
	/**
	 * Used as a set of file names requested but not yet received.
	 */
	private static Hashtable downloadingFile = new Hashtable();
	public static String uiModel = "AndroidAuto";
	public static boolean canExit = false;

	public static final String[] builtInUIs = { "game_main", "ui_gamemenu", "game_battle", "ui_mainmenu", "ui_relogin" };

	static public MessageBox message;

	/**
	 * True when the game menu is open and canExit is set, when ui_loading is shown or queued, or
	 * when nothing is queued and no modal UI is open.
	 */
	public static boolean checkCanExitGame() {
		return (hasUI("ui_gamemenu") && canExit) || hasUI("ui_loading") || !hasUI();
	}

	/**
	 * Synchronized together with the end of run, so queueing an ID and checking state cannot
	 * interleave with the loader deciding to go idle. A failed sync load falls back to the queue,
	 * and only one loader thread is started at a time.
	 */
	public static synchronized void loadUI(String vmid, boolean sync) {
		if (cachedVM.containsKey(vmid)) {
			VMUI ui = (VMUI) cachedVM.get(vmid);
			ui.closed = false;
			addUIToList(ui);
		} else {
			if (sync)
				try {
					addUI(vmid, true);
					return;
				} catch (Exception e) {
				}

			loadingVMID.addElement(vmid);
			if (state == STATE_IDLE) {
				state = STATE_REQUESTING_VMUI;
				(new VMUIManager()).start();
			}
		}
	}

	public static void destory() {
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI obj = (VMUI) vmuis.elementAt(i);
			obj.destroy();
		}
		vmuis.removeAllElements();
		loadingVMID.removeAllElements();

		Enumeration enumeration = cachedVM.keys();
		while (enumeration.hasMoreElements()) {
			VMUI vmui = (VMUI) cachedVM.get(enumeration.nextElement());
			vmui.destroy();
		}
		cachedVM.clear();

		for (int i = libraries.size() - 1; i >= 0; i--) {
			VM vm = (VM) libraries.elementAt(i);
			libraries.removeElementAt(i);
			vm.destroy();
		}
		libraries.removeAllElements();
		downloadingFile.clear();
		message = null;
		state = STATE_IDLE;
	}

	/**
	 * Walks top-down so removing index i never shifts an entry still to be visited. A modal UI is
	 * the last one to get cycleUI; UIs under it only get cycle, and key flags are cleared so they
	 * see no input.
	 */
	public static void cycle() {
		if (message != null) {
			message.cycle();
			if (message.isClosed()) {
				message = null;
			}
		}

		int vmcount = vmuis.size();

		if (state == STATE_IDLE && vmcount > 0) {

			boolean needCycleUI = true;
			for (int i = vmcount - 1; i >= 0; i--) {
				VMUI mn = (VMUI) vmuis.elementAt(i);
				try {
					mn.cycle();
				} catch (Exception e) {
					mn.closed = true;
				}
				if (needCycleUI) {
					try {
						mn.cycleUI();
					} catch (Exception e) {
						mn.closed = true;
					}
					if (mn.modal) {
						World.keyFlag2 = 0l;
						needCycleUI = false;
					}
				}
				if (mn.closed) {
					// Library names are read before destroy, then each library is released unless
					// another UI still needs it.
					if (!cachedVM.containsKey(mn.ID)) {
						String[] libs = mn.vm.libNames;
						try {
							mn.destroy(); // destroy to free memory.
						} catch (Exception ex1) {
						}
						vmuis.removeElementAt(i);

						for (int k = 0; k < libs.length; k++) {
							checkLibVM(libs[k]);
						}
					} else {
						vmuis.removeElementAt(i);
					}
				}
			}
		}
	}

	public static boolean isTransparent() {
		boolean transparent = true;
		int vmcount = vmuis.size();

		for (int i = 0; i < vmcount; i++) {
			VMUI mn = (VMUI) vmuis.elementAt(i);
			if (!mn.transparent) {
				transparent = false;
				break;
			}
		}

		return transparent;
	}

	/**
	 * Starts at the topmost opaque UI, since nothing below it can show. Example: [A opaque, B
	 * opaque, C transparent] gives firstIndex 1, so B then C are drawn, with the message box last.
	 */
	public static void draw(Graphics g) {
		int uiCount = vmuis.size();
		int firstIndex = uiCount - 1;
		for (; firstIndex >= 0; firstIndex--) {
			VMUI mn = (VMUI) vmuis.elementAt(firstIndex);
			if (!mn.transparent) {
				break;
			}
		}
		if (firstIndex < 0) // no opaque VMUI exists. Then draw from first one.
			firstIndex = 0;
		for (int i = firstIndex; i < uiCount; i++) {
			VMUI mn = (VMUI) vmuis.elementAt(i);
			mn.draw(g);
		}

		if (message != null) {
			message.draw(g);
		}
	}

	/**
	 * Normal UIs get the segment first, top-down, then always-on-top UIs; reset rewinds it before
	 * each reader, and the first UI that marks it handled ends the search.
	 */
	public static void handleSegment(UWAPSegment segment) {
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI ui = (VMUI) vmuis.elementAt(i);
			if (!ui.alwaysOnTop) {
				segment.reset();
				ui.processPacket();
				if (segment.handled)
					return;
			}
		}
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI ui = (VMUI) vmuis.elementAt(i);
			if (ui.alwaysOnTop) {
				segment.reset();
				ui.processPacket();
				if (segment.handled)
					break;
			}
		}
	}

	/**
	 * type 0 closes every UI, type 1 closes modal UIs above refUI, and any other type closes all
	 * modal UIs. A blocked VM is resumed with continueProcess(0) before its UI is marked closed.
	 */
	public static void closeAllUI(VMUI refUI, int type) {
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI vmui = (VMUI) vmuis.elementAt(i);
			if (type == 1 && vmui == refUI)
				break;
			if (type != 0 && !vmui.modal)
				continue;
			if (vmui.vm.isBlock())
				vmui.vm.continueProcess(0);
			vmui.closed = true;
		}
		if (World.display.getCurrent() instanceof Form) {
			World.showMainInNextCycle = true;
		}
	}

	public static VMUI findVM(String name) {
		VMUI vmui;
		int count = vmuis.size();
		for (int i = 0; i < count; i++) {
			vmui = (VMUI) vmuis.elementAt(i);
			if (vmui.ID.equals(name))
				return vmui;
		}
		return null;
	}

	public static VM findTopVM() {
		return vmuis.size() > 0 ? ((VMUI) vmuis.elementAt(vmuis.size() - 1)).vm : null;
	}

	public static VM findLibVM(String name) {
		VM vm;
		int count = libraries.size();
		for (int i = 0; i < count; i++) {
			vm = (VM) libraries.elementAt(i);
			if (vm.id.equals(name))
				return vm;
		}
		return null;
	}

	/**
	 * Destroys the named library only when no listed or cached UI names it.
	 */
	public static void checkLibVM(String name) {
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI vmui = (VMUI) vmuis.elementAt(i);
			for (int j = 0; j < vmui.vm.libNames.length; j++) {
				if (name.equals(vmui.vm.libNames[j])) {
					return;
				}
			}
		}
		Enumeration enumeration = cachedVM.keys();
		while (enumeration.hasMoreElements()) {
			VMUI vmui = (VMUI) cachedVM.get(enumeration.nextElement());
			for (int j = 0; j < vmui.vm.libNames.length; j++) {
				if (name.equals(vmui.vm.libNames[j])) {
					return;
				}
			}
		}
		for (int i = libraries.size() - 1; i >= 0; i--) {
			VM vm = (VM) libraries.elementAt(i);
			if (vm.id.equals(name)) {
				libraries.removeElementAt(i);
				vm.destroy();
				break;
			}
		}
	}

	/**
	 * A queued ID counts as present, so callers see a UI as open while it is still loading.
	 */
	public static boolean hasUI(String uiID) {
		int i;
		for (i = vmuis.size() - 1; i >= 0; i--) {
			VMUI vmui = (VMUI) vmuis.elementAt(i);
			if (vmui.ID.equals(uiID) && !vmui.closed) {
				return true;
			}
		}

		for (i = loadingVMID.size() - 1; i >= 0; i--) {
			String uiid = (String) loadingVMID.elementAt(i);
			if (uiid.equals(uiID)) {
				return true;
			}
		}

		return false;
	}

	public static boolean hasUI() {
		boolean ret = false;
		if (loadingVMID.size() > 0) {
			ret = true;
		} else {
			for (int i = vmuis.size() - 1; i >= 0; i--) {
				VMUI ui = (VMUI) vmuis.elementAt(i);
				if (ui.modal) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	public static int uiCount() {
		return vmuis.size();
	}

	public static boolean isDaemonUI(String id) {
		return id.equals("ui_mainmenu");
	}

	/**
	 * Matches by prefix, so "game_main2" also counts as built in.
	 */
	public static boolean isBuiltInUI(String ui) {
		for (int i = 0; i < builtInUIs.length; i++) {
			if (ui.startsWith(builtInUIs[i]))
				return true;
		}
		return false;
	}

	/**
	 * The finally removes each ID even when addUI throws. Any failure drops the whole queue and
	 * shows an error box that any key closes, or a 5000 ms timeout.
	 */
	public void run() {
		try {
			message = new MessageBox("正在加载，请稍候...");
			while (loadingVMID.size() > 0) {
				String s = (String) loadingVMID.elementAt(0);
				try {
					addUI(s, false);
				} finally {
					loadingVMID.removeElementAt(0);
				}
			}
			message = null;
		} catch (Throwable e) {
			loadingVMID.removeAllElements();
			message = new MessageBox("载入错误，请稍候重试。");
			message.setCloseOnAnyKey();

			message.setTimeout(5000);
		}
		// Under loadUI's lock: a UI queued after the queue was found empty gets a loader of its own.
		synchronized (VMUIManager.class) {
			if (loadingVMID.size() > 0)
				(new VMUIManager()).start();
			else
				state = STATE_IDLE;
		}
	}

	/**
	 * Example: uiID "ui_relogin" with uiModel "AndroidAuto" gives "ui_relogin_AndroidAuto.etf.gz".
	 * On the sync path a file missing from the cache throws at once instead of downloading.
	 */
	private static void addUI(String uiID, boolean sync) throws Exception {
		String etfFile = uiID + "_" + uiModel + ".etf.gz";
		byte[] etfData = World.resourceCache.getEtf(etfFile);

		if (etfData == null) {
			if (sync)
				throw new Exception();

			downloadFile(new String[] { etfFile }, 60000);
			etfData = World.resourceCache.getEtf(etfFile);
			if (etfData != null) {
				etfData = GZIP.inflate(etfData);
			}
		} else {
			etfData = GZIP.inflate(etfData);
		}

		if (etfData == null) {
			throw new Exception();
		}

		VMUI ui = VMUI.createUI(uiID, etfData);
		// Pass 0 builds cached libraries and requests missing ones, pass 1 builds those that
		// arrived, and pass 2 links every library that is now present.
		for (int ii = 0; ii < 3; ii++) { // link libs.
			String[] libs = ui.vm.libNames;
			Vector downLibs = new Vector();
			for (int i = 0; i < libs.length; i++) {
				VM lvm = findLibVM(libs[i]);
				if (lvm != null) {
					if (ii == 2)
						lvm.link();
				} else {
					String libFile = libs[i] + "_" + uiModel + ".etf.gz";
					byte[] libData = World.resourceCache.getEtf(libFile);
					if (libData == null) {
						downLibs.addElement(libFile);
					} else {
						libData = GZIP.inflate(libData);

						VMUI tmp = VMUI.createUI(libs[i], libData);
						tmp.vm.owner = null;
						libraries.addElement(tmp.vm);
					}
				}
			}
			if (downLibs.size() > 0) {
				// Only the first pass of the loader thread may download, so a library still absent
				// afterwards, or absent on the sync path, makes the whole load fail.
				if (ii != 0 || sync)
					throw new Exception();
				String[] ta = new String[downLibs.size()];
				downLibs.copyInto(ta);
				downloadFile(ta, 60000);
			}
		}

		// The UI is linked only after all its libraries, then runs entry 0 before it becomes
		// visible.
		ui.vm.link();
		ui.vm.execute(0);

		addUIToList(ui);

		if (isDaemonUI(uiID)) {
			cachedVM.put(uiID, ui);
		}
	}

	/**
	 * Appends to the very end, which puts it above any always-on-top UIs; a UI not in the list is
	 * left out.
	 */
	public static void bringToTop(VMUI vm) {
		boolean found = false;
		for (int i = 0; i < vmuis.size(); i++) {
			if (vmuis.elementAt(i) == vm) {
				vmuis.removeElementAt(i);
				found = true;
				break;
			}
		}
		if (found)
			vmuis.addElement(vm);
	}

	private static void addUIToList(VMUI vm) {
		// Insert below the always-on-top UIs at the end of the list, or append if there are none.
		int insertPos = -1;
		// Example: [A, B top, C top] stops at A with insertPos 1, giving [A, new, B, C].
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI obj = (VMUI) vmuis.elementAt(i);
			if (obj.alwaysOnTop) {
				insertPos = i;
			} else {
				break;
			}
		}

		if (insertPos == -1)
			vmuis.addElement(vm);
		else
			vmuis.insertElementAt(vm, insertPos);
	}

	/**
	 * Blocks the calling thread, polling every 300 ms. It returns without error on timeout, so
	 * callers must check the cache again.
	 */
	public static void downloadFile(String[] files, int timeout) throws Exception {
		for (int i = 0; i < files.length; i++) {
			downloadingFile.put(files[i], files[i]);
			World.resourceCache.requestEtf(files[i]);
		}
		final long startTime = GameState.getCurrentTimeMillis();
		while (GameState.getCurrentTimeMillis() < (timeout + startTime)) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}

			if (downloadingFile.size() == 0)
				break;
		}
	}

	public static void recvDownloadFile(String fileName, byte[] etfData) {
		// Removing the name is what lets the wait in downloadFile end early.
		downloadingFile.remove(fileName);
	}
}
