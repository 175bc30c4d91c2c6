/*
 * An Activity holding, in static fields, the current screen, audio manager, maximum volume, base
 * directory, display size and orientation, plus a default view.
 */
package com.tordetix.droid;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import java.io.File;

import javax.microedition.lcdui.Displayable;

public class GameActivity extends Activity {
	public static boolean isActive;
	public static Displayable curDisplay;
	public static AudioManager audioMgr;
	public static int maxVolume;
	public static File baseDir;
	public static int displayWidth;
	public static int displayHeight;
	public static int orientation;
	protected View defaultView;
}
