/*
 * Holds the drawing settings for one text item, anchored to an NPC or to the screen as chosen by
 * type. The constructor copies every argument. For a SCREEN item it turns a maxWidth of -1 into
 * the view width minus x on both sides.
 */
package com.tordetix.fit;

public class PaoData {
	public static final byte NPC = 0;
	public static final byte SCREEN = 1;

	public byte type;
	public int key;
	public int keep;
	public String text;
	public int x;
	public int y;
	public int maxWidth;
	public boolean up;
	public int px;
	public int py;
	public int fontColor;
	public int fillColor;
	public int borderColor;
	public int margin;
	public int round;

	public PaoData(byte type, int key, int keep, String text, int x, int y, int maxWidth, boolean up, int px, int py,
			int fontColor, int fillColor, int borderColor, int margin, int round) {
		this.type = type;
		this.key = key;
		this.keep = keep;
		this.text = text;
		this.x = x;
		this.y = y;
		this.maxWidth = maxWidth;
		this.up = up;
		this.px = px;
		this.py = py;
		this.fontColor = fontColor;
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		this.margin = margin;
		this.round = round;

		switch (type) {
		case SCREEN:
			if (maxWidth == -1) {
				// With viewWidth 240 and x 20, this gives 240 - 40 = 200.
				this.maxWidth = World.viewWidth - (x << 1);
			}
			break;
		}
	}
}
