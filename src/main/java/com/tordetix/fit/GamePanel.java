/*
 * Runs the on-screen overlays through public static state: a scrolling chat strip, a news bar,
 * roar text, the PaoData entries of World.screenPaoTable and blinking hint icons. Each overlay has
 * a per-tick cycle method that counts down timers. While idle, that method asks World.gameMainVM
 * for the next message. The show methods set the state that the matching draw method reads. Every
 * draw method saves the Graphics clip, draws inside its own area, then restores the clip.
 */
package com.tordetix.fit;

import com.tordetix.engine.ImageSet;
import com.tordetix.ui.GlobalVar;
import com.tordetix.util.StaticUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GamePanel {
	public static int sysMsgX;

	/**
	 * Each element is an int[] of {hintID, ticks left}.
	 */
	public static Vector hints = new Vector();
	/**
	 * HINT_DELAY is the tick lifetime of a hint. HINT_FLASH_DELAY is half of one blink period.
	 * ROAR_DELAY is how many ticks a roar stays.
	 */
	public static final int HINT_DELAY = 1200,
	HINT_FLASH_DELAY = 10, ROAR_DELAY = 110;

	public static boolean net_chat_showing = false;

	public static String[] net_chat_current_message = null;
	public static int net_chat_current_color;
	/**
	 * Pixels the chat text has scrolled up. It grows by 3 for each tick that is not paused.
	 */
	public static int net_chat_current_offset;
	public static int net_chat_current_icon_index;
	public static ImageSet net_chat_current_icon;
	public static int net_chat_line_delay_timer;

	public static int net_roar_current_color;
	public static int net_roar_delay_timer;
	public static int roarX;
	public static int roarY;

	/**
	 * Ticks the chat scroll pauses before each new line.
	 */
	public static final int SCROLL_LINE_DELAY = 15;

	public static Vector newsMsgChannel = new Vector();

	public static String[] net_roar_current_message = null;

	public static boolean net_roar_showing = false;
	/**
	 * newsPageTime is how many ms a news page stays; newsPageStart is when the last page began.
	 */
	private static long newsPageTime = 3000;
	/**
	 * Set once when the class loads, then reset each time a news page times out.
	 */
	public static long newsPageStart = GameState.getCurrentTimeMillis();
	/**
	 * Current page in News. It is reset to 0 whenever cycleNewsMessage requests new news.
	 */
	private static int index = 0;
	public static String[] News;

	/**
	 * Replaces any chat in progress. Scrolling restarts at offset 0 after one SCROLL_LINE_DELAY
	 * pause, so the first line holds still before it moves.
	 */
	public static void showScrollChat(String text[], int color, ImageSet icon,
			int index) {
		net_chat_current_message = text;
		net_chat_current_color = color;
		net_chat_current_icon = icon;
		net_chat_current_icon_index = index;
		net_chat_current_offset = 0;
		net_chat_showing = true;
		net_chat_line_delay_timer = SCROLL_LINE_DELAY;
	}

	/**
	 * Nothing runs until the map is loaded. With no message, it asks the script for one unless the
	 * chatCycleFlag global is 1. With a message, it waits out the pause timer, then scrolls 3 px
	 * per tick.
	 */
	public static void cycleNetChatMessage() {
		if (!GameState.isMapLoadOk)
			return;
		if (net_chat_current_message == null) {
			if (GlobalVar.getGlobalInt("chatCycleFlag") != 1
					&& World.gameMainVM != null) {
				synchronized (World.gameMainVM) {
					World.gameMainVM.callback("getNetChatMessage", new int[0]);
				}
			}
		} else {
			if (net_chat_line_delay_timer > 0) {
				net_chat_line_delay_timer--;
			} else {
				int oldChatY = net_chat_current_offset;
				net_chat_current_offset += 3;
				if (oldChatY / GameState.LINE_HEIGHT != net_chat_current_offset
						/ GameState.LINE_HEIGHT)
					net_chat_line_delay_timer = SCROLL_LINE_DELAY;
				// The message ends once every line has scrolled past. Two lines end when the
				// offset reaches 2 * LINE_HEIGHT, and then the script is asked again on the next
				// tick.
				if (net_chat_current_offset >= (net_chat_current_message.length * GameState.LINE_HEIGHT)) {
					net_chat_current_message = null;
					net_chat_current_icon = null;
					net_chat_showing = false;
				}
			}
		}
	}

	public static void clearNetChatMessage() {
		net_chat_current_message = null;
		net_chat_current_icon = null;
		net_chat_showing = false;
	}

	/**
	 * Draws a translucent box two lines tall whose bottom sits LINE_HEIGHT + 1 px above the view
	 * bottom. The text is clipped to that box inset by 2 px. Line i is drawn at y - offset + i *
	 * LINE_HEIGHT, so a growing offset moves the text up.
	 */
	public static void drawNetChatMessage(Graphics g) {
		if (net_chat_showing) {
			int height = GameState.LINE_HEIGHT * 2;
			int y = World.viewHeight - height;

			y -= GameState.LINE_HEIGHT + 1;
			ImageUtil.drawAlphaBox(g, 0xA0000000, 0, y, World.viewWidth,
					height);

			if (net_chat_current_message != null) {
				int tmpCX = g.getClipX();
				int tmpCY = g.getClipY();
				int tmpCW = g.getClipWidth();
				int tmpCH = g.getClipHeight();

				y += 2;
				height -= 4;

				g.setClip(0, y, World.viewWidth, height);
				g.setFont(GameState.font);
				g.setColor(net_chat_current_color);

				// Lines wholly above or below the clip are skipped rather than drawn and clipped.
				int minY = y - GameState.CHAR_HEIGHT;
				int maxY = y + GameState.LINE_HEIGHT * 2;

				int size = net_chat_current_message.length;
				for (int i = 0; i < size; i++) {
					int ty = y - net_chat_current_offset + i
							* GameState.LINE_HEIGHT;

					if (ty > maxY || ty < minY)
						continue;

					StaticUtils.drawEmotionText(g, net_chat_current_message[i],
							5, ty, net_chat_current_color);

					if (i == size - 1 && net_chat_current_icon != null) {
						// The icon follows only the last line. The extra "1" in the width measure
						// leaves about one character of gap after the text, and the icon is
						// centered on the text height.
						int ix = GameState.font
								.stringWidth(net_chat_current_message[i] + "1")
								+ 5;
						int iy = y + GameState.CHAR_HEIGHT / 2
								- net_chat_current_icon
										.getHeight(net_chat_current_icon_index)
								/ 2;

						net_chat_current_icon.drawFrame(
								g,
								net_chat_current_icon_index,
								ix,
								iy,
								Graphics.LEFT | Graphics.TOP
						);
					}
				}

				g.setClip(tmpCX, tmpCY, tmpCW, tmpCH);
			}
		}
	}

	public static String currSysNews;

	/**
	 * With no news, it resets the start x to 10 px plus the width of "！" and the page index to 0,
	 * then asks the script for news. With news, it clears the news once sysMsgX reaches -width +
	 * LINE_HEIGHT or less.
	 */
	public static void cycleNewsMessage() {
		if (currSysNews == null) {
			int offset = 10;
			sysMsgX = offset + GameState.font.stringWidth("！");
			index = 0;
			if (World.gameMainVM != null) {
				synchronized (World.gameMainVM) {
					World.gameMainVM.callback("getNewMessage", new int[0]);
				}
			}
		} else {

			int w = GameState.font.stringWidth(currSysNews);
			if (sysMsgX <= -w + GameState.LINE_HEIGHT)
				currSysNews = null;

		}
	}

	/**
	 * Draws a one-line bar at the bottom of the view. The bar has a red square holding "！", red
	 * rules above and below it, and a translucent fill to its right. The text is clipped to the
	 * area right of the square.
	 */
	public static void drawNewsMessage(Graphics g) {
		if (currSysNews != null) {
			int tmpCX = g.getClipX();
			int tmpCY = g.getClipY();
			int tmpCW = g.getClipWidth();
			int tmpCH = g.getClipHeight();

			int x = (GameState.LINE_HEIGHT - GameState.font
					.stringWidth("！")) / 2;
			int y = World.viewHeight;

			// The chat strip, when shown, takes the space below, so the bar moves up two lines.
			if (net_chat_showing)
				y -= GameState.LINE_HEIGHT * 2;

			y -= (GameState.LINE_HEIGHT + 2);
			g.setClip(0, y, World.viewWidth, GameState.LINE_HEIGHT + 1);
			g.setColor(0xcd1415);
			g.fillRect(0, y, GameState.LINE_HEIGHT, GameState.LINE_HEIGHT);
			g.drawLine(0, y, World.viewWidth, y);
			g.drawLine(0, y + GameState.LINE_HEIGHT, World.viewWidth, y
					+ GameState.LINE_HEIGHT);
			g.setColor(0xFEF994);
			g.drawString("！", x, y + (GameState.LINE_HEIGHT - GameState.CHAR_HEIGHT)
					/ 2, Graphics.LEFT | Graphics.TOP);

			ImageUtil.drawAlphaBox(g, 0xb0fef994, GameState.LINE_HEIGHT,
					y + 1, World.viewWidth - GameState.LINE_HEIGHT,
					GameState.LINE_HEIGHT - 1);

			int screenwidth = World.viewWidth;
			int strwidth = GameState.font.stringWidth(currSysNews);
			// Width left for text from the start x to the right edge. Anything wider than this is
			// split into pages again on every draw.
			int show = screenwidth - sysMsgX;
			String[] tempstr;
			// news wider than the visible area is split into pages shown one after another
			if (strwidth > show) {
				tempstr = StaticUtils.formatText(currSysNews, show,
						GameState.font);
				News = new String[tempstr.length];
				for (int k = 0; k < News.length; k++) {
					News[k] = tempstr[k];
				}
			}

			g.setColor(0xcd1415);
			g.setClip(GameState.LINE_HEIGHT,
					y, World.viewWidth - GameState.LINE_HEIGHT,
					GameState.LINE_HEIGHT);

			// One page is shown per newsPageTime ms; index moves on and stays past the end.
			if (News != null && index < News.length) {
				g.drawString(News[index], sysMsgX,
						y + (GameState.LINE_HEIGHT - GameState.CHAR_HEIGHT) / 2,
						Graphics.LEFT | Graphics.TOP);
				long temp = GameState.getCurrentTimeMillis();
				if (temp - newsPageStart >= newsPageTime) {
					newsPageStart = temp;
					index++;

				}
			} else {
				// Short news stays for newsPageTime ms. Width 0, width equal to show, or pages run out:
				// all clear it at once.
				if (strwidth > 0 && strwidth < show) {
					g.drawString(currSysNews, sysMsgX, y
							+ (GameState.LINE_HEIGHT - GameState.CHAR_HEIGHT)
							/ 2, Graphics.LEFT | Graphics.TOP);
					long tmp = GameState.getCurrentTimeMillis();
					if (tmp - newsPageStart >= newsPageTime) {
						newsPageStart = tmp;
						currSysNews = null;
					}
				} else {
					currSysNews = null;
				}
			}

			g.setClip(tmpCX, tmpCY, tmpCW, tmpCH);
		}

	}

	/**
	 * Draws every pao entry each frame. An entry with keep > 0 loses one per frame; at 0 it is
	 * drawn once more with a null Graphics and removed by its key. An entry with keep of 0 or less
	 * is never counted down, so it stays until something else removes it.
	 */
	public static void drawScreenPao(Graphics g) {

		// An empty table returns before the clip is touched.
		if (World.screenPaoTable.size() == 0)
			return;

		int tmpCX = g.getClipX();
		int tmpCY = g.getClipY();
		int tmpCW = g.getClipWidth();
		int tmpCH = g.getClipHeight();

		g.setClip(0, 0, World.viewWidth, World.viewHeight);

		if (World.screenPaoTable.size() > 0) {
			for (Enumeration enu = World.screenPaoTable.elements(); enu
					.hasMoreElements();) {
				PaoData pd = (PaoData) enu.nextElement();
				World.drawStringPao(g, pd.text, pd.x, pd.y, pd.maxWidth,
						pd.up, pd.px, pd.py, pd.fontColor, pd.fillColor,
						pd.borderColor, pd.margin, pd.round);
				if (pd.keep > 0) {
					pd.keep--;
					if (pd.keep == 0) {
						World.drawStringPao(null, pd.text, pd.x, pd.y, pd.maxWidth,
								pd.up, pd.px, pd.py, pd.fontColor, pd.fillColor,
								pd.borderColor, pd.margin, pd.round);

						World.screenPaoTable
								.remove(new Integer(pd.key));

					}

				}

			}

		}


		g.setClip(tmpCX, tmpCY, tmpCW, tmpCH);

	}

	public static int currentHintIndex = 0;

	/**
	 * Showing an id that is already listed only resets its timer, so an id is never listed twice.
	 */
	public static void showHint(int hintID) {
		for (int i = 0; i < hints.size(); i++) {
			int info[] = (int[]) hints.elementAt(i);
			if (info[0] == hintID) {
				info[1] = HINT_DELAY;
				return;
			}
		}
		hints.addElement(new int[] { hintID, HINT_DELAY });
	}

	/**
	 * Removes the first entry with this id. An id that is not listed changes nothing.
	 */
	public static void hideHint(int hintID) {
		for (int i = 0; i < hints.size(); i++) {
			int info[] = (int[]) hints.elementAt(i);
			if (info[0] == hintID) {
				hints.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Counts each hint down and removes it once its count drops below 0, so HINT_DELAY 1200 lasts
	 * 1201 calls. After a removal, i-- revisits the same index because the later elements have
	 * shifted left.
	 */
	public static void processHint() {
		for (int i = 0; i < hints.size(); i++) {
			int info[] = (int[]) hints.elementAt(i);
			info[1]--;
			if (info[1] < 0) {
				hints.removeElementAt(i);
				i--;
			}
		}
		// World.npcNeedHint runs on a six-call cycle. It is cleared on the call where the stamp is
		// 0, and set, along with every NPC's hint being cleared, on the call that takes the stamp
		// from 5 to 6 and back to 0.
		if (World.npcHintStamp == 0) {
			World.npcNeedHint = false;
		}
		World.npcHintStamp++;
		if (World.npcHintStamp > 5) {
			World.npcHintStamp = 0;
			World.npcNeedHint = true;
			if (World.npcs != null) {
				for (int i = 0; i < World.npcs.length; i++) {
					if (World.npcs[i] != null) {
						World.npcs[i].clearHint();
					}
				}
			}
		}
	}

	public static int hintTimes = 0;

	/**
	 * Makes the current hint blink. While World.tick % 20 < 10 nothing is drawn. Once hintTimes
	 * reaches 40, the current index moves to the next hint, wrapping to 0.
	 */
	public static void drawHint(Graphics g) {


		hintTimes++;
		if (World.tick % (HINT_FLASH_DELAY * 2) < HINT_FLASH_DELAY) {
			if (hintTimes >= HINT_FLASH_DELAY * 4) {
				hintTimes = 0;
				currentHintIndex++;
				if (currentHintIndex >= hints.size()) {
					currentHintIndex = 0;
				}

			}

		} else {
			for (int i = 0; i < hints.size(); i++) {
				if (currentHintIndex == i) {
					int info[] = (int[]) hints.elementAt(i);
					// The hint image's left edge is placed at viewWidth - width + 2, so it sits 2
					// px past the right edge.
					int offset = ImageUtil.hintImg.getWidth(info[0]) - 2;
					ImageUtil.hintImg.drawFrame(g, info[0], World.viewWidth
							- offset, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

	}

	public static void clearHint() {
		hints.removeAllElements();
	}

	/**
	 * Draws one row per line, LINE_HEIGHT apart. The start point is a percentage of the view:
	 * roarX and roarY of 50 on a 240 x 320 view give (120, 160).
	 */
	public static void drawRoarMessage(Graphics g) {
		if (net_roar_showing) {
			int tmpCX = g.getClipX();
			int tmpCY = g.getClipY();
			int tmpCW = g.getClipWidth();
			int tmpCH = g.getClipHeight();

			// This relies on a non-null message whenever net_roar_showing is true.
			// cycleRoarMessage and clearRoarMessage keep that true by clearing both together.
			int row = net_roar_current_message.length;
			int height = GameState.LINE_HEIGHT * row;

			int y = (World.viewHeight * roarY) / 100;

			int x = (World.viewWidth * roarX) / 100;

			g.setClip(0, y, World.viewWidth, height);
			g.setFont(GameState.font);

			for (int i = 0; i < row; i++) {
				World.draw3DString(g, net_roar_current_message[i], x, y,
						Graphics.TOP | Graphics.LEFT, net_roar_current_color,
						0xFFFFFF, true);
				y += GameState.LINE_HEIGHT;
			}

			g.setClip(tmpCX, tmpCY, tmpCW, tmpCH);
		}
	}

	/**
	 * x and y are percentages of the view width and height, not pixels.
	 */
	public static void showScrollRoar(String text[], int color, int x, int y) {
		net_roar_current_message = text;
		net_roar_current_color = color;
		net_roar_showing = true;
		net_roar_delay_timer = ROAR_DELAY;
		roarX = x;
		roarY = y;
	}

	/**
	 * Nothing runs until the map is loaded. A roar stays for ROAR_DELAY ticks and then clears, and
	 * the timer is reset for the next one. While no roar is showing, the script is asked for one
	 * unless the chatCycleFlag global is 1.
	 */
	public static void cycleRoarMessage() {
		if (!GameState.isMapLoadOk)
			return;
		if (net_roar_current_message == null) {
			if (GlobalVar.getGlobalInt("chatCycleFlag") != 1
					&& World.gameMainVM != null) {
				synchronized (World.gameMainVM) {
					World.gameMainVM.callback("getRoarMessage", new int[0]);
				}
			}
		} else {
			if (net_roar_delay_timer > 0) {
				net_roar_delay_timer--;
			} else {
				net_roar_current_message = null;
				net_roar_showing = false;
				net_roar_delay_timer = ROAR_DELAY;
			}
		}
	}

	public static void clearRoarMessage() {
		net_roar_current_message = null;
		net_roar_showing = false;
	}
}
