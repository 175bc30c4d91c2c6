/*
 * Hands one shared Display to every MIDlet. setCurrent shows a displayable on the UI thread
 * through the toolkit and records it as current.
 */
package javax.microedition.lcdui;

import com.tordetix.droid.GameActivity;

import javax.microedition.midlet.MIDlet;

public class Display {
	private static final Display display = new Display();

	/**
	 * The MIDlet argument is ignored.
	 */
	public static Display getDisplay(MIDlet midlet) {
		return display;
	}

	public void setCurrent(final Displayable d) {
		MIDlet.DEFAULT_TOOLKIT.invokeAndWait(new Runnable() {
			public void run() {
				d.show(MIDlet.DEFAULT_ACTIVITY);
				// an Alert shows over the current displayable, which stays current
				if (!(d instanceof Alert)) {
					GameActivity.curDisplay = d;
				}
			}
		});
	}

	public Displayable getCurrent() {
		return GameActivity.curDisplay;
	}
}
