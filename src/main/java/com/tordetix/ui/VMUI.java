/*
 * Runs one script-driven screen: a VM built for this UI is loaded from the given bytes and driven
 * in phases through execute(). Phase 1 is the script cycle, 2 handles packets, 3 runs after input,
 * 4 draws and 5 runs before destruction. On top of the script the UI holds at most one menu and
 * one message box, feeds them input in cycleUI, and draws them above the script's output. Setting
 * closed stops every phase except destroy.
 */
package com.tordetix.ui;

import com.tordetix.fit.World;

import javax.microedition.lcdui.Graphics;

public class VMUI {
	/**
	 * Packed as 0xRRGGBB from red 138, green 152 and blue 138.
	 */
	public static int defaultBgColor = ((138 << 16) | (152 << 8) | 138);

	public String ID; // 界面编号

	public VM vm; // 界面虚拟机

	public boolean modal = true; // 当前处于模态状态

	public boolean closed; // 当前处于关闭状态

	public VMUI(String uiID, byte[] etf, byte[] etd) throws Exception {
		this.ID = uiID;
		vm = new VM(this);
		this.vm.init(etf);
	}

	public static VMUI createUI(String uiID, byte[] etf) throws Exception {
		return new VMUI(uiID, etf, null);
	}

	public boolean alwaysOnTop;

	// 透明
	public boolean transparent;

	public Menu menu;

	public void createMenu(String desc, Object[] opts, int x, int y, int type, boolean notifyVM,byte subType,
			int selectedMenuIndex) {
		menu = new Menu(desc, opts, x, y, selectedMenuIndex, type, true, 0, subType);
		if (notifyVM) {
			menu.setNotifyVM(vm);
		}
		// Both menu creators reset selectedMenuIndex and clear key states, so the new menu starts
		// with no pending result and no pending key.
		this.selectedMenuIndex = -1;
		World.clearKeyStates();
	}
	public void createMenuOpt(String desc, Object[] opts, int x, int y, int type, boolean notifyVM,byte subType,
			int selectedMenuIndex,int count,boolean special) {
		menu = new Menu(desc, opts, x, y, selectedMenuIndex, type, true, 0, subType,count,special);
		if (notifyVM) {
			menu.setNotifyVM(vm);
		}
		this.selectedMenuIndex = -1;
		World.clearKeyStates();
	}

	public MessageBox message;
	public int selectedMenuIndex = -1;

	public void showMessage(String content, boolean anyKeyClose, boolean autoClose, boolean notifyVM) {
		message = new MessageBox(content);
		if (anyKeyClose) {
			message.setCloseOnAnyKey();
		}
		// The 5-second deadline is set after setCloseOnAnyKey, which would otherwise clear it.
		if (autoClose) {
			message.setTimeout(5000);
		}
		if (notifyVM) {
			message.setListenVM(vm);
		}
	}

	public void processPacket() {
		if (vm != null && closed == false) {
			vm.execute(2);
		}
	}

	/**
	 * 输入处理
	 */
	public void cycleUI() {
		if (this.closed == false) {
			if (this.message != null) {
				message.cycle();
				if (message.isClosed()) {
					message = null;
				}
			}
			// A closed menu leaves its focus index, negative after a key-11 cancel, for execute(3)
			// of this cycle. With no menu the value goes back to -1 on the next call.
			if (this.menu != null) {
				menu.cycle();
				if (menu.isClosed()) {
					this.selectedMenuIndex = menu.getFocusIndex();
					menu = null;
				}
			} else {
				this.selectedMenuIndex = -1;
			}
			if (vm != null) {
				vm.execute(3);
			}
		}
	}

	/**
	 * 脚本处理
	 */
	public void cycle() {
		if (this.closed == false && vm != null) {
			vm.execute(1);
		}
	}

	public void destroy() {
		if (vm != null) {
			// The script gets its phase-5 call before the VM is torn down. Clearing vm afterwards
			// makes every other phase do nothing.
			vm.execute(5);
			vm.destroy();
			vm = null;
		}
	}

	public static void drawDefaultBackground(Graphics g) {
		g.setColor(defaultBgColor);
		g.fillRect(0, 0, World.viewWidth, World.fullScreenHeight);
	}

	public void draw(Graphics g) {
		if (this.closed == false) {
			if (transparent == false) {
				drawDefaultBackground(g);
			}
			if (vm != null) {
				// The graphics context is handed to the VM before phase 4 so the script draws into
				// this frame.
				vm.graphics = g;
				vm.execute(4);
			}
			if (menu != null) {
				menu.draw(g);
			}
			if (this.message != null) {
				message.draw(g);
			}
		}
	}

	public void setSelectedMenuIndex(int i) {
		if (menu != null) {
			// Moves only the focus; the visible window is left as it is.
			menu.focusIndex = i;
		}
	}
}
