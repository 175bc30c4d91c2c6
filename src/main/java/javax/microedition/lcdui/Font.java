/*
 * Wraps an anti-aliased Paint set to a typeface and pixel size, measuring text with it and lending
 * it to Graphics, which copies it for drawing.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	private static Font defaultFont;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int height;

	private Font(int style, int size) {
		// MIDP size constants map to pixel sizes; any other size is taken as pixels
		int px = size == SIZE_SMALL ? 16 : size == SIZE_MEDIUM ? 20 : size;
		// The two low style bits mean bold and italic in both MIDP and Typeface; higher bits such
		// as underline are dropped.
		paint.setTypeface(Typeface.defaultFromStyle(style & 3));
		paint.setTextSize(px);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Ascent is negative, so ascent -19 and descent 5 give height 24.
		height = fm.descent - fm.ascent;
	}

	/**
	 * The face is ignored, and each call builds a new Font.
	 */
	public static Font getFont(int face, int style, int size) {
		return new Font(style, size);
	}

	public static synchronized Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(STYLE_PLAIN, SIZE_MEDIUM);
		}
		return defaultFont;
	}

	public int getHeight() {
		return height;
	}

	public int charWidth(char ch) {
		return stringWidth(String.valueOf(ch));
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(paint.measureText(s));
	}

	public Paint getTypefacePaint() {
		return paint;
	}
}
