package com.tordetix.fit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.tordetix.MidpTestRunner;
import com.tordetix.droid.GameActivity;
import com.tordetix.io.UWAPSegment;
import com.tordetix.itimes.PipActivity;
import com.tordetix.server.GameServer;
import com.tordetix.sprite.NetPlayerSprite;
import com.tordetix.sprite.NpcSprite;
import com.tordetix.ui.GlobalVar;
import com.tordetix.ui.VMUIManager;
import com.tordetix.util.StaticUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(MidpTestRunner.class)
public class GameStateTest {
	// a test UI that records what the game hands its scripts
	static final String REC = "libs = {'lib_common'} G = luajava.bindClass('com.tordetix.ui.GlobalVar') W = luajava.bindClass('com.tordetix.fit.World')\n"
			+ "function onPacket() local q = W.nextPacket if q.type == 90 then q.handled = true end end\n"
			+ "function Battle_InitServer(h) G:setGlobalValue('t_init', followPointer(h)) end\n"
			+ "function Battle_InitPK(h) G:setGlobalValue('t_init', followPointer(h)) end\n"
			+ "function Task_EndResult(t, s, l) G:setGlobalValue('t_task', t * 1000 + s) end\n";
	GameServer server;

	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 500 && !c.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(c.call());
	}

	@Before
	public void launch() throws Exception {
		server = GameServer.start(0, 0);
		GameActivity.curDisplay = null;
		Robolectric.buildActivity(PipActivity.class).setup();
		waitFor(() -> GameActivity.curDisplay instanceof World);
		iTimesMIDlet.instance.pauseApp(); // the test runs GameState.cycleSegments itself
		Thread.sleep(100);
		GameState.segments.removeAllElements();
	}

	@After
	public void stop() {
		GameState.closeConnection();
		server.stop();
	}

	void connect() throws Exception {
		GameState.tryConnect("socket://127.0.0.1:" + server.socketPort());
	}

	/** sends a request as World does, waits for its reply and hands the queue to cycleSegments */
	int ask(byte type, Object... p) throws Exception {
		final int s = World.sendRequest(type, p, false);
		waitFor(() -> {
			for (int i = 0; i < GameState.segments.size(); i++)
				if (((UWAPSegment) GameState.segments.elementAt(i)).serial == s)
					return true;
			return false;
		});
		GameState.cycleSegments();
		return s;
	}

	/** a UI script, downloaded from the stand-in as the game downloads files */
	void ui(String id, String lua) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(b);
		z.write(lua.getBytes("UTF-8"));
		z.close();
		String name = id + "_" + VMUIManager.uiModel + ".etf.gz";
		server.putFile(name, b.toByteArray());
		StaticUtils.sendGetFile(name);
		waitFor(() -> GameState.segments.size() > 0);
		GameState.cycleSegments();
		assertNotNull(World.resourceCache.getEtf(name));
	}

	/** logs in at the stand-in and reads the player data as the loading UI has it read */
	void login() throws Exception {
		connect();
		ui("game_main", REC);
		int s = World.sendRequest(GameState.CONN_PALYER_LOGIN, new Object[] { "hero" }, false);
		waitFor(() -> GameState.segments.size() == 1);
		UWAPSegment q = (UWAPSegment) GameState.segments.remove(0);
		assertEquals(s, q.serial);
		GameState.readPlayerData(q);
	}

	static void assertOnlyBreak(String msg) {
		assertEquals(1, GameState.segments.size());
		UWAPSegment b = (UWAPSegment) GameState.segments.remove(0);
		assertEquals(GameState.CONN_BROKEN, b.type);
		b.reset();
		assertEquals(msg, b.readString());
	}

	// job 5
	@Test
	public void connectsBySocketAndHttp() throws Exception {
		String[] urls = { "socket://127.0.0.1:" + server.socketPort(), "http://127.0.0.1:" + server.httpPort() + "/" };
		for (int i = 0; i < 2; i++) {
			GameState.tryConnect(urls[i]);
			int s = World.sendRequest(GameState.CONN_SYNCTIME, new Object[0], false);
			waitFor(() -> GameState.segments.size() == 1);
			UWAPSegment r = (UWAPSegment) GameState.segments.remove(0);
			assertEquals(GameState.CONN_SYNCTIME, r.type);
			assertEquals(s, r.serial);
			GameState.closeConnection();
			assertNull(GameState.connection);
			assertOnlyBreak("#");
		}
		UWAPSegment q = new UWAPSegment(GameState.CONN_SYNCTIME);
		q.flush();
		assertEquals(q.serial, GameState.sendRequest(q));
		Thread.sleep(300);
		assertEquals(2, server.count(GameState.CONN_SYNCTIME));
		assertTrue(GameState.segments.isEmpty());
	}

	@Test
	public void droppedOrUnreachableServer() throws Exception {
		connect();
		ask(GameState.CONN_SYNCTIME); // the stand-in has taken the connection
		server.dropConnections();
		waitFor(() -> GameState.segments.size() == 1);
		assertNull(GameState.connection);
		assertOnlyBreak("#");
		server.stop();
		try {
			connect();
			fail();
		} catch (IOException e) {
		}
		assertNull(GameState.connection);
	}

	// job 6
	@Test
	public void dispatchesToUIsThenToTheGame() throws Exception {
		connect();
		ui("t_rec", REC);
		VMUIManager.loadUI("t_rec", true);
		GameState.serverTime = -1;
		ask(GameState.CONN_SYNCTIME);
		assertEquals(-1, GameState.serverTime);
		VMUIManager.findVM("t_rec").closed = true;
		ask(GameState.CONN_SYNCTIME);
		assertEquals(System.currentTimeMillis() / 1000, GameState.serverTime, 2);
		long[] ago = { 500, 1500, 3000, 5000 };
		for (int i = 0; i < 4; i++) {
			ask(GameState.CONN_NETSPEED_TEST, new Long(System.currentTimeMillis() - ago[i]));
			assertEquals(i, World.netSpeedLevel);
		}
		ui("ui_loading", "");
		int s = ask(GameState.CONN_PALYER_LOGIN, "hero");
		assertEquals(s, ((UWAPSegment) GlobalVar.getGlobalValue("LoginPlayerData")).serial);
		assertTrue(VMUIManager.hasUI("ui_loading"));
	}

	@Test
	public void teamAndRelogin() throws Exception {
		login();
		server.addPlayer(7, "mate", 1, 70, 70);
		ask(GameState.CONN_TEAM_CREATE);
		assertTrue(World.teamMode && World.teamLeader);
		assertEquals(World.player.playerID, World.teamLeaderId);
		ask(GameState.CONN_TEAM_INVITE, new Integer(7));
		NetPlayerSprite m = World.findTeamMember(7);
		assertEquals("mate", m.getName());
		assertEquals(2, m.teamRole);
		assertTrue(World.netPlayersVector.contains(m));
		ask(GameState.CONN_TEAM_LEAVE, new Integer(World.teamId), new Integer(7), new Byte((byte) 2));
		assertNull(World.findTeamMember(7));
		assertTrue(World.teamMode);
		// relogin after a break: the game goes on and leaves its team
		GameState.gameIsOk = false;
		server.dropConnections();
		waitFor(() -> GameState.segments.size() == 1);
		GameState.segments.removeAllElements();
		connect();
		ask(GameState.CONN_RELOGIN, "hero");
		assertTrue(GameState.gameIsOk);
		assertFalse(World.teamMode);
		waitFor(() -> server.count(GameState.CONN_TEAM_LEAVE) == 2 && server.count(GameState.CONN_SEND_POSITION) == 1);
	}

	@Test
	public void battlePkAndTasks() throws Exception {
		login();
		ui("game_battle", REC);
		int s = ask(GameState.CONN_BATTLE_REQUEST, new Integer(3));
		UWAPSegment init = (UWAPSegment) GlobalVar.getGlobalValue("t_init");
		assertEquals(s, init.serial);
		assertEquals(0, World.nowBattle);
		init.reset();
		ask(GameState.CONN_BATTLE_ROUND_END, new Integer(init.readInt()));
		init.reset();
		World.npcs = new NpcSprite[] { new NpcSprite(null) };
		World.npcs[0].visible = true;
		World.battleMonsterIndex = 0;
		ask(GameState.CONN_BATTLE_JOIN, new Integer(init.readInt()));
		assertFalse(World.npcs[0].visible);
		assertEquals(-1, World.nowBattle);
		World.nowBattle = 0;
		World.sendRequest(GameState.CONN_PK_REQUEST, new Object[] { new Integer(7) }, false);
		waitFor(() -> GameState.segments.size() == 2); // created, start
		GameState.cycleSegments();
		assertTrue(World.pkBattle);
		assertEquals(GameState.CONN_PK_START, ((UWAPSegment) GlobalVar.getGlobalValue("t_init")).type);
		s = ask(GameState.CONN_TASK_COMPLETED, new Short((short) 12));
		assertEquals(12 * 1000 + s, GlobalVar.getGlobalInt("t_task"));
	}

	// job 8
	@Test
	public void exitGameLeavesOnlyTheServerMessage() throws Exception {
		login();
		GameState.gameIsOk = true;
		GameState.exitGame("bye", true);
		waitFor(() -> server.count(GameState.CONN_UPLOAD) == 1); // counted on the stand-in's thread
		assertEquals(1, server.count(GameState.CONN_UPLOAD));
		assertNull(GameState.connection);
		assertNull(World.player);
		assertFalse(GameState.gameIsOk || GameState.logouting);
		assertFalse(VMUIManager.hasUI("game_main"));
		assertOnlyBreak("bye");
		connect();
		GameState.exitGame(null, false);
		assertTrue(GameState.segments.isEmpty());
		assertEquals(1, server.count(GameState.CONN_UPLOAD));
	}

	// job 9
	@Test
	public void drawingHelpersAndSettings() throws Exception {
		Constructor<Graphics> gc = Graphics.class.getDeclaredConstructor(android.graphics.Canvas.class, int.class, int.class);
		gc.setAccessible(true);
		int[] colors = { 0x000051, 0x000050, 0x0B0000, 0x0A0000, 0x005100, 0x005000 };
		for (int i = 0; i < colors.length; i++) {
			Bitmap[] b = new Bitmap[2];
			for (int j = 0; j < 2; j++) {
				b[j] = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
				Graphics g = gc.newInstance(new android.graphics.Canvas(b[j]), 40, 30);
				g.setFont(GameState.font);
				g.setColor(colors[i]);
				if (j == 0)
					GameState.drawShadowString(g, "\u56fd", 4, 4, colors[i]);
				else
					g.drawString("\u56fd", 4, 4, Graphics.TOP | Graphics.LEFT);
			}
			assertEquals("shadow for " + Integer.toHexString(colors[i]), i % 2 == 0, !b[0].sameAs(b[1]));
		}
		Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		GameState.drawBackGround(gc.newInstance(new android.graphics.Canvas(b), 60, 60), 5, 5, 50, 50, true, 0xFF0000, 0x00FF00, 0x0000FF);
		assertEquals(0xFFFF0000, b.getPixel(5, 5));
		assertEquals(0xFF00FF00, b.getPixel(6, 6));
		assertEquals(0xFF0000FF, b.getPixel(20, 5 + 50 - ImageUtil.getButtonHeight(0) - 3));
		GameState.drawBackGround(null, 0, 0, 1, 1, true, 0, 0, 0);
		GameState.drawBoxWithString(gc.newInstance(new android.graphics.Canvas(b), 60, 60), 0, 0, 60, 60, "x", true);
		assertEquals(0xFF000000 | GameState.EDGE_COLOR[7], b.getPixel(30, 30));

		int w = World.fullScreenWidth, h = World.fullScreenHeight;
		World.fullScreenWidth = 320;
		World.fullScreenHeight = 480;
		assertEquals("AndroidNormal", GameState.getModel());
		World.fullScreenHeight = 481;
		assertEquals("AndroidLarge", GameState.getModel());
		World.fullScreenWidth = w;
		World.fullScreenHeight = h;
		assertEquals("CCCCCPiP", GameState.getChannelCode());
		System.setProperty("ChannelCode", "\"abc\"");
		assertEquals("abc", GameState.getChannelCode());
		System.clearProperty("ChannelCode");
		assertArrayEquals(new String[] { "a", "b" }, GameState.splitTaskString(2, "a#b#c"));
		try {
			GameState.splitTaskString(3, "a#b");
			fail();
		} catch (StringIndexOutOfBoundsException e) {
		}
		Font f = GameState.font;
		GameState.resizeFontSize();
		assertEquals(Font.getFont(0, 0, 14).getHeight(), GameState.LINE_HEIGHT);
		assertEquals(GameState.font.stringWidth("\u56fd"), GameState.CHAR_WIDTH);
		GameState.font = f;
		GameState.CHAR_HEIGHT = GameState.LINE_HEIGHT = f.getHeight();
		GameState.CHAR_WIDTH = f.charWidth('\u767d');
	}
}
