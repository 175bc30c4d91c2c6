/*
 * Runs PipActivity under Robolectric and checks the splash and the start of the game, the back key
 * on a form and on the game, lifecycle, screen and phone-call events, starting around rotation,
 * pause and restore, and the toolkit helpers. The MIDlet starts on its own thread, so waitFor
 * idles the main looper between polls until a condition holds. launch stores the controller and
 * the activity and waits until the display is a World. After each test, stop destroys the MIDlet.
 * destroy catches the System.exit call that onDestroy makes so that the test JVM keeps running.
 */
package com.tordetix.itimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetix.MidpTestRunner;
import com.tordetix.droid.GameActivity;
import com.tordetix.droid.media.SoundPlayer;
import com.tordetix.fit.World;
import com.tordetix.ui.VMUIManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(MidpTestRunner.class)
public class PipActivityTest {
	/**
	 * The controller and its activity, set by launch or by the test; stop reads a after each test.
	 */
	private ActivityController<PipActivity> c;
	private PipActivity a;

	/** Lets the UI thread run until cond holds (the MIDlet starts on its own thread). */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		// Up to 1000 rounds of idling the looper and sleeping 10 ms, about 10 s in all. The final
		// assert makes a timeout fail the test instead of passing quietly.
		for (int i = 0; i < 1000 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(cond.call());
	}

	@Before
	public void reset() {
		// Cleared so that launch waits for this test's World.
		GameActivity.curDisplay = null;
	}

	/** Stops the game loop so that it does not run on into other tests. */
	@After
	public void stop() throws Exception {
		// Skipped when no MIDlet exists, for example in a test that never started one.
		if (a != null && a.getMIDlet() != null) {
			a.getMIDlet().doDestroyApp(true);
		}
	}

	private void launch(ActivityController<PipActivity> ctl) throws Exception {
		c = ctl;
		a = c.get();
		waitFor(() -> GameActivity.curDisplay instanceof World);
	}

	private View content() {
		// The first child of android.R.id.content, which is the view set as the activity's
		// content.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void back() {
		// Only ACTION_DOWN is sent. The idle then runs whatever the key handling posted to the
		// main looper.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsSplashThenTheGame() throws Exception {
		c = Robolectric.buildActivity(PipActivity.class).create();
		a = c.get();
		// Before start the content is the splash view. After launch it is replaced by the game's
		// view, which holds focus.
		assertSame(a.getDefaultView(), content());
		launch(c.start().resume().visible());
		assertEquals("com.tordetix.fit.iTimesMIDlet", System.getProperty("MIDlet-Class"));
		assertTrue(System.getProperty("microedition.platform").startsWith("Android."));
		assertSame(a, MIDlet.DEFAULT_ACTIVITY);
		assertNotSame(a.getDefaultView(), content());
		assertTrue(content().hasFocus());
	}

