/*
 * Shows a text message wrapped into lines that fit the box width and lets the player page through
 * it. cycle() reads touch and keys each frame to turn pages and, depending on the close mode, to
 * confirm or cancel. A deadline closes the box as a cancel when one is set. draw() slices out the
 * current page and hands it to StaticUtils.drawMsgTip, and closing resumes the listening script
 * with 1 or 0.
 */
package com.tordetix.ui;

import com.tordetix.fit.GameState;
import com.tordetix.fit.ImageUtil;
import com.tordetix.fit.World;
import com.tordetix.util.StaticUtils;

import javax.microedition.lcdui.Graphics;

public class MessageBox {
	/**
	 * While modal, cycle() clears all key states at its end so input does not reach what lies
	 * beneath.
	 */
	private boolean modal = true;
	/**
	 * CLOSE_DISABLE is 0 by default, so a new box closes only by its deadline.
	 */
	private static int CLOSE_DISABLE;
	private static int CLOSE_ON_ANY_KEY = 1;
	private static int CLOSE_ON_BACK_KEY = 2;
	private int closeMode = CLOSE_DISABLE;
	boolean drawArrow = false;

	private int width; // 消息框宽度
	private int lineHeight; // 行高

	/**
	 * Index of the first line on the current page; it moves in steps of lineShowNum.
	 */
	private int lineShowFirst;

	private String[] content;
	private int lineCount;

	private int currentPage;

	private int lineShowNum; // 屏幕能够显示的最大行数

	private int x, y; // 消息框坐标

	public MessageBox(String s) {
		if (s == null) {
			s = "";
		}
		width = World.MESSAGEBOX_WIDTH;

		lineHeight = GameState.LINE_HEIGHT;
		lineShowFirst = 0;
		// Text is wrapped 10 pixels narrower than the box.
		content = StaticUtils.formatText(s, width - 10, GameState.font);
		lineCount = content.length;
		currentPage = 1;
		if (lineCount == 1) {
			lineShowNum = 1;
		} else {
			// Fits as many rows as the view allows below the button image, with 8 or 4 pixels of
			// spacing per row; without the image it uses 70% of the view height. Example: height
			// 320, line height 16 and no image give 2240/160 = 14 rows.
			int lineMax=0;
			if(ImageUtil.buttonImg!=null) {
				int btnH= ImageUtil.buttonImg.getHeight(0);
				if(World.worldScale) {
					lineMax=(World.viewHeight-btnH)/(lineHeight+8);
				}else {
					lineMax=(World.viewHeight-btnH)/(lineHeight+4);
				}
			} else {
				lineMax = (World.viewHeight * 7) / (lineHeight * 10);
			}
			// Rounds up: 30 lines at 14 per page give 29/14+1 = 3 pages. A one-line message skips
			// this branch and keeps pageCount at 0.
			this.pageCount = (lineCount - 1) / lineMax + 1;
			// The arrow and page numbers are turned on once the text fills lineMax rows or more.
			if (lineCount < lineMax) {
				lineShowNum = lineCount;
			} else {
				lineShowNum = lineMax;
				drawArrow = true;
				}
			}
		x = -1;
		y = -1;
		this.startTime = GameState.getCurrentTimeMillis();
		// The default deadline is 60.5 seconds after creation; the setters below replace or clear
		// it.
		this.timeout = this.startTime + 1000 * 60 + 500;
	}

	private int pageCount;

	private boolean closed;

	private long startTime;
	private long timeout;

