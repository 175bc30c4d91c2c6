/*
 * Drives a real World that an activity launched under Robolectric creates. launch pauses the
 * MIDlet so that only the test calls tick, clears the game_main VM and the NPCs, and installs a
 * small game_main script. seg builds server segments from typed values, load runs a ResourceLoader
 * until it stops, and readPlayer feeds it a login reply. The tests then check where the player is
 * placed under scaling, what the map load sets, how sprites walk and follow, and NPC bubbles.
 */
package com.tordetix.fit;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.droid.GameActivity;
import com.tordetix.io.UWAPSegment;
import com.tordetix.itimes.PipActivity;
import com.tordetix.sprite.NetPlayerSprite;
import com.tordetix.sprite.NpcSprite;
import com.tordetix.sprite.PetSprite;
import com.tordetix.sprite.PlayerSprite;
import com.tordetix.sprite.Sprite;
import com.tordetix.ui.GlobalVar;
import com.tordetix.ui.Ui;
import com.tordetix.ui.VMUIManager;
import com.tordetix.util.ResourceLoader;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(MidpTestRunner.class)
public class WorldTest {
	/**
	 * The display found by launch; the tests tick and paint it themselves.
	 */
	World world;

	@Before
	public void launch() throws Exception {
		// Cleared so that waitFor sees this activity's World and not one left by an earlier test.
		GameActivity.curDisplay = null;
		Robolectric.buildActivity(PipActivity.class).setup();
		GameStateTest.waitFor(() -> GameActivity.curDisplay instanceof World);
		iTimesMIDlet.instance.pauseApp(); // the test ticks the world itself
		// Gives the pause time to take effect before the test reads the display and starts
		// ticking.
		Thread.sleep(100);
		world = (World) GameActivity.curDisplay;
		// Dropping the VMs and the NPCs makes readPlayer build game_main afresh, which the
		// assertSame on its VM relies on.
		VMUIManager.destory();
		World.gameMainVM = null;
		World.npcs = null;
		// camp returns player.camp; the test later calls it through the VM's callback and expects
		// 3.
		Ui.put("game_main", "libs = {'lib_common'} function onInit() ui.modal = false ui.transparent = true end function camp() return player.camp end");
	}

	/**
	 * The boxed type of each value picks the writer: an Integer is written as an int, a Short as a
	 * short, a Byte as a byte, and a String as a string. Anything else is cast to byte[], so
	 * numeric literals must be cast, as in (short) 64. The flush comes before the return so the
	 * caller gets a finished segment.
	 */
	static UWAPSegment seg(byte type, Object... f) throws Exception {
		UWAPSegment q = new UWAPSegment(type);
		for (Object o : f)
			if (o instanceof Integer)
				q.writeInt((Integer) o);
			else if (o instanceof Short)
				q.writeShort((Short) o);
			else if (o instanceof Byte)
				q.writeByte((Byte) o);
			else if (o instanceof String)
				q.writeString((String) o);
			else
				q.writeBytes((byte[]) o);
		q.flush();
		return q;
	}

	/** what ui_loading does: a load on a ResourceLoader thread */
	static void load(byte type, String info, Object data) throws Exception {
		// The loader runs on its own thread. waitFor polls until it leaves STATE_RUNNING, and any
		// final state other than STATE_OK fails the test.
		ResourceLoader l = ResourceLoader.create(type, info, null);
		l.loadData = data;
		l.startRun();
		GameStateTest.waitFor(() -> l.getLoadState() != ResourceLoader.STATE_RUNNING);
		assertEquals(ResourceLoader.STATE_OK, l.getLoadState());
	}

	static void readPlayer() throws Exception {
		// The checked fields are 7, the player ID; "Hero", the name; 64 and 40, the unscaled
		// position; and "tip", the server tip.
		load(ResourceLoader.RESOURCE_PLAYER_DATA, null, seg(GameState.CONN_PALYER_LOGIN_OK, 7, "Hero", 0, (short) 1,
				(short) 64, (short) 40, new byte[] { 1 }, 0, 0, new byte[] { 2 }, "tip", (byte) 3));
	}

	void ticks(int n) {
		for (int i = 0; i < n; i++)
			world.tick();
	}

	/** Job 7: login data loads game_main, places the player (scaled or not), runs the script's callbacks, names the next map; then the map loads. */
	@Test
	public void readsPlayerDataThenLoadsTheMap() throws Exception {
		// Runs twice. At s=150 scaling is on, so x = 64*150/100 = 96 and y = 40*150/100 = 60. At
		// s=100 scaling is off, so the position stays 64,40.
		for (int s = 150; s >= 100; s -= 50) {
			World.worldScale = s > 100;
			World.worldScaleSize = (short) s;
			readPlayer();
			assertEquals(64 * s / 100, World.player.getX());
			assertEquals(40 * s / 100, World.player.getY());
			assertEquals(64 * s / 100, GlobalVar.getGlobalInt("NextX"));
			assertEquals(40 * s / 100, GlobalVar.getGlobalInt("NextY"));
		}
		assertSame(VMUIManager.findVM("game_main").vm, World.gameMainVM);
		assertEquals("Hero", World.player.getName());
		assertEquals(7, World.player.playerID);
		assertEquals("tip", GameState.serverTip);
		assertEquals(1, GlobalVar.getGlobalInt("NextMapID"));
		assertEquals(3, World.gameMainVM.callback("camp", new int[0]));
		// Reading the player only names the next map. isMapLoadOk turns true once the RESOURCE_MAP
		// load below has run.
		assertFalse(GameState.isMapLoadOk);

		load(ResourceLoader.RESOURCE_MAP, "1#64#40#0#0#", null);
		assertEquals(1, World.currMapId);
		assertTrue(GameState.isMapLoadOk && GameState.gameIsOk);
		assertEquals(16, World.tileWidth);
		assertEquals(4, World.npcs.length);
		assertEquals("村长", World.getUnit(1001).getName());
		assertArrayEquals(new int[] { 1, 0, 1, 4 }, World.mapResource[0]);
		// The last readPlayer ran at scale 100, so the map load leaves the player at 64,40.
		assertEquals(64, World.player.getX());
		assertEquals(40, World.player.getY());
	}

