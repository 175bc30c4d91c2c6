package com.tordetix.resource;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.droid.GameActivity;
import com.tordetix.engine.PipAnimateSet;
import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.io.UWAPConnection;
import com.tordetix.io.UWAPSegment;
import com.tordetix.sprite.PlayerSprite;
import com.tordetix.ui.Ui;
import com.tordetix.ui.VMUI;
import com.tordetix.util.FileUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class ResourceCacheTest {
	Vector sent = new Vector();
	ResourceCache rc;

	@Before
	public void setUp() throws Exception {
		GameActivity.baseDir = Files.createTempDirectory("rms").toFile();
		Ui.setUp();
		rc = World.resourceCache;
		World.faceManager = new FaceManager();
		World.worldScale = false;
		World.worldScaleSize = 100;
		World.player = null;
		World.nowBattle = -1;
		GameState.connection = new UWAPConnection() {
			public void writeSegment(UWAPSegment q) {
				sent.addElement(q.readString());
			}

			public void close() {
			}

			public void run() {
			}
		};
	}

	@After
	public void tearDown() {
		GameState.connection = null;
	}

	/** the download reply as the server sends it */
	static void recv(String name, int version, byte[] data) throws Exception {
		UWAPSegment q = new UWAPSegment(GameState.CONN_DOWNLOAD_FILE);
		q.writeString(name);
		q.writeInt(version);
		q.writeInt(50);
		q.writeBytes(data);
		q.flush();
		GameState.cycleSegment(q);
	}

	/** Job 10: client.data, lookup, one request per name, receipt, partial animations, background save, sync, truncation. */
	@Test
	public void looksUpRequestsReceivesSavesAndTruncates() throws Exception {
		assertTrue(rc.hasImageSet("arrow.pip"));
		assertEquals(6, rc.getImageSet("arrow.pip", false, (short) 100).getFrameCount());
		assertSame(rc.getImageSet("arrow.pip", false, (short) 100), rc.getImageSet("arrow.pip", false, (short) 100));
		rc.requestEtf("a.etf.gz");
		rc.requestEtf("a.etf.gz");
		assertEquals("[a.etf.gz]", sent.toString());
		recv("a.etf.gz", 3, new byte[] { 7 });
		assertEquals(7, rc.getEtf("a.etf.gz")[0]);

		// an animation waits for the image it names, then becomes ready
		byte[] ctn = FileUtil.findResource("select.ctn");
		ctn[5] = (byte) 'x'; // "select.pip" -> "sexect.pip"
		recv("p.ctn", 1, ctn);
		assertTrue(sent.contains("sexect.pip"));
		assertNull(rc.getAnimateSet("p.ctn", false, (short) 100));
		recv("sexect.pip", 1, FileUtil.findResource("select.pip"));
		assertTrue(rc.getAnimateSet("p.ctn", false, (short) 100).ready());

		// saved in the background, kept over a restart, listed in the sync-version segment
		rc.startSave();
		for (int i = 0; i < 100 && rc.saving(); i++)
			Thread.sleep(20);
		rc = new ResourceCache();
		rc.initResourceCache();
		assertEquals(7, rc.getEtf("a.etf.gz")[0]);
		UWAPSegment s = rc.getSyncVersionSegment();
		assertEquals(GameState.versionString, s.readString());
		assertEquals("AndroidNormal", s.readString());
		s.readString();
		Hashtable v = new Hashtable();
		for (int n = s.readInt(); n > 0; n--)
			v.put(s.readString(), new Integer(s.readInt()));
		assertEquals(3, ((Integer) v.get("a.etf.gz")).intValue());
		assertEquals(1, ((Integer) v.get("arrow.pip")).intValue());

		// null data drops the copies
		rc.recvResource("a.etf.gz", 4, 0, null);
		assertFalse(rc.hasEtf("a.etf.gz"));

		// sync mode saves straight to the database; truncation keeps the most hit files within 200 KB
		rc.setSyncMode(true);
		World.resourceCache = rc;
		recv("big1", 1, new byte[150000]);
		recv("big2", 1, new byte[100000]);
		assertEquals(50, rc.getSyncPercent());
		rc.getPackage("big2");
		rc.truncateMainDatabase();
		assertFalse(rc.hasEtf("big1"));
		assertTrue(rc.hasEtf("big2"));
	}

	Face face(int id) throws Exception {
		Field f = FaceManager.class.getDeclaredField("faceTable");
		f.setAccessible(true);
		return (Face) ((Hashtable) f.get(World.faceManager)).get(new Integer(id));
	}

	void loadFace(int id) throws Exception {
		World.faceManager.getWalk(id, id & 1);
		byte[] ctn = FileUtil.findResource((id & 1) == 0 ? "walkA0.ctn" : "walkB1.ctn");
		recv(((id & 1) == 0 ? "bmale" : "bfmale") + id + ".ctn", 1, ctn); // the battle file first
		recv(((id & 1) == 0 ? "walkA" : "walkB") + id + ".ctn", 1, ctn);
	}

	/** Job 11: defaults by sex while loading, 15 faces at most, the player's face evicts, battle sets, stage faces. */
	@Test
	public void facesFallBackEvictAndKeepBattleSets() throws Exception {
		FaceManager fm = World.faceManager;
		PipAnimateSet w1 = fm.getWalk(1, 1);
		assertNotNull(w1);
		assertSame(w1, fm.getWalk(7, 1));
		assertSame(fm.getBattle(1, 1), fm.getBattle(7, 1));
		assertTrue(sent.contains("walkB7.ctn") && sent.contains("bfmale7.ctn"));
		fm.getWalk(18, 0); // asked for while the table has room
		fm.getWalk(20, 0);
		for (int id = 2; id <= 14; id++) {
			World.nowBattle = id == 9 ? 0 : -1;
			if (id == 11) { // only the walk set is here: a battle asks for the battle file, which completes the face
				recv("walkB11.ctn", 1, FileUtil.findResource("walkB1.ctn"));
				fm.getWalk(11, 1);
				World.nowBattle = 0;
				fm.getBattle(11, 1);
				recv("bfmale11.ctn", 1, FileUtil.findResource("walkB1.ctn"));
				assertTrue(face(11).wholeFlag);
			} else
				loadFace(id);
		}
		assertNotSame(w1, fm.getWalk(7, 1));
		assertNull(face(7).battle);
		assertNotNull(fm.getBattle(7, 1));
		assertTrue(face(7).wholeFlag);

		// 18 and 20 arrive: the table holds 17 and stays full
		loadFace(18);
		loadFace(20);
		// full: another face borrows the lowest face of its sex; the player's face makes room
		PipAnimateSet w0 = fm.getWalk(0, 0);
		assertSame(w0, fm.getWalk(16, 0));
		assertFalse(sent.contains("walkA16.ctn"));
		World.gameMainVM = VMUI.createUI("t", "function BattleSprite_Create() return 1 end".getBytes()).vm;
		World.player = new PlayerSprite();
		World.player.face = 16;
		loadFace(16);
		assertNull(face(14));
		assertSame(fm.getWalk(16, 0), World.player.animate);
		assertNotNull(face(16).battle);
		assertNotSame(face(16).walk, face(16).battle);

		// leaving battle drops battle sets but the player's and the defaults'
		assertNotNull(face(9).battle);
		fm.clearFaceBattleAnimate();
		assertNull(face(9).battle);
		assertNotNull(face(16).battle);
		assertNotNull(face(1).battle);

		fm.initStageFace(w1, w0);
		assertSame(w1, fm.getWalk(16, 0));
		assertSame(w0, fm.getWalk(3, 1));
		fm.clearStageFace();
		assertFalse(fm.hasStageFace());
		World.gameMainVM = null;
		World.player = null;
	}
}
