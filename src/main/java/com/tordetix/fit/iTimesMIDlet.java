package com.tordetix.fit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iTimesMIDlet extends MIDlet {
	public static iTimesMIDlet instance;
	private World world;

	public iTimesMIDlet() {
		instance = this;
	}

	public void startApp() {
		if (world == null)
			world = new World();
		world.start();
		Display.getDisplay(this).setCurrent(world);
	}

	public void pauseApp() {
		if (world != null)
			world.stop();
	}

	public void destroyApp(boolean unconditional) {
		if (world != null)
			world.stop();
	}
}
