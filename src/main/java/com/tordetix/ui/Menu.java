/*
 * Shows a list menu and turns touch, drag and key input into a chosen item index. The owner calls
 * cycle() once per frame to read input and draw() to paint. The painting itself is done by script
 * callbacks on the shared VM from World.getVM(), and each callback is made while holding that VM's
 * lock. Type 2 hands the whole question to a script event and only polls it for an answer, while
 * other types move focusIndex and the visible window startIndex themselves. Closing goes through
 * innerClose, which records the result, resumes a waiting script if one was set, and frees the
 * type-2 event.
 */
package com.tordetix.ui;

import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.util.StaticUtils;

import javax.microedition.lcdui.Graphics;

public class Menu {
	/**
	 * 标题
	 */
	public String title;

	/**
	 * 菜单项列表
	 */
	public Object[] items;

	/**
	 * 位置 x y
	 */
	public int x;
	public int y;
	
	/**
	 * 菜单样式
	 */ 
	public int type;

	/** 是否使用快捷键 */
	public boolean useHotKey;

	/** 快捷键开始计数位置，用于按键时定位菜单项 */
	public int hotStart;

	/** 当前光标所指的项 */
	int focusIndex;

	/** 显示列表最上面的项目 */
	int startIndex;

	/** 最多显示的项目数量 */
	int count;

	/** 是否是选项菜单 */
	boolean opt;
	
	/** 子类型，传给绘制脚本 */
	private byte subType;

	/** 问题事件，仅在type==2时有效 */
	private int questionEvent;

	/** 是否是特殊的选项菜单 */
	boolean special;