	public void cycle() {
		if (closed) {
			return;
		}
		try {
			// A timeout of 0 means there is no deadline.
			if (this.timeout != 0 && GameState.getCurrentTimeMillis() > this.timeout) {
				innerClose(false);
			} else {
				int b = StaticUtils.getPressedButton();
				// Touch button 3001 turns to the next page, wrapping back to the first page after
				// the last.
				if (b == 3001) {
					if (lineShowFirst < lineCount - lineShowNum) {
						lineShowFirst += lineShowNum;
						if (currentPage + 1 > pageCount) {
							currentPage = pageCount;
						} else {
							currentPage += 1;
						}
					} else {
						lineShowFirst = 0;
						currentPage = 1;
					}
				}
				if (World.isKeyPressed(0, false) || World.isKeyPressed(2, false)) {
					if (lineShowFirst >= lineShowNum) {
						lineShowFirst -= lineShowNum;
						if (currentPage - 1 >= 1) {
							currentPage -= 1;
						} else {
							currentPage = 1;
						}
					}
				} else if (World.isKeyPressed(1, false) || World.isKeyPressed(3, false)) {
					if (lineShowFirst < lineCount - lineShowNum) {
						lineShowFirst += lineShowNum;
						if (currentPage + 1 > pageCount) {
							currentPage = pageCount;
						} else {
							currentPage += 1;
						}
					} else {
						lineShowFirst = 0;
						currentPage = 1;
					}
				} else if (lineShowFirst < lineCount - lineShowNum) {
					if (World.isKeyPressed(4, false)
							|| World.isKeyPressed(16, false)) {
						lineShowFirst += lineShowNum;
						if (currentPage + 1 > pageCount) {
							currentPage = pageCount;
						} else {
							currentPage += 1;
						}
					}
				}

				if (closeMode == CLOSE_ON_ANY_KEY && (World.isKeyPressed(10, false)
						|| World.isKeyPressed(9, false) || World.isKeyPressed(4, false)
						|| World.isKeyPressed(16, false))) {
					innerClose(true);
				} else if (closeMode == CLOSE_ON_BACK_KEY) {
					if (World.isKeyPressed(9, false) || World.isKeyPressed(4, false)
							|| World.isKeyPressed(16, false)) {
						// 关闭，确定
						innerClose(true);
					} else if (World.isKeyPressed(10, false)) {
						// 取消
						innerClose(false);
					}
				}
			}
		} finally {
			// Placed in the finally block so the clearing also happens after a timeout close.
			if (this.modal) {
				World.clearKeyStates();
			}
		}
	}

	public void draw(Graphics g) {
		// endLine is clamped, so a short last page holds only the remaining lines.
		int startLine = lineShowFirst;
		int endLine = lineShowFirst + lineShowNum;
		if (endLine > lineCount) {
			endLine = lineCount;
		}

		String[] showLines = new String[endLine - startLine];
		for (int i = startLine; i < endLine; i++) {
			showLines[i - startLine] = content[i];
		}

		int b = ImageUtil.BTNTYPE_WAIT;
		if (this.closeMode == CLOSE_ON_ANY_KEY) {
			b = ImageUtil.BTNTYPE_SOFT_LEFT;
		} else if (this.closeMode == CLOSE_ON_BACK_KEY) {
			b = ImageUtil.BTNTYPE_SOFT_LEFTANDRIGHT;
		}
		// Page numbers are published for the tip drawing only when the text needs more than one
		// screen.
		if (drawArrow) {
			GlobalVar.setGlobalValue("msg_currentPage", currentPage);
			GlobalVar.setGlobalValue("msg_pageCount", pageCount);
		}
		StaticUtils.beginButtonSetting();
		StaticUtils.drawMsgTip(g, x, y, showLines, null, b);
	}

	public void setCloseOnAnyKey() {
		this.closeMode = CLOSE_ON_ANY_KEY;
		this.timeout = 0;
	}

	/**
	 * 设置确认模式，模式下消息可被确认或取消关闭
	 */
	public void setConfirmMode() {
		this.closeMode = CLOSE_ON_BACK_KEY;
		this.timeout = 0;
	}

	/**
	 * Sets an absolute deadline counted from now. Calling it after setCloseOnAnyKey,
	 * setConfirmMode or setNonModal restores a deadline that those had cleared.
	 */
	public void setTimeout(long ms) {
		this.timeout = GameState.getCurrentTimeMillis() + ms;
	}

	private VM listenVM;

	public void setListenVM(VM listen) {
		this.listenVM = listen;
	}

	/**
	 * 设置该消息框是非模态的，其下的所有操作会有效
	 */
	public void setNonModal() {
		// A non-modal box gets no deadline, so with the default close mode nothing in cycle()
		// closes it.
		this.modal = false;
		this.timeout = 0;
	}

	private void innerClose(boolean r) {
		closed = true;
		if (listenVM != null) {
			listenVM.continueProcess(r ? 1 : 0);
		}
	}

	public boolean isClosed() {
		return closed;
	}

}
