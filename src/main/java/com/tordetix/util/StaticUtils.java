package com.tordetix.util;

import com.tordetix.fit.GameState;
import com.tordetix.fit.ImageUtil;
import com.tordetix.fit.World;
import com.tordetix.io.UWAPSegment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StaticUtils {
	// ==================== text ====================
	/** Lines of s that fit width (breaks at '\n' too); a null font only splits at '\n'. */
	public static String[] formatText(String s, int width, Font font) {
		Vector v = new Vector();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				v.addElement(s.substring(start, i));
				start = i + 1;
			} else if (font != null && i > start && font.stringWidth(s.substring(start, i + 1)) > width) {
				v.addElement(s.substring(start, i));
				start = i;
			}
		}
		v.addElement(s.substring(start));
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	public static String[] splitString(String s) {
		return formatText(s, 0, null);
	}

	/** Draws s with "#n" (n = 1.. frame count of ImageUtil.emotionImg) as emotion frames. */
	public static void drawEmotionText(Graphics g, String s, int x, int y, int color) {
		g.setColor(color);
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			int j = i + 1;
			while (j < s.length() && j < i + 3 && Character.isDigit(s.charAt(j)))
				j++;
			if (s.charAt(i) != '#' || j == i + 1 || ImageUtil.emotionImg == null)
				continue;
			int n = Integer.parseInt(s.substring(i + 1, j));
			if (n < 1 || n > ImageUtil.emotionImg.getFrameCount())
				continue;
			String t = s.substring(start, i);
			g.drawString(t, x, y, Graphics.TOP | Graphics.LEFT);
			x += GameState.font.stringWidth(t);
			x += ImageUtil.drawEmoString(s.substring(i, j), g, x, y, ImageUtil.emotionImg);
			start = j;
			i = j - 1;
		}
		g.drawString(s.substring(start), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The message box: lines (and a title line, if any) in a box World.MESSAGEBOX_WIDTH wide,
	 * centred where x or y is negative; a touch on it is button 3001. buttons: ImageUtil.BTNTYPE_*.
	 */
	public static void drawMsgTip(Graphics g, int x, int y, String[] lines, String title, int buttons) {
		int pitch = GameState.LINE_HEIGHT + (World.worldScale ? 8 : 4);
		int w = World.MESSAGEBOX_WIDTH;
		int h = (lines.length + (title != null ? 1 : 0)) * pitch + GameState.BOX_MARGIN_TOTAL;
		if (x < 0)
			x = (World.viewWidth - w) / 2;
		if (y < 0)
			y = (World.viewHeight - h) / 2;
		ImageUtil.drawBox(g, x, y, w, h, 0xFF203050);
		int ty = y + GameState.BOX_MARGIN_TOTAL / 2;
		if (title != null) {
			GameState.drawShadowString(g, title, x + GameState.BOX_MARGIN_TOTAL / 2, ty, 0xFFFF00);
			ty += pitch;
		}
		for (int i = 0; i < lines.length; i++, ty += pitch)
			GameState.drawShadowString(g, lines[i], x + GameState.BOX_MARGIN_TOTAL / 2, ty, 0xFFFFFF);
		addButton(new int[] { 3001, x, y, w, h });
		ImageUtil.drawButtons(g, buttons);
	}

	// ==================== data ====================
	public static byte getBytesCRC(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return (byte) crc.getValue();
	}

	/** ps file: int length and PNG bytes, then the ImageSet description. */
	public static byte[][] splitPSData(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		byte[] desc = new byte[data.length - 4 - png.length];
		in.readFully(desc);
		return new byte[][] { png, desc };
	}

	/** img scaled to scaleSize percent, nearest pixel. */
	public static Image zoomImage(Image img, short scaleSize) {
		int w = img.getWidth(), h = img.getHeight();
		int nw = w * scaleSize / 100, nh = h * scaleSize / 100;
		int[] src = new int[w * h];
		img.getRGB(src, 0, w, 0, 0, w, h);
		int[] dst = new int[nw * nh];
		for (int j = 0; j < nh; j++)
			for (int i = 0; i < nw; i++)
				dst[j * nw + i] = src[j * h / nh * w + i * w / nw];
		return Image.createRGBImage(dst, nw, nh, true);
	}

	// ==================== download ====================
	/** Request: UTF name. Reply (same type): UTF name, int version, int percent, bytes (null: none). */
	public static void sendGetFile(String name) {
		try {
			UWAPSegment q = new UWAPSegment(GameState.CONN_DOWNLOAD_FILE);
			q.writeString(name);
			q.flush();
			GameState.sendRequest(q);
		} catch (IOException e) {
		}
	}

	public static void recvGetFile(UWAPSegment q) {
		String name = q.readString();
		int version = q.readInt();
		int percent = q.readInt();
		World.resourceCache.recvResource(name, version, percent, q.readBytes());
	}

	// ==================== touch ====================
	// buttons {key, x, y, w, h} and drag areas {x, y, w, h} registered while drawing
	private static Vector buttons = new Vector();
	private static Vector dragAreas = new Vector();
	private static int pressX, pressY, refX, refY, curX, curY;
	private static boolean down, inDragArea, moved;
	private static int pressedButton = -1;

	public static void beginButtonSetting() {
		buttons = new Vector();
		dragAreas = new Vector();
	}

	public static void addButton(int[] button) {
		buttons.addElement(button);
	}

	public static void addDragArea(int[] area) {
		dragAreas.addElement(area);
	}

	private static int[] find(Vector v, int x, int y, int off) {
		for (int i = v.size() - 1; i >= 0; i--) {
			int[] r = (int[]) v.elementAt(i);
			if (x >= r[off] && y >= r[off + 1] && x < r[off] + r[off + 2] && y < r[off + 1] + r[off + 3])
				return r;
		}
		return null;
	}

	public static void pointerPressed(int x, int y) {
		pressX = refX = curX = x;
		pressY = refY = curY = y;
		down = true;
		moved = false;
		inDragArea = find(dragAreas, x, y, 0) != null;
	}

	public static void pointerDragged(int x, int y) {
		curX = x;
		curY = y;
		if (Math.abs(x - pressX) > 8 || Math.abs(y - pressY) > 8)
			moved = true;
	}

	/** A tap (no drag) on a button presses it; a game key (World.keyFlag bit 0..20) goes to World. */
	public static void pointerReleased(int x, int y) {
		down = false;
		if (moved)
			return;
		int[] b = find(buttons, pressX, pressY, 1);
		if (b == null)
			return;
		if (b[0] >= 0 && b[0] <= 20)
			synchronized (World.class) {
				World.keyFlag |= 1L << b[0];
			}
		else
			pressedButton = b[0];
	}

	/** The button tapped since the last call, or -1. */
	public static int getPressedButton() {
		int b = pressedButton;
		pressedButton = -1;
		return b;
	}

	/** The button under a dragging pointer, or -1. */
	public static int getDragOverButton() {
		int[] b = down && moved ? find(buttons, curX, curY, 1) : null;
		return b == null ? -1 : b[0];
	}

	/** 0 up, 1 down, 2 left, 3 right once a drag begun in a drag area has gone step pixels; else -1. */
	public static int getDragDir(int step) {
		if (!down || !inDragArea)
			return -1;
		int dx = curX - refX, dy = curY - refY;
		if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= step)
			return dy < 0 ? 0 : 1;
		if (Math.abs(dx) >= step)
			return dx < 0 ? 2 : 3;
		return -1;
	}

	/** Whole steps dragged along the getDragDir axis; they are used up. */
	public static int getDragSpeed(int step) {
		int dir = getDragDir(step);
		if (dir < 0)
			return 0;
		int d = dir < 2 ? curY - refY : curX - refX;
		int n = Math.abs(d) / step;
		if (dir < 2)
			refY += d < 0 ? -n * step : n * step;
		else
			refX += d < 0 ? -n * step : n * step;
		return n;
	}
}