	@Test
	public void backKey() throws Exception {
		PipActivity early = Robolectric.buildActivity(PipActivity.class).create().get();
		// This activity is only created, never started. The back key is sent from another thread,
		// and the test waits for that thread to end and then expects the activity to be finishing.
		Thread t = new Thread(() -> early.sendBackKeyDown());
		t.start();
		waitFor(() -> !t.isAlive());
		assertTrue(early.isFinishing());

		launch(Robolectric.buildActivity(PipActivity.class).setup());
		// pausing stops the game loop, which would take the key bits out of World.keyFlag
		c.pause();
		// Sets keyFlag to 1 and checks that it survives 100 ms, which shows the game loop has
		// stopped clearing it.
		waitFor(() -> {
			World.keyFlag = 1;
			Thread.sleep(100);
			return World.keyFlag == 1;
		});
		Displayable game = GameActivity.curDisplay;
		final Vector<String> fired = new Vector<String>();
		// The form has a STOP command and a BACK command, and the listener records labels. The
		// back key fires only the BACK one.
		Form f = new Form("form");
		f.addCommand(new Command("\u786e\u5b9a", Command.STOP, 0));
		f.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
		f.setCommandListener((cmd, d) -> fired.add(cmd.getLabel()));
		Display.getDisplay(a.getMIDlet()).setCurrent(f);
		back();
		assertEquals("[\u8fd4\u56de]", fired.toString());

		Display.getDisplay(a.getMIDlet()).setCurrent(game);
		// On the game screen with canExit false, the back key sets only bits 20 and 21 of keyFlag
		// (0x300000).
		World.keyFlag = 0;
		VMUIManager.canExit = false;
		back();
		assertEquals(0x300000L, World.keyFlag);

		// With the game menu loaded and canExit true, the back key opens a dialog. Its negative
		// button leaves the activity running; a second back key and the positive button finish it.
		VMUIManager.loadUI("ui_gamemenu", true);
		VMUIManager.canExit = true;
		back();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		back();
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("\u786e\u8ba4", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// Reset because canExit is static and would carry into other tests.
		VMUIManager.canExit = false;
	}

	@Test
	public void lifecycle() throws Exception {
		launch(Robolectric.buildActivity(PipActivity.class).setup());
		// Pause then stop makes the game inactive and sets screenChangeOff. A restart followed by
		// resume clears both.
		c.pause().stop();
		assertFalse(GameActivity.isActive);
		assertTrue(SoundPlayer.screenChangeOff);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // a stopped activity stays stopped
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameActivity.isActive);
		assertTrue(SoundPlayer.screenChangeOff);
		c.restart().start().resume();
		assertTrue(GameActivity.isActive);
		assertFalse(SoundPlayer.screenChangeOff);

		// While the activity is resumed, screen-off and screen-on broadcasts switch isActive off
		// and on.
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameActivity.isActive);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameActivity.isActive);

		// A ringing call sets phoneCalling and makes the game inactive; returning to idle undoes
		// both.
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(SoundPlayer.phoneCalling);
		assertFalse(GameActivity.isActive);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(SoundPlayer.phoneCalling);
		assertTrue(GameActivity.isActive);

		destroy();
		assertEquals(null, a.getMIDlet());

		GameActivity.curDisplay = null;
		launch(Robolectric.buildActivity(PipActivity.class).setup());
		MIDlet m = a.getMIDlet();
		// displayWidth is zeroed so that the assert shows the configuration change sets it again.
		// The controller still holds the same activity, and this time destroy leaves the same
		// MIDlet in place.
		GameActivity.displayWidth = 0;
		Configuration cf = new Configuration(a.getResources().getConfiguration());
		cf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(cf);
		assertSame(a, c.get());
		assertTrue(GameActivity.displayWidth > 0);
		destroy();
		assertSame(m, a.getMIDlet());
	}

	@Test
	public void rotatedPausedOrRestoredBeforeTheMIDletRuns() throws Exception {
		// Rotated before start: the launch must still reach the World.
		c = Robolectric.buildActivity(PipActivity.class).create();
		Configuration cf = new Configuration(c.get().getResources().getConfiguration());
		cf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(cf);
		launch(c.start().resume());
		stop();

		// the thread making the MIDlet waits for the activity's lock: a pause and resume start no other
		waitFor(() -> starters() == 0);
		c = Robolectric.buildActivity(PipActivity.class);
		a = c.get();
		// Holding the activity's lock keeps the starter thread waiting, so during setup, pause and
		// resume exactly one such thread is counted.
		synchronized (a) {
			c.setup().pause().resume();
			assertEquals(1, starters());
		}
		waitFor(() -> GameActivity.curDisplay instanceof World);
		// State saved from a running activity is used to set up a new one, which must still get a
		// MIDlet.
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		stop();

		GameActivity.curDisplay = null;
		launch(Robolectric.buildActivity(PipActivity.class).setup(saved));
		waitFor(() -> a.getMIDlet() != null);
	}

	static long starters() {
		// Counts live threads whose class name starts with PipActivity's name, which are its
		// nested thread classes.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(PipActivity.class.getName())).count();
	}

	/** onDestroy ends with System.exit(0), refused here so that the test JVM lives on. */
	private void destroy() {
		// The old manager is kept and restored in finally. checkPermission allows everything, so
		// only the exit throws. fail() runs if destroy returns without calling exit.
		SecurityManager sm = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			public void checkPermission(Permission p) {
			}
		});
		try {
			c.destroy();
			fail();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(sm);
		}
	}

	@Test
	public void toolkit() throws Exception {
		c = Robolectric.buildActivity(PipActivity.class).create();
		a = c.get();
		// getResourceId maps a "type.name" string to the R id, and an unknown name throws a
		// RuntimeException.
		assertEquals(R.layout.splash, a.getResourceId("layout.splash"));
		assertEquals(R.id.midpform, a.getResourceId("id.midpform"));
		try {
			a.getResourceId("layout.nosuch");
			fail();
		} catch (RuntimeException e) {
		}
		View form = a.inflate(R.layout.midpform);
		assertTrue(form.findViewById(R.id.midpform) instanceof ViewGroup);
		TextView tv = new TextView(a);
		// Gives the view the default Font's typeface.
		a.setDefualTypeface(tv);
		assertSame(Font.getDefaultFont().getTypefacePaint().getTypeface(), tv.getTypeface());

		final Thread[] ran = new Thread[1];
		// invokeAndWait is called from a background thread and runs its task on the main looper's
		// thread. waitFor idles the looper so the task can run and the thread can end.
		Thread t = new Thread(() -> a.invokeAndWait(() -> ran[0] = Thread.currentThread()));
		t.start();
		waitFor(() -> !t.isAlive());
		assertSame(Looper.getMainLooper().getThread(), ran[0]);

		// The menu is passed to the activity before the MIDlet starts. After launch, the MIDlet's
		// private menu field, read by reflection, holds that same menu.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		launch(c.start().resume());
		Field f = MIDlet.class.getDeclaredField("menu");
		f.setAccessible(true);
		assertSame(menu, f.get(a.getMIDlet()));

	}
}
