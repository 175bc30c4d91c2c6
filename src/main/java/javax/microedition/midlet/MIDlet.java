/*
 * Base of a game's MIDlet. Public doStartApp, doPauseApp and doDestroyApp forward to the protected
 * lifecycle hooks, and static fields hold the activity, toolkit and properties used by Display,
 * Form and this class.
 */
package javax.microedition.midlet;

import android.view.Menu;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.lcdui.Toolkit;

import java.util.Properties;

public abstract class MIDlet {
	/**
	 * Null until assigned, and Display, Form, getAppProperty and notifyDestroyed read them without
	 * checks.
	 */
	public static GameActivity DEFAULT_ACTIVITY;
	public static Toolkit DEFAULT_TOOLKIT;
	public static Properties DEFAULT_APPLICATION_PROPERTIES;
	protected Menu menu;

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public void doStartApp() throws MIDletStateChangeException {
		startApp();
	}

	public void doPauseApp() {
		pauseApp();
	}

	public void doDestroyApp(boolean unconditional) throws MIDletStateChangeException {
		destroyApp(unconditional);
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public String getAppProperty(String key) {
		return DEFAULT_APPLICATION_PROPERTIES.getProperty(key);
	}

	public void notifyDestroyed() {
		DEFAULT_ACTIVITY.finish();
	}
}
