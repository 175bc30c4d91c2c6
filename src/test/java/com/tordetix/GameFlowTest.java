package com.tordetix;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.tordetix.droid.GameActivity;
import com.tordetix.fit.GamePanel;
import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.fit.iTimesMIDlet;
import com.tordetix.itimes.PipActivity;
import com.tordetix.server.GameServer;
import com.tordetix.ui.VMUI;
import com.tordetix.ui.VMUIManager;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 24: the game as played through PipActivity, the shipped scripts and the game server stand-in. */
@RunWith(MidpTestRunner.class)
public class GameFlowTest {
	GameServer server;
	PipActivity a;

	@Before
	public void start() throws Exception {
		server = GameServer.start(0, 0);
		VMUIManager.destory();
		World.gameMainVM = World.gameBattleVM = null;
		World.player = null;
		GameActivity.curDisplay = null;
		a = Robolectric.buildActivity(PipActivity.class).setup().get();
		waitFor(() -> GameActivity.curDisplay instanceof World);
		url(server.socketPort());
		waitFor(() -> ui("ui_mainmenu").menu != null);
	}

	@After
	public void stop() throws Exception {
		iTimesMIDlet.instance.destroyApp(true);
		GameState.closeConnection();
		server.stop();
	}

	static void url(int port) {
		MIDlet.DEFAULT_APPLICATION_PROPERTIES.setProperty("Game-Server-URL", "socket://127.0.0.1:" + port);
	}

	static VMUI ui(String id) {
		return VMUIManager.findVM(id);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 1000 && !c.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(c.call());
	}

	void key(int code) throws Exception {
		a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
		long t = System.currentTimeMillis() + 200;
		waitFor(() -> System.currentTimeMillis() > t);
	}

	void menu(String id, int code) throws Exception {
		waitFor(() -> ui(id) != null && ui(id).menu != null);
		key(code);
	}

	@Test
	public void playsFromTheMainMenuToExit() throws Exception {
		server.addPlayer(7, "mate", 1, 80, 64);
		key(KEYCODE_DPAD_CENTER); // enter the game
		waitFor(() -> GameState.isMapLoadOk && World.currMapId == 1 && !VMUIManager.hasUI("ui_loading"));
		assertEquals("勇者", World.player.getName());
		assertTrue(VMUIManager.hasUI("game_main") && !VMUIManager.hasUI("ui_mainmenu"));
		assertEquals(1, server.count(GameState.CONN_CHECK_VERSION));
		int x = World.player.x;
		key(KEYCODE_DPAD_RIGHT);
		waitFor(() -> World.player.x == x + World.tileWidth);
		waitFor(() -> World.findInNetPlayers(7) != null);
		assertEquals("mate", World.findInNetPlayers(7).getName());

		server.push(GameState.CONN_CHAT_MESSAGE, (byte) 0, 7, "mate", "你好");
		waitFor(() -> GamePanel.net_chat_current_message != null && GamePanel.net_chat_current_offset > 0);
		assertTrue(GamePanel.net_chat_current_message[0].endsWith("你好"));

		key(KEYCODE_SOFT_LEFT);
		menu("ui_gamemenu", KEYCODE_2); // create a team
		waitFor(() -> World.teamMode && World.teamLeader && !VMUIManager.hasUI("ui_gamemenu"));

		key(KEYCODE_DPAD_CENTER); // next to mate: PK
		waitFor(() -> World.pkBattle && VMUIManager.hasUI("game_battle"));
		for (int i = 1; i <= 3; i++) {
			key(KEYCODE_DPAD_CENTER);
			final int n = i;
			waitFor(() -> server.count(GameState.CONN_PK_FIGHT) == n);
		}
		waitFor(() -> World.gameBattleVM == null && ui("game_main").message != null); // won
		assertEquals(-1, World.nowBattle);
		key(KEYCODE_DPAD_CENTER);
		waitFor(() -> ui("game_main").message == null);

		server.dropConnections();
		menu("ui_relogin", KEYCODE_DPAD_CENTER);
		waitFor(() -> !VMUIManager.hasUI("ui_relogin") && GameState.connection != null);
		assertTrue(GameState.gameIsOk && !World.teamMode);
		assertEquals(1, server.count(GameState.CONN_RELOGIN));

		key(KEYCODE_SOFT_LEFT);
		menu("ui_gamemenu", KEYCODE_SOFT_RIGHT); // cancelled: the game goes on
		waitFor(() -> !VMUIManager.hasUI("ui_gamemenu"));
		assertTrue(VMUIManager.hasUI("game_main"));
		key(KEYCODE_SOFT_LEFT);
		menu("ui_gamemenu", KEYCODE_3); // exit
		waitFor(() -> ui("ui_mainmenu") != null && ui("ui_mainmenu").menu != null);
		assertFalse(VMUIManager.hasUI("game_main"));
		assertNull(World.player);
		assertNull(GameState.connection);
		assertEquals(1, server.count(GameState.CONN_UPLOAD));
		key(KEYCODE_2); // quit
		waitFor(() -> a.isFinishing());
	}

	@Test
	public void unreachableServerAndCancelledMenu() throws Exception {
		ServerSocket s = new ServerSocket(0);
		url(s.getLocalPort());
		s.close();
		VMUI m = ui("ui_mainmenu");
		Object first = m.menu;
		key(KEYCODE_SOFT_RIGHT);
		waitFor(() -> m.menu != null && m.menu != first);
		key(KEYCODE_DPAD_CENTER);
		waitFor(() -> m.menu == null && m.message != null && !m.vm.isBlock());
		assertNull(GameState.connection);
		for (int i = 0; i < 20 && m.menu == null; i++)
			key(KEYCODE_SOFT_RIGHT); // any key closes the error message; soft2 also cancels a menu
		assertNotNull(m.menu);
		assertFalse(VMUIManager.hasUI("ui_loading"));
	}
}
