package com.tordetix.fit;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.sprite.NpcSprite;
import com.tordetix.sprite.PlayerSprite;
import com.tordetix.ui.Ui;
import com.tordetix.ui.VMUI;
import com.tordetix.ui.VMUIManager;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class GameEventTest {
	// the test's main script records what some events receive; the others come from lib_common
	static final String REC = Ui.LIB + "function ev(...) local t = {} for i, v in ipairs({...}) do t[i] = tostring(v) end\n"
			+ "G:setGlobalValue('ev', table.concat(t, '|')) end\n"
			+ "function createNPCConfirmEvent(ty, id, hc, hb) ev(ty, id, followPointer(hc)) G:setGlobalValue('box', followPointer(hb)) end\n"
			+ "function createChatEvent(ht, hi, hb) ev(followPointer(ht)) G:setGlobalValue('box', followPointer(hb)) end\n"
			+ "function createDieConfirmEvent(t, m, x, y, hr) ev(t, m, x, y, followPointer(hr)) end\n"
			+ "function createResourceConfirmEvent(hr, hb) G:setGlobalValue('res', followPointer(hr)) G:setGlobalValue('box', followPointer(hb)) end\n"
			+ "function createGotoMapEvent(m, x, y, xy) ev(m, x, y, xy) end\n"
			+ "function Task_Answer(task, i) ev(task, i) end\n";
	VMUI main;

	@Before
	public void setUp() throws Exception {
		Ui.setUp();
		main = Ui.load("game_t", REC);
		World.gameMainVM = main.vm;
		World.player = new PlayerSprite();
	}

	@After
	public void tearDown() {
		Ui.reset();
		World.player = null;
		World.npcs = null;
	}

	/** Job 16: the NPC confirm gets the title line ('$' prefix), the question name and the NPC's touch box; a resource its box; a way out the unscaled target. */
	@Test
	public void npcConfirmAndChatCarryWhatJavaComputed() {
		NpcSprite npc = new NpcSprite(null);
		npc.init(7, (short) 1, (byte) 2, (byte) 3, (short) 0, (byte) 1, false, true, false, null);
		npc.setName("Ann");
		npc.title = "Boss";
		GameEvent.showNpcConfirm(npc, "hello");
		assertEquals("1|7|$Boss\nhello", Ui.get("ev"));
		assertArrayEquals(World.getTouchUnitBox(npc), (int[]) Ui.get("box"));
		npc.title = "null";
		npc.questionName = "Q?";
		GameEvent.showNpcConfirm(npc, "hello");
		assertEquals("1|7|Q?", Ui.get("ev"));

		World.npcs = new NpcSprite[] { npc };
		GameEvent.showChat(7, "hi", 0);
		assertEquals("Ann : \nhi", Ui.get("ev"));
		assertNotNull(Ui.get("box"));
		GameEvent.showChat(8, "hi", 0);
		assertEquals("hi", Ui.get("ev"));
		assertNull(Ui.get("box"));

		World.mapResource = new int[][] { { 1, 0, 5, 2 } };
		World.tileWidth = World.tileHeight = 16;
		World.viewX = 8;
		World.viewY = 4;
		GameEvent.showResourceConfirm(0);
		assertSame(World.mapResource[0], Ui.get("res"));
		assertArrayEquals(new int[] { 72, 28, 16, 16 }, (int[]) Ui.get("box"));

		PlayerSprite p = World.player; // at 0,0 on its last waypoint of a type 2 way
		p.wpType = 2;
		p.wpDir = 1;
		p.nextMapWay = new short[] { 3, 300, 150 };
		p.wpList = new Vector();
		p.wpList.addElement(0);
		World.worldScale = true;
		World.worldScaleSize = 150;
		p.goWithWayPoint();
		World.worldScale = false;
		World.worldScaleSize = 100;
		assertEquals("3|200|100|1", Ui.get("ev"));
	}

	@Test
	public void dieConfirmResetsPlayerAndBlockTypeAsksScript() {
		World.player.wpList = new Vector();
		GameEvent.showDieConfirm(5, 3, 10, 20, "why");
		assertEquals("5|3|10|20|why", Ui.get("ev"));
		assertNull(World.player.wpList);
		assertEquals(GameEvent.EVENT_BLOCK_NONE, GameEvent.getEventBlockType());
		World.gameMainVM = null;
		assertEquals(GameEvent.EVENT_BLOCK_NONE, GameEvent.getEventBlockType());
	}

	/** Through lib_common: a message shows on the main UI; a task question is a type 2 menu whose answer goes to the script. */
	@Test
	public void messageAndTaskQuestionShowOnMainUI() {
		GameEvent.showMessage("note", (byte) 0);
		assertNotNull(main.message);
		GameEvent.showQuestion("Which?\nred\nblue", 9);
		assertEquals(2, main.menu.type);
		assertEquals(GameEvent.EVENT_BLOCK_CYCLE, GameEvent.getEventBlockType());
		World.clearKeyStates();
		Ui.keys(1);
		main.menu.cycle();
		Ui.keys(4);
		main.menu.cycle();
		assertEquals("9|1", Ui.get("ev"));
		assertEquals(GameEvent.EVENT_BLOCK_NONE, GameEvent.getEventBlockType());
	}
}
