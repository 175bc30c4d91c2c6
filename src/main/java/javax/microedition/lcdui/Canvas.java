/*
 * Bridges a MIDP canvas to an Android view through a bitmap guarded by paintLock. repaint marks
 * the canvas pending and asks the view to redraw, serviceRepaints runs paint into the bitmap on
 * the calling thread, and the view's onDraw only copies that bitmap. The view is created by the
 * first show; until then sizes fall back to the display size and repaints reach no view. Key and
 * touch events from the view go straight to the subclass hooks on the UI thread.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tordetix.droid.GameActivity;

/**
 * A MIDP canvas shown as an Android view: paint() draws into a screen-sized buffer on the thread
 * that calls serviceRepaints(), and the view shows the last buffer; keys come as MIDP key codes,
 * touches as pointer events.
 */
public abstract class Canvas extends Displayable {
	/**
	 * Game actions returned by getGameAction; 0 there means no action.
	 */
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;
	private final Object paintLock = new Object();
	private View view;
	private Bitmap buffer;
	/**
	 * Starts true so the first serviceRepaints paints even if repaint was never called.
	 */
	private volatile boolean pending = true;

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	/**
	 * Before the view is laid out its width is 0, so the display width stands in.
	 */
	public int getWidth() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : GameActivity.displayWidth;
	}

	public int getHeight() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : GameActivity.displayHeight;
	}

	/**
	 * Reverses midpKeyCode for arrows and fire: DPAD_LEFT gives -3, which maps to LEFT (2). Digits
	 * and soft keys give 0.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case -1:
			return UP;
		case -2:
			return DOWN;
		case -3:
			return LEFT;
		case -4:
			return RIGHT;
		case -5:
			return FIRE;
		default:
			return 0;
		}
	}

	public final void repaint() {
		pending = true;
		if (view != null) {
			view.postInvalidate();
		}
	}

	public final void serviceRepaints() {
		if (pending) {
			paintBuffer();
		}
	}

	private void paintBuffer() {
		synchronized (paintLock) {
			int w = getWidth(), h = getHeight();
			// A new bitmap is made only when the size changes, such as on rotation; otherwise
			// paint draws over the previous frame, which is not cleared.
			if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
				buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			// Cleared before paint, so a repaint called during paint stays pending for the next
			// serviceRepaints.
			pending = false;
			paint(new Graphics(new android.graphics.Canvas(buffer), w, h));
		}
		if (view != null) {
			view.postInvalidate();
		}
	}

	void show(GameActivity activity) {
		if (view == null) {
			view = new CanvasView(activity);
		}
		activity.setContentView(view);
		view.requestFocus();
	}

	/** Android key code to MIDP key code, 0 for keys the canvas does not take. */
	static int midpKeyCode(int keyCode) {
		// Digits become their ASCII codes: KEYCODE_7 gives '7', i.e. 55.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		default:
			return 0;
		}
	}

	private class CanvasView extends View {
		CanvasView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		// Never paints: paint() runs scripts, which must not run on (or block) the UI thread.
		protected void onDraw(android.graphics.Canvas c) {
			synchronized (paintLock) {
				if (buffer != null) {
					c.drawBitmap(buffer, 0, 0, null);
				}
			}
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int k = midpKeyCode(keyCode);
			// Returning false lets Android handle keys the canvas does not take, such as Back.
			if (k == 0) {
				return false;
			}
			keyPressed(k);
			return true;
		}

		public boolean onKeyUp(int keyCode, KeyEvent event) {
			int k = midpKeyCode(keyCode);
			if (k == 0) {
				return false;
			}
			keyReleased(k);
			return true;
		}

		public boolean onTouchEvent(MotionEvent e) {
			int x = (int) e.getX(), y = (int) e.getY();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				break;
			}
			// Consuming every event, ACTION_DOWN included, keeps MOVE and UP coming to this view;
			// other actions are ignored.
			return true;
		}
	}
}
