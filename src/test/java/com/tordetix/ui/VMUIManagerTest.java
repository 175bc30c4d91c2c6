package com.tordetix.ui;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.io.UWAPSegment;
import com.tordetix.server.GameServer;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class VMUIManagerTest {
	// Each UI appends its letter (ui_<letter>) to a shared string per phase; h names the packet's handler.
	static final String REC = Ui.LIB + "function add(k) G:setGlobalValue(k, (G:getGlobalValue(k) or '') .. ui.ID:sub(4)) end\n"
			+ "function onInput() add('in') end\nfunction onDraw() add('dr') end\n"
			+ "function onPacket() add('pk') J.World.nextPacket.handled = G:getGlobalValue('h') == ui.ID:sub(4) end\n";

	@Before
	public void setUp() throws Exception {
		Ui.setUp();
		GlobalVar.deleteGlobalVar("in");
		GlobalVar.deleteGlobalVar("dr");
		GlobalVar.deleteGlobalVar("pk");
	}

	@After
	public void tearDown() {
		Ui.reset();
	}

	/** Job 12: a UI loads with its libraries (jar and cache), runs its phases, closes and frees them. */
	@Test
	public void loadsWithLibrariesRunsPhasesAndClosesUI() throws Exception {
		Ui.put("lib_t", "n = 0 function bump() n = n + 1 return n end");
		VMUI a = Ui.load("ui_a", "libs = {'lib_common', 'lib_t'}\nfunction onInit() J.GlobalVar:setGlobalValue('init', bump()) end\n"
				+ "function onCycle() J.GlobalVar:setGlobalValue('cycle', bump()) end\n"
				+ "function onDraw(g) J.GlobalVar:setGlobalValue('g', g) end\n"
				+ "function onDestroy() J.GlobalVar:setGlobalValue('gone', 1) end");
		assertSame(a.vm, VMUIManager.findTopVM());
		assertEquals(1, Ui.get("init"));
		assertNotNull(VMUIManager.findLibVM("lib_common"));
		VMUIManager.cycle();
		assertEquals(2, Ui.get("cycle"));
		Graphics g = Ui.graphics();
		VMUIManager.draw(g);
		assertSame(g, Ui.get("g"));
		assertFalse(VMUIManager.checkCanExitGame());

		a.closed = true;
		VMUIManager.cycle();
		assertEquals(1, Ui.get("gone"));
		assertNull(VMUIManager.findVM("ui_a"));
		assertNull(VMUIManager.findLibVM("lib_t"));
		assertTrue(VMUIManager.checkCanExitGame());
	}

	@Test
	public void missingUIAndItsLibraryDownloadThroughTheServer() throws Exception {
		GameServer s = GameServer.start(0, 0);
		try {
			s.putFile("ui_dl_AndroidAuto.etf.gz", Ui.gz("libs = {'lib_dl'}"));
			s.putFile("lib_dl_AndroidAuto.etf.gz", Ui.gz("function f() return 5 end"));
			GameState.tryConnect("socket://127.0.0.1:" + s.socketPort());
			VMUIManager.loadUI("ui_dl", true); // not cached: the loader thread downloads it
			for (int i = 0; i < 500 && VMUIManager.findVM("ui_dl") == null; i++) {
				GameState.cycleSegments();
				Thread.sleep(10);
			}
			assertEquals(5, VMUIManager.findVM("ui_dl").vm.callback("f", new int[0]));

			Ui.put("ui_s", "libs = {'lib_s'}");
			s.putFile("lib_s_AndroidAuto.etf.gz", Ui.gz("function f() return 6 end"));
			long t = System.currentTimeMillis();
			VMUIManager.loadUI("ui_s", true); // cached, its library not: queued at once, the sync path never downloads
			assertTrue(System.currentTimeMillis() - t < 30000);
			for (int i = 0; i < 500 && VMUIManager.findVM("ui_s") == null; i++) {
				GameState.cycleSegments();
				Thread.sleep(10);
			}
			assertEquals(6, VMUIManager.findVM("ui_s").vm.callback("f", new int[0]));
		} finally {
			GameState.closeConnection();
			s.stop();
		}
	}

	@Test
	public void modalTransparentAndOnTopRuleCycleDrawAndPackets() throws Exception {
		Ui.load("ui_b", REC);
		Ui.load("ui_t", REC + "function onInit() ui.alwaysOnTop = true ui.transparent = true ui.modal = false end");
		Ui.load("ui_c", REC);
		// c went in below the always-on-top t; c is modal, so b gets no input; c is opaque, so b is not drawn
		assertSame(VMUIManager.findVM("ui_t").vm, VMUIManager.findTopVM());
		VMUIManager.cycle();
		assertEquals("tc", Ui.get("in"));
		VMUIManager.draw(Ui.graphics());
		assertEquals("ct", Ui.get("dr"));

		UWAPSegment s = new UWAPSegment((byte) 100);
		World.nextPacket = s;
		GlobalVar.setGlobalValue("h", "b");
		VMUIManager.handleSegment(s);
		assertEquals("cb", Ui.get("pk"));
		s.handled = false;
		GlobalVar.setGlobalValue("h", "t");
		VMUIManager.handleSegment(s);
		assertEquals("cbcbt", Ui.get("pk"));
	}

	@Test
	public void closeAllUIResumesBlockedScriptsByType() throws Exception {
		String wait = Ui.LIB + "function onInit() G:setGlobalValue('r' .. ui.ID, coroutine.yield()) end\n";
		VMUI x = Ui.load("x", wait);
		VMUI y = Ui.load("y", wait + "ui.modal = false");
		VMUI z = Ui.load("z", wait);
		assertTrue(z.vm.isBlock());
		VMUIManager.closeAllUI(x, 1);
		assertTrue(z.closed);
		assertEquals(0, Ui.get("rz"));
		assertFalse(x.closed || y.closed);
		VMUIManager.closeAllUI(null, 2);
		assertTrue(x.closed);
		assertFalse(y.closed);
		VMUIManager.closeAllUI(null, 0);
		assertTrue(y.closed);
		assertEquals(0, Ui.get("ry"));
	}

	@Test
	public void daemonUIIsCachedAndBadUIShowsLoadError() throws Exception {
		VMUI m = Ui.load("ui_mainmenu", "n = 0 function onInit() n = n + 1 end function count() return n end");
		m.closed = true;
		VMUIManager.cycle();
		assertNull(VMUIManager.findVM("ui_mainmenu"));
		VMUIManager.loadUI("ui_mainmenu", true);
		assertSame(m, VMUIManager.findVM("ui_mainmenu"));
		assertEquals(1, m.vm.callback("count", new int[0]));

		// the sync load fails, the loader thread tries again and shows the error
		Ui.put("ui_bad", "function (");
		VMUIManager.loadUI("ui_bad", true);
		for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof VMUIManager); i++)
			Thread.sleep(20); // until the loader thread ends: it takes ui_bad off the queue before it shows the error
		assertFalse(VMUIManager.hasUI("ui_bad"));
		assertNotNull(VMUIManager.message);
		Ui.keys(9); // the error message closes on any key, the loading one would not
		VMUIManager.cycle();
		assertNull(VMUIManager.message);

		VMUIManager.destory();
		assertNull(VMUIManager.findVM("ui_mainmenu"));
		assertNull(VMUIManager.findLibVM("lib_common"));
	}
}
