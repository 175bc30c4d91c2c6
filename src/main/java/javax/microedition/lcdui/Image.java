/*
 * Holds an Android bitmap for Graphics to draw. The bitmap is made blank and white, decoded from
 * bytes, cut and transformed from another image, or built from ARGB ints.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class Image {
	// rotation of each MIDP transform (Sprite.TRANS_*), applied after the mirror where there is one
	private static final int[] DEGREES = { 0, 180, 0, 180, 270, 90, 270, 90 };
	/**
	 * Package-private so Graphics can draw it directly.
	 */
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** A mutable image, white as in MIDP. */
	public static Image createImage(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFFFFFF);
		return new Image(b);
	}

	public Graphics getGraphics() {
		// Each call gives a new Graphics with its clip reset to the whole image.
		return new Graphics(new android.graphics.Canvas(bitmap), getWidth(), getHeight());
	}

	public static Image createImage(byte[] data, int offset, int length) {
		Bitmap b = BitmapFactory.decodeByteArray(data, offset, length);
		// decodeByteArray returns null for data it cannot decode.
		if (b == null) {
			throw new IllegalArgumentException("undecodable image");
		}
		return new Image(b);
	}

	public static Image createImage(Image src, int x, int y, int w, int h, int transform) {
		Matrix m = new Matrix();
		// Transforms 1, 2, 4 and 7 mirror first: transform 7 mirrors and then turns 90 degrees,
		// while transform 5 only turns 90.
		if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
			m.setScale(-1, 1);
		}
		m.postRotate(DEGREES[transform]);
		// x, y, w and h pick the source region that the matrix then transforms.
		return new Image(Bitmap.createBitmap(src.bitmap, x, y, w, h, m, false));
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] px = rgb;
		// Without processAlpha each pixel is made opaque in a copy, so rgb must hold at least
		// width * height entries.
		if (!processAlpha) {
			px = new int[width * height];
			for (int i = 0; i < px.length; i++) {
				px[i] = rgb[i] | 0xFF000000;
			}
		}
		return new Image(Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
		bitmap.getPixels(rgb, offset, scanlength, x, y, w, h);
	}
}
