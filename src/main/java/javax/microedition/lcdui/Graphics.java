/*
 * Draws MIDP primitives on an Android canvas with separate shape and text paints that share one
 * opaque color. The clip is kept as its own rectangle and applied by restoring the canvas to the
 * save made in the constructor, which lets a later setClip grow the area again. Anchors move the
 * given point to the top-left for images and to the baseline for text.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Rect;

/** MIDP drawing over an android.graphics.Canvas. */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;
	private final android.graphics.Canvas canvas;
	private final int saveCount;
	private final Paint paint = new Paint();
	private Paint textPaint;
	private int color = 0xFF000000;
	private int clipX, clipY, clipW, clipH;

	Graphics(android.graphics.Canvas canvas, int width, int height) {
		this.canvas = canvas;
		saveCount = canvas.save();
		paint.setColor(color);
		// Must run before any setColor, which writes into textPaint.
		setFont(null);
		setClip(0, 0, width, height);
	}

	public void setColor(int rgb) {
		// Alpha is forced opaque: 0x00FF00 becomes 0xFF00FF00.
		color = 0xFF000000 | rgb;
		paint.setColor(color);
		textPaint.setColor(color);
	}

	public void setFont(Font font) {
		// A copy, so color changes here never reach the Font's shared paint.
		textPaint = new Paint((font == null ? Font.getDefaultFont() : font).getTypefacePaint());
		textPaint.setColor(color);
	}

	public void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		canvas.restoreToCount(saveCount);
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void clipRect(int x, int y, int w, int h) {
		// Intersects with the current clip: a clip of 0,0,100,100 and clipRect(50,80,100,40) give
		// 50,80,50,20. No overlap gives size 0.
		int x1 = Math.max(x, clipX), y1 = Math.max(y, clipY);
		int x2 = Math.min(x + w, clipX + clipW), y2 = Math.min(y + h, clipY + clipH);
		setClip(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(x, y, x + w, y + h, paint);
		}
	}

	/** Outlines w+1 by h+1 pixels, as MIDP does. */
	public void drawRect(int x, int y, int w, int h) {
		// For w 10 and h 5 the rows cover 10 and 11 pixels and the columns 5 each, together an 11
		// by 6 outline.
		fillRect(x, y, w, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h);
		fillRect(x + w, y, 1, h);
	}

	/** Both end points included. */
	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		// The half-pixel shift centers the stroke on pixel centers, and drawPoint makes sure the
		// end pixel is set.
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
		canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
	}

	public void drawString(String s, int x, int y, int anchor) {
		if ((anchor & HCENTER) != 0) {
			// The width is truncated before halving: 41.6 gives 20.
			x -= (int) textPaint.measureText(s) / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= (int) textPaint.measureText(s);
		}
		Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
		if ((anchor & BOTTOM) != 0) {
			y -= fm.descent;
		} else if ((anchor & VCENTER) != 0) {
			y -= (fm.ascent + fm.descent) / 2;
		} else if ((anchor & BASELINE) == 0) {
			// With none of BOTTOM, VCENTER or BASELINE the anchor is top, and subtracting the
			// negative ascent moves y down, for example by 15.
			y -= fm.ascent;
		}
		canvas.drawText(s, x, y, textPaint);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		int w = img.getWidth(), h = img.getHeight();
		if ((anchor & HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & BOTTOM) != 0) {
			y -= h;
		}
		canvas.drawBitmap(img.bitmap, x, y, null);
	}

	/** Draws the source rectangle of img scaled into the destination rectangle. */
	public void drawImage(Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
		canvas.drawBitmap(img.bitmap, new Rect(sx, sy, sx + sw, sy + sh), new Rect(dx, dy, dx + dw, dy + dh), null);
	}
}
