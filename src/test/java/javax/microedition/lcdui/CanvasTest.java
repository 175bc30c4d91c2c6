/*
 * Tests the Canvas bridge on an Android activity: key and touch events become MIDP callbacks with
 * game actions, and paint output is checked pixel by pixel from the window's bitmap.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tordetix.MidpTestRunner;
import com.tordetix.itimes.PipActivity;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(MidpTestRunner.class)
public class CanvasTest {
	@Test
	public void paintsAndTakesKeysAndTouches() {
		// the activity without onResume, so that no MIDlet starts
		PipActivity a = Robolectric.buildActivity(PipActivity.class).create().visible().get();
		// Display and Canvas take their activity and toolkit from these defaults.
		MIDlet.DEFAULT_ACTIVITY = a;
		MIDlet.DEFAULT_TOOLKIT = a;
		final Vector<String> got = new Vector<String>();
		// A two-pixel image, red then green, for the rotation check.
		final int[] rgb = { 0xFFFF0000, 0xFF00FF00 };
		Canvas cv = new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0x0000FF);
				// The outline spans 10..14 on both axes, so (12,12) stays white and (15,14) is
				// outside.
				g.drawRect(10, 10, 4, 4);
				// Clip 20..29 by 0..9: (20,5) and (29,9) are blue, (19,5), (30,9) and (25,10) stay
				// white.
				g.clipRect(20, 0, 10, 10);
				g.fillRect(0, 0, 100, 100);
				g.setClip(0, 0, getWidth(), getHeight());
				// The rotated image is one pixel wide and two high; anchored at (50,50) by its
				// bottom right it covers x 49, y 48..49.
				g.drawImage(Image.createImage(Image.createRGBImage(rgb, 2, 1, true), 0, 0, 2, 1, 5), 50, 50,
						Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0);
				g.drawString("\u4f60\u597d", 100, 100, Graphics.TOP | Graphics.HCENTER);
			}

			protected void keyPressed(int k) {
				got.add("p" + k + ":" + getGameAction(k));
			}

			protected void keyReleased(int k) {
				got.add("r" + k);
			}

			protected void pointerPressed(int x, int y) {
				got.add("t" + x + "," + y);
			}

			protected void pointerReleased(int x, int y) {
				got.add("u" + x + "," + y);
			}
		};
		Display.getDisplay(null).setCurrent(cv);
		// Lets the main looper run so setCurrent takes effect before events are sent.
		shadowOf(Looper.getMainLooper()).idle();
		int[] keys = { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_MENU,
				KeyEvent.KEYCODE_SOFT_RIGHT };
		for (int k : keys) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
		}
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 7, 9, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 8, 9, 0));
		// Up maps to -1 with action 1, center to -5 with action 8, digit 5 to 53, menu to -6, soft
		// right to -7; only the left key was released, giving r-3, and touch coordinates pass
		// through unchanged.
		assertEquals("[p-1:1, p-5:8, p53:0, p-6:0, p-7:0, r-3, t7,9, u8,9]", got.toString());

		cv.repaint();
		cv.serviceRepaints();
		// serviceRepaints then an idle looper so paint has run before the view is drawn into the
		// bitmap.
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		assertEquals(cv.getWidth(), b.getWidth());
		// drawRect covers w+1 pixels; the fill is clipped to the clip rectangle
		int[] px = { b.getPixel(10, 10), b.getPixel(14, 14), b.getPixel(15, 14), b.getPixel(12, 12), b.getPixel(19, 5),
				b.getPixel(20, 5), b.getPixel(29, 9), b.getPixel(30, 9), b.getPixel(25, 10) };
		// -1 is opaque white, the background fill.
		int[] want = { 0xFF0000FF, 0xFF0000FF, -1, -1, -1, 0xFF0000FF, 0xFF0000FF, -1, -1 };
		for (int i = 0; i < px.length; i++) {
			assertEquals("pixel " + i, Integer.toHexString(want[i]), Integer.toHexString(px[i]));
		}
		// red-green rotated 90 degrees clockwise is red over green; anchored at its bottom right
		assertEquals(0xFFFF0000, b.getPixel(49, 48));
		assertEquals(0xFF00FF00, b.getPixel(49, 49));
		int dark = 0;
		for (int x = 80; x < 120; x++) {
			// Only asks that some pixel under the text is not white, not that the glyphs have a
			// given shape.
			for (int y = 100; y < 100 + Font.getDefaultFont().getHeight(); y++) {
				dark += b.getPixel(x, y) != -1 ? 1 : 0;
			}
		}
		assertNotEquals(0, dark);
	}
}