	/**
	 * 构造函数
	 * 
	 * @param title
	 *            菜单标题
	 * @param items
	 *            菜单项目
	 * @param x
	 *            菜单坐标
	 * @param y
	 *            菜单坐标
	 * @param sel
	 *            初始选中项目
	 * @param type
	 *            菜单样式
	 * @param useHotKey
	 *            是否显示可以使用快捷键
	 * @param hotStart
	 *            快捷键从何项开始
	 * @param subtype
	 *            子类型
	 * @param count
	 *            选项样式菜单显示条目数
	 * @param special
	 *            是否是特殊的选项菜单
	 */
	public Menu(String title, Object[] items, int x, int y, int sel, int type, boolean useHotKey, int hotStart,
			byte subtype, int count, boolean special) {
		this.title = title;
		this.items = items;
		this.x = x;
		this.y = y;
		this.type = type;
		this.useHotKey = useHotKey;
		this.hotStart = hotStart;
		this.focusIndex = sel;
		this.startIndex = 0;
		this.count = count;
		this.opt = true;
		this.special = special;
		// Opens on the page holding sel, pulled back so the last screen is full. Example: count 5,
		// sel 7 and 9 items give startIndex 5, then 5+5>9 makes it 4.
		if (sel >= this.count) {
			startIndex = sel / this.count * this.count;
			if (startIndex + this.count > items.length) {
				startIndex = items.length - this.count;
			}
		}
		this.subType=subtype;
		
		// Type 2 joins the title and items into one newline-separated text and lets the script
		// build a question event from it, along with the item count.
		if (type == 2) {
			String desc = title;
			for (int i = 0; i < items.length; i++) {
				desc += "\n";
				desc += items[i];
			}
			VM vm = World.getVM();
			synchronized(vm) {
				this.questionEvent = vm.callback("createQuestionEvent",
						new int[] { VM.makeTempObject(desc), items.length, 0 });
			}
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param title
	 *            菜单标题
	 * @param items
	 *            菜单项目
	 * @param x
	 *            菜单坐标
	 * @param y
	 *            菜单坐标
	 * @param sel
	 *            初始选中项目
	 * @param type
	 *            菜单样式
	 * @param useHotKey
	 *            是否显示可以使用快捷键
	 * @param hotStart
	 *            快捷键从何项开始
	 * @param subtype
	 *            子类型
	 */
	public Menu(String title, Object[] items, int x, int y, int sel, int type, boolean useHotKey, int hotStart,
			byte subtype) {
		this.title = title;
		this.items = items;
		this.x = x;
		this.y = y;
		this.type = type;
		this.useHotKey = useHotKey;
		this.hotStart = hotStart;
		this.focusIndex = sel;
		this.startIndex = 0;
		// The short form always shows 9 rows, uses drawMenu, and leaves special false.
		this.count = 9;
		this.opt = false;
		if (sel >= this.count) {
			startIndex = sel / this.count * this.count;
			if (startIndex + this.count > items.length) {
				startIndex = items.length - this.count;
			}
		}
		this.subType=subtype;
		
		if (type == 2) {
			String desc = title;
			for (int i = 0; i < items.length; i++) {
				desc += "\n";
				desc += items[i];
			}
			VM vm = World.getVM();
			synchronized(vm) {
				this.questionEvent = vm.callback("createQuestionEvent",
						new int[] { VM.makeTempObject(desc), items.length, 0 });
			}
		}
	}

	public int getFocusIndex() {
		return focusIndex;
	}

	public void cycle() {
		// Type 2 polls the script each cycle. A result of -1 means no answer yet; any other value
		// is taken as the chosen index and closes the menu as a selection.
		if (type == 2) {
			VM vm = World.getVM();
			int selIdx;
			synchronized(vm) {
				selIdx = vm.callback("Event_HandleQuestion", new int[] { this.questionEvent });
			}
			if (selIdx != -1) {
				this.focusIndex = selIdx;
				innerClose(true);
			}
		} else {
			// Touch buttons numbered 2000 to 2999 stand for item indexes. Hovering during a drag
			// only moves the focus, and a press also selects; button 2005 picks item 5.
			int button = StaticUtils.getDragOverButton();
			if (button >= 2000 && button < 3000) {
				this.focusIndex = button - 2000;
			}
			button = StaticUtils.getPressedButton();
			if (button >= 2000 && button < 3000) {
				this.focusIndex = button - 2000;
				innerClose(true);
			}
			
			// 拖动滚动
			int dragDir = StaticUtils.getDragDir(GameState.LINE_HEIGHT+7);
			int rollSpeed;
	         
			switch(dragDir) {
			case 0://下滚

				rollSpeed = StaticUtils.getDragSpeed(GameState.LINE_HEIGHT+7);
				this.startIndex += rollSpeed;
				if (this.startIndex + this.count  > this.items.length) {
					this.startIndex = this.items.length -  this.count;
					if (this.startIndex < 0) {
						this.startIndex = 0;
					}
				}
				break;
			
			case 1://上滚
				rollSpeed = StaticUtils.getDragSpeed(GameState.LINE_HEIGHT+7);
				this.startIndex -= rollSpeed;
				if (this.startIndex < 0) {
					this.startIndex = 0;
				}
				break;
			}
			// Horizontal drags past a quarter of the view width turn a whole page, again leaving
			// focusIndex where it was.
			switch(dragDir) {
			case 2://左滚
				rollSpeed = StaticUtils.getDragSpeed(World.viewWidth / 4);
				if(rollSpeed > 0) {
					if (this.items.length > this.count) {
						this.startIndex += this.count;
						if (this.startIndex + this.count  > this.items.length) {
							this.startIndex = this.items.length -  this.count;
						}
					}
				}
				break;
			case 3://右滚
				rollSpeed = StaticUtils.getDragSpeed(World.viewWidth / 4);
				if(rollSpeed > 0) {
					this.startIndex -= this.count;
					if (this.startIndex < 0) {
						this.startIndex = 0;
					}
				}
				break;
			} 
			if (World.isAnyKeyPressed()) {
				if (type == 4) {
					// 只响应两个按键，分别选中第一项和第二项
					if (World.isKeyPressed(18, true)) {
						focusIndex = 0;
						innerClose(true);
					} else if (World.isKeyPressed(20, true)) {
						focusIndex = 1;
						innerClose(true);
					}
				} else {
					// 允许选指定的菜单项
					if (!World.isKeyPressed(11, true)) {
						// Hot keys use codes from hotStart+12 up to 20, then wrap to 11. Index i
						// is relative to the top visible item, so the pick is startIndex+i, up to
						// the last item.
						int pressKey = hotStart + 12;
						for (int i = 0; startIndex + i < items.length && i < 10; i++) { // 菜单项限制在10个
							if (World.isKeyPressed(pressKey, true)) {
								// 直接选中
								focusIndex = startIndex + i;
								innerClose(true);
								break;
							}
							if (++pressKey > 20) {
								pressKey = 11;
							}
						}
					} else {
						// 取消，焦点记为负值
						focusIndex = -focusIndex - 1;
						innerClose(true);
					}
				}

				// Skipped once a selection or cancel above has closed the menu, so the same key
				// state is not acted on twice.
				if (closed == false) {
					if (World.isKeyPressed(2, true)) {
						// Key 2 first undoes a shortened page jump recorded by key 3, restoring
						// the exact earlier window and focus.
						if (this.backupSI > 0 || this.backupFI > 0) {
							this.startIndex -= this.backupSI;
							this.focusIndex -= this.backupFI;
							this.backupSI = 0;
							this.backupFI = 0;
						} else {
							if (startIndex >= count) {
								// 上一页
								startIndex -= count;
								focusIndex -= count;
							} else {
								// 直接跳转第一页
								focusIndex -= this.startIndex;
								startIndex = 0;
							}
						}
					} else if (World.isKeyPressed(0, true)) {
						// 上一个
						focusIndex--;
						// Moving up from the first item wraps to the last item and shows the last
						// screen.
						if (focusIndex < 0) {
							focusIndex = items.length - 1;
							startIndex = items.length - count; // 直接显示最后一屏
							if (startIndex < 0) {
								startIndex = 0;
							}
						} else {
							if (focusIndex < startIndex) {
								startIndex = focusIndex;
							}
						}
						// Any single-step move drops the recorded jump, because key 2 could no
						// longer undo it exactly.
						if (backupSI > 0 || backupFI > 0) {
							backupSI = 0;
							backupFI = 0;
						}
					} else if (World.isKeyPressed(3, true)) {
						// While a shortened jump is recorded, the last screen is already shown, so
						// key 3 does nothing but clear the keys.
						if (backupSI > 0 || backupFI > 0) {
							World.clearKeyStates();
							return;
						}
						// 下一页
						if (items.length > count) {
							// A full page move is made only if the page after it would still be
							// full; otherwise the window goes to the last screen and the shortened
							// distance is saved. Example: 20 items, count 9 and startIndex 9 give
							// a step of 2, so startIndex becomes 11 and backupSI = backupFI = 2.
							if (startIndex + count + count < items.length) {
								focusIndex += count;
								startIndex += count;
							} else {
								backupSI = items.length - count - startIndex;
								backupFI = items.length - count - startIndex;
								focusIndex += items.length - count - startIndex;
								startIndex = items.length - count; // 直接显示最后一屏
							}
						}
					} else if (World.isKeyPressed(1, true)) {
						// 下一个
						focusIndex++;
						// Moving down past the last item wraps to the first screen; otherwise the
						// window follows the focus one row at a time.
						if (focusIndex >= items.length) {
							focusIndex = 0;
							startIndex = 0;
						} else {
							if (focusIndex >= startIndex + count) {
								startIndex++;
							}
						}
						if (backupSI > 0 || backupFI > 0) {
							backupSI = 0;
							backupFI = 0;
						}
					} else if (World.isKeyPressed(4, true)
							|| World.isKeyPressed(9, true)) {
						// 选择
						innerClose(true);
					} else if (World.isKeyPressed(10, true)) {
						// 取消
						innerClose(false);
					}
				}
				// Clears every key state once any key was handled, so each press acts in one cycle
				// only.
				World.clearKeyStates();
			}
		}
	}

	/**
	 * Distance of the last shortened page-forward jump. Both values are always set together to the
	 * same amount and are nonzero only while key 2 can undo that jump.
	 */
	int backupSI, backupFI;

	public void draw(Graphics g) {
		if (!special) {
			StaticUtils.beginButtonSetting();
		}
		// Only types 1 and 2 paint here. Type 1 registers the whole view as a drag area.
		if (type == 1) {
			// 注册拖动范围
			StaticUtils.addDragArea(new int[] { 0, 0, World.viewWidth, World.viewHeight });
			VM vm = World.getVM();
			if (opt) {
				synchronized(vm) {
					vm.callback("drawMenuOpt", new int[] { VM.makeTempObject(g), VM.makeTempObject(title),
							VM.makeTempObject(items), x, y, startIndex, focusIndex, useHotKey ? 1 : 0,this.subType,this.count });
				}
			} else {
				synchronized(vm) {
					vm.callback("drawMenu", new int[] { VM.makeTempObject(g), VM.makeTempObject(title),
							VM.makeTempObject(items), x, y, startIndex, focusIndex, useHotKey ? 1 : 0,this.subType });
				}
			}
			// The extra button is registered on every type-1 draw while it is set.
			if (specialButton != null) {
				StaticUtils.addButton(specialButton);
			}
		} else if (type == 2) {
			VM vm = World.getVM();
			synchronized(vm) {
				vm.callback("GameEvent_Draw", new int[] { this.questionEvent, VM.makeTempObject(g) });
			}
		}
	}

	/**
	 * Button data handed to StaticUtils.addButton on each type-1 draw; null means there is none.
	 */
	public int[] specialButton;

	/**
	 * 菜单关闭时是否为选中（而非取消）
	 */
	public boolean menuSelected;

	/**
	 * 如果不为null，则菜单关闭时将选择结果写入其所属界面，并让其继续执行
	 */
	private VM notifyVM;

	/**
	 * 获得notifyVM
	 */
	public VM getNotifyVM() {
		return notifyVM;
	}

	/**
	 * 设置notifyVM
	 */
	public void setNotifyVM(VM v) {
		notifyVM = v;
	}

	/**
	 * closed is set first so the rest of cycle() skips key handling. On a selection the focus
	 * index is written into the owning UI before the script resumes with 1; a cancel resumes it
	 * with 0 without writing an index.
	 */
	private void innerClose(boolean r) {
		closed = true;
		menuSelected = r;
		if (notifyVM != null) {
			if (r) {
				// 返回数据
				notifyVM.owner.selectedMenuIndex = focusIndex;
			}
			notifyVM.continueProcess(r ? 1 : 0);
		}
		// The type-2 script event is destroyed on every close, whether it was a selection or a
		// cancel.
		if (this.type == 2) {
			VM vm = World.getVM();
			synchronized(vm) {
				vm.callback("GameEvent_Destroy", new int[] { this.questionEvent });
			}
		}
	}

	private boolean closed;

	public boolean isClosed() {
		return closed;
	}
}
