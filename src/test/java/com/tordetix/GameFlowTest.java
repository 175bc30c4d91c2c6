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
import com.tordetix.sprite.NpcSprite;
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

/** Jobs 24 to 28: the game as played through PipActivity, the shipped scripts and the game server stand-in. */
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
		World.release(); // the game's sprites go with this test's scripts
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
		long t = World.tick + 2; // a whole tick of the game loop has handled the key
		waitFor(() -> World.tick >= t || a.isFinishing());
	}

	void menu(String id, int code) throws Exception {
		waitFor(() -> ui(id) != null && ui(id).menu != null);
		key(code);
	}

	/** picks option i of the question or confirm that game_main shows (soft2 for -1) */
	void answer(int i) throws Exception {
		waitFor(() -> ui("game_main").menu != null);
		Object m = ui("game_main").menu;
		for (int k = 0; k < i; k++)
			key(KEYCODE_DPAD_DOWN);
		key(i < 0 ? KEYCODE_SOFT_RIGHT : KEYCODE_DPAD_CENTER);
		waitFor(() -> ui("game_main").menu != m);
	}

	void enter() throws Exception {
		key(KEYCODE_DPAD_CENTER);
		waitFor(() -> GameState.isMapLoadOk && World.currMapId == 1 && !VMUIManager.hasUI("ui_loading"));
	}

	/** a tile a key, waiting for each step */
	void walk(int code, int tiles) throws Exception {
		for (int i = 0; i < tiles; i++) {
			int x = World.player.x, y = World.player.y;
			key(code);
			waitFor(() -> World.player.wpList == null && (World.player.x != x || World.player.y != y));
		}
	}

	/** waits for game_main's message, closes it and returns its text */
	String message() throws Exception {
		waitFor(() -> ui("game_main").message != null);
		long t = World.tick + 1;
		waitFor(() -> World.tick > t); // the tick that showed it is over
		java.lang.reflect.Field f = ui("game_main").message.getClass().getDeclaredField("content");
		f.setAccessible(true);
		String m = String.join("", (String[]) f.get(ui("game_main").message));
		key(KEYCODE_DPAD_CENTER);
		waitFor(() -> ui("game_main").message == null);
		return m;
	}

	@Test
	public void playsFromTheMainMenuToExit() throws Exception {
		server.addPlayer(7, "mate", 1, 80, 64);
		enter();
		assertEquals("勇者", World.player.getName());
		assertTrue(VMUIManager.hasUI("game_main") && !VMUIManager.hasUI("ui_mainmenu"));
		assertEquals(1, server.count(GameState.CONN_CHECK_VERSION));
		waitFor(() -> server.count(GameState.CONN_SYNCTIME) == 1 && GameState.serverTime > 0
				&& server.count(GameState.CONN_NETSPEED_TEST) == 1);
		int x = World.player.x;
		key(KEYCODE_DPAD_RIGHT);
		waitFor(() -> World.player.x == x + World.tileWidth);
		waitFor(() -> World.findInNetPlayers(7) != null);
		assertEquals("mate", World.findInNetPlayers(7).getName());

		server.push(GameState.CONN_CHAT_MESSAGE, (byte) 0, 7, "mate", "你好");
		waitFor(() -> GamePanel.net_chat_current_message != null && GamePanel.net_chat_current_offset > 0);
		assertTrue(GamePanel.net_chat_current_message[0].endsWith("你好"));

		key(KEYCODE_DPAD_CENTER); // next to mate: PK or invite
		answer(-1); // cancelled
		key(KEYCODE_DPAD_CENTER);
		answer(1); // invite: a team is created, mate joins
		waitFor(() -> World.findTeamMember(7) != null);
		assertTrue(World.teamMode && World.teamLeader);
		assertEquals(1, server.count(GameState.CONN_TEAM_CREATE));
		key(KEYCODE_SOFT_LEFT);
		menu("ui_gamemenu", KEYCODE_2); // leave the team: it ends
		assertTrue(message().contains("您的队伍已解散"));
		assertFalse(World.teamMode);

		key(KEYCODE_DPAD_CENTER);
		answer(0); // PK
		waitFor(() -> World.pkBattle && VMUIManager.hasUI("game_battle"));
		for (int i = 1; i <= 3; i++) {
			key(KEYCODE_DPAD_CENTER);
			final int n = i;
			waitFor(() -> server.count(GameState.CONN_PK_FIGHT) == n);
		}
		waitFor(() -> World.gameBattleVM == null && ui("game_main").message != null); // won
		assertEquals(-1, World.nowBattle);
		message();

		server.dropConnections();
		menu("ui_relogin", KEYCODE_DPAD_CENTER);
		waitFor(() -> !VMUIManager.hasUI("ui_relogin") && GameState.connection != null && GameState.gameIsOk);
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
		waitFor(() -> server.count(GameState.CONN_UPLOAD) == 1); // counted on the stand-in's thread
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

	/** Job 25: the NPCs' words and 村长's task: refused, cancelled, answered wrong, then right. */
	@Test
	public void talksToNpcsAndDoesTheTask() throws Exception {
		enter();
		NpcSprite chief = World.getUnit(1001);
		waitFor(() -> chief.hintStatus == NpcSprite.NPC_HINT_HAS_TASK);
		walk(KEYCODE_DPAD_DOWN, 2); // next to 村长
		key(KEYCODE_DPAD_CENTER);
		answer(1); // 离开
		int y = World.player.y;
		key(KEYCODE_DPAD_CENTER);
		answer(0); // 确定
		assertTrue(message().startsWith("村长"));
		for (int i = -1; i <= 1; i++) { // the question: cancelled, wrong, right
			waitFor(() -> ui("game_main").menu != null);
			answer(0); // take the task
			waitFor(() -> ui("game_main").menu != null); // the world waits while it is open: a tap walks not
			((World) GameActivity.curDisplay).pointerPressed(10, 30);
			((World) GameActivity.curDisplay).pointerReleased(10, 30);
			long t = World.tick + 5;
			waitFor(() -> World.tick > t);
			assertEquals(y, World.player.y);
			answer(i);
			if (i == 0)
				assertTrue(message().startsWith("回答错误"));
			if (i < 1) {
				waitFor(() -> chief.hintStatus == NpcSprite.NPC_HINT_HAS_TASK);
				key(KEYCODE_DPAD_CENTER);
				answer(0);
				message(); // 问题想好了吗？
			}
		}
		assertTrue(message().contains("你升级了"));
		assertEquals(1, server.count(GameState.CONN_TASK_COMPLETED));
		assertEquals(0, chief.hintStatus);
		assertEquals(3, server.count(GameState.CONN_TOUCH_NPC));

		walk(KEYCODE_DPAD_LEFT, 2); // next to 宝箱
		key(KEYCODE_DPAD_CENTER);
		answer(0);
		assertTrue(message().startsWith("宝箱"));
	}

	/** Job 26: gather the resource twice; win against 野狼, refused the second time; lose to 狼王 and revive. */
	@Test
	public void gathersFightsMonstersAndRevives() throws Exception {
		enter();
		walk(KEYCODE_DPAD_LEFT, 2); // next to the resource
		for (int i = 0; i < 2; i++) {
			key(KEYCODE_DPAD_CENTER);
			answer(0); // 采集
			assertTrue(message().contains(i == 0 ? "采集到了" : "采集完了"));
		}
		walk(KEYCODE_DPAD_RIGHT, 5);
		walk(KEYCODE_DPAD_DOWN, 2); // next to 野狼
		for (int n = 1; n <= 5; n++) { // 野狼 falls in 3 rounds, the player to 狼王 in 2
			if (n == 1 || n == 4) {
				key(KEYCODE_DPAD_CENTER);
				waitFor(() -> World.nowBattle == 0 && VMUIManager.hasUI("game_battle"));
			}
			key(KEYCODE_DPAD_CENTER);
			final int k = n;
			waitFor(() -> server.count(GameState.CONN_BATTLE_FIGHT) == k);
			if (n == 3) {
				assertTrue(message().startsWith("战斗胜利"));
				key(KEYCODE_DPAD_CENTER); // 野狼 again: refused, it goes
				assertTrue(message().contains("已经被打败"));
				assertFalse(World.getUnit(1003).visible);
				walk(KEYCODE_DPAD_RIGHT, 3); // next to 狼王
			}
		}
		waitFor(() -> ui("game_main").menu != null); // the revive question, after the battle's result
		assertTrue(message().startsWith("战斗失败"));
		answer(0); // 复活
		waitFor(() -> GameState.isMapLoadOk && World.player.x == 64 && World.player.y == 64);
		assertEquals(1, server.count(GameState.CONN_GOTO));
	}

	/** Job 27: through the door to map 2, downloaded from the server, and back by a tap on its door. */
	@Test
	public void walksThroughTheDoorToMap2AndBack() throws Exception {
		enter();
		int files = server.count(GameState.CONN_DOWNLOAD_FILE);
		walk(KEYCODE_DPAD_UP, 2); // next to the door
		key(KEYCODE_DPAD_CENTER);
		waitFor(() -> World.currMapId == 2 && World.player.x == 80 && World.player.y == 64);
		assertEquals(files + 1, server.count(GameState.CONN_DOWNLOAD_FILE));
		World w = (World) GameActivity.curDisplay;
		int x = 2 * World.tileWidth - World.viewX + 4, y = 3 * World.tileHeight - World.viewY - 4;
		w.pointerPressed(x, y);
		w.pointerReleased(x, y);
		waitFor(() -> World.currMapId == 1 && GameState.isMapLoadOk && World.player.y == 48);
		assertEquals(2, server.count(GameState.CONN_GOTO));
	}
}