	/** Job 19: the player walks a tile a key and to a tap, facing its way; net players walk to their positions; pets and team followers follow; NPC titles and bubbles. */
	@Test
	public void spritesWalkFollowAndShowBubbles() throws Exception {
		readPlayer();
		load(ResourceLoader.RESOURCE_MAP, "1#64#40#0#0#", null);
		PlayerSprite p = World.player;
		// One press and release of key -4 moves the player from 64 to 80, one tile of the 16-pixel
		// tileWidth. The player then faces right, with state 0 once stopped and 1 while walking.
		world.keyPressed(-4);
		world.keyReleased(-4);
		ticks(10);
		assertEquals(80, p.x);
		assertEquals(Sprite.RIGHT, p.direct);
		assertEquals(0, p.state);
		// The tap target in world coordinates is the screen point plus the view offset. It is read
		// before the tap because the view may scroll as the player moves.
		int tx = 10 + World.viewX, ty = 30 + World.viewY;
		world.pointerPressed(10, 30);
		world.pointerReleased(10, 30);
		ticks(1);
		assertEquals(1, p.state);
		ticks(30);
		assertEquals(tx, p.x);
		assertEquals(ty, p.y);
		assertEquals(Sprite.LEFT, p.direct);
		assertEquals("村长", World.getUnit(1001).title);

		// The pet is made for the player and set as its current pet. After 30 ticks it stands at
		// the player's getPetBackXY point.
		PetSprite pet = PetSprite.PetSprite_Create(p);
		p.petCurrent = pet;
		ticks(30);
		int[] b = p.getPetBackXY(pet);
		assertEquals(b[0], pet.x);
		assertEquals(b[1], pet.y);

		// CONN_REFRESH adds net player 9 named "Bob" at 100,100. CONN_SEND_POSITION then sends him
		// to 130,100, and after 10 ticks he is there, facing right.
		World.cycleSegment(seg(GameState.CONN_REFRESH, (short) 1, 9, "Bob", (short) 100, (short) 100, (byte) 0, (short) 1));
		NetPlayerSprite np = World.findInNetPlayers(9);
		assertEquals("Bob", np.getName());
		World.cycleSegment(seg(GameState.CONN_SEND_POSITION, (short) 1, 9, (short) 1, (short) 130, (short) 100));
		ticks(10);
		assertEquals(130, np.x);
		assertEquals(Sprite.RIGHT, np.direct);
		// Bob joins as team leader; reGroupTeam gives him the leader role, and after 60 ticks the
		// player stands at Bob's getBackXY point.
		World.addTeamMember(np);
		World.teamLeaderId = 9;
		World.teamMode = true;
		World.teamStatus = 1;
		World.reGroupTeam();
		assertEquals(NetPlayerSprite.TEAM_ROLE_LEADER, np.teamRole);
		ticks(60);
		b = np.getBackXY();
		assertEquals(b[0], p.x);
		assertEquals(b[1], p.y);
		// task hint, VIP icon, phiz, battle mark and the player's leader mark in one tick and paint
		NpcSprite n = World.getUnit(1001);
		n.imageSet.collision = new int[n.frame + 1][]; // the collision box: the NPC's tile in pixels plus the frame's data
		n.imageSet.collision[n.frame] = new int[] { 1, 2, 3, 4 };
		int[] box = n.getCollisionBox();
		n.imageSet.collision = null;
		// box[0] is the NPC's tile x times tileWidth plus the frame's first value 1; box[2] is the
		// frame's third value, 3, as it stands.
		assertEquals(n.x * World.tileWidth + 1, box[0]);
		assertEquals(3, box[2]);
		n.setTaskHint((byte) 1);
		World.npcHintStamp = 0; // GamePanel.processHint clears the hints every sixth tick
		p.levelOfVIP = 1;
		p.phizIndex = 1;
		World.teamLeader = true;
		((Hashtable) GlobalVar.getGlobalValue("netPlayerList")).put("Bob", 1);
		// One tick followed by one paint takes the hint, phiz and battle frame counters to 1 each.
		ticks(1);
		Image img = Image.createImage(World.viewWidth, World.viewHeight);
		world.paint(img.getGraphics());
		assertEquals(1, n.taskHintFrame);
		assertEquals(1, p.phizFrame); // drawn after the VIP icon
		assertEquals(1, np.battleFrame);
		// The whole view is read back so that the colour can be found anywhere in it.
		int[] px = new int[World.viewWidth * World.viewHeight];
		img.getRGB(px, 0, World.viewWidth, 0, 0, World.viewWidth, World.viewHeight);
		assertTrue(Arrays.stream(px).anyMatch(c -> c == 0xFFFF60C0)); // team.pip's colour
		World.releaseTeam();

		// The bubble for NPC 1001 lasts two repaints: it is in the table before each of them and
		// gone after the second.
		World.npcPaoTable.put(1001, new PaoData(PaoData.NPC, 1001, 2, "hi", 0, -4, 60, true, 0, 0, 0, 0xFFFFFF, 0, 2, 4));
		for (int i = 0; i < 2; i++) {
			assertTrue(World.npcPaoTable.containsKey(1001));
			world.repaint();
			world.serviceRepaints();
		}
		assertFalse(World.npcPaoTable.containsKey(1001));
	}
}
