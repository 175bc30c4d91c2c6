package com.tordetix.ui;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.fit.GameState;
import com.tordetix.util.StaticUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class MenuTest {
	static final String[] ITEMS = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n" };

	@Before
	public void setUp() throws Exception {
		Ui.setUp();
	}

	@After
	public void tearDown() {
		Ui.reset();
	}

	/** Job 13: the script draws the items as buttons 2000+i; a drag moves focus, a tap selects. */
	@Test
	public void scriptDrawsItemsAndTouchSelects() throws Exception {
		Ui.load("ui_m", Ui.LIB);
		Menu m = new Menu("t", new Object[] { "a", "b", "c" }, 0, 0, 0, 1, true, 0, (byte) 0);
		m.draw(Ui.graphics());
		int lh = GameState.LINE_HEIGHT + 7, y = 4 + 2 * lh + 3; // title, then item 0, then item 1
		StaticUtils.pointerPressed(20, y - lh);
		StaticUtils.pointerDragged(20, y + lh);
		m.cycle();
		assertEquals(2, m.getFocusIndex());
		assertFalse(m.isClosed());
		StaticUtils.pointerReleased(20, y + lh);
		StaticUtils.pointerPressed(20, y);
		StaticUtils.pointerReleased(20, y);
		m.cycle();
		assertTrue(m.isClosed());
		assertEquals(1, m.getFocusIndex());
	}

	@Test
	public void keysPagesHotKeysAndCancel() {
		Menu m = new Menu("t", ITEMS, 0, 0, 0, 0, true, 0, (byte) 0);
		Ui.keys(0); // up from the first wraps to the last screen
		m.cycle();
		assertEquals(13, m.getFocusIndex());
		assertEquals(5, m.startIndex);
		Ui.keys(1);
		m.cycle();
		assertEquals(0, m.startIndex);
		Ui.keys(3); // next page falls short: jumps to the last screen, and key 2 undoes exactly that
		m.cycle();
		assertEquals(5, m.startIndex);
		assertEquals(5, m.getFocusIndex());
		Ui.keys(2);
		m.cycle();
		assertEquals(0, m.getFocusIndex());
		Ui.keys(14); // digit 3: the third visible item
		m.cycle();
		assertTrue(m.isClosed() && m.menuSelected);
		assertEquals(2, m.getFocusIndex());

		m = new Menu("t", ITEMS, 0, 0, 2, 0, true, 0, (byte) 0);
		Ui.keys(11); // digit 0 cancels: focus becomes negative
		m.cycle();
		assertEquals(-3, m.getFocusIndex());
		m = new Menu("t", ITEMS, 0, 0, 0, 4, true, 0, (byte) 0);
		Ui.keys(20); // type 4: digit 9 picks the second item
		m.cycle();
		assertEquals(1, m.getFocusIndex());
		m = new Menu("t", ITEMS, 0, 0, 0, 0, true, 0, (byte) 0);
		Ui.keys(10);
		m.cycle();
		assertTrue(m.isClosed() && !m.menuSelected);
		m = new Menu("t", ITEMS, 0, 0, 13, 0, true, 1, (byte) 0);
		Ui.keys(12); // hot start 1: digit 1 is the tenth slot, past the last item on the last screen
		m.cycle();
		assertEquals(13, m.getFocusIndex());
	}

	/** Type 2 goes through the script's question event; createMenu resumes the waiting script. */
	@Test
	public void questionMenuResumesWaitingScriptWithChoice() throws Exception {
		VMUI u = Ui.load("ui_q", Ui.LIB + "function onCycle() if not asked then asked = true\n"
				+ "ui:createMenu('q', {'x', 'y'}, 0, 0, 2, true, 0, 0)\n"
				+ "G:setGlobalValue('r', coroutine.yield()) G:setGlobalValue('sel', ui.selectedMenuIndex) end end");
		VMUIManager.cycle();
		assertTrue(u.vm.isBlock());
		Ui.keys(1);
		VMUIManager.cycle();
		assertNotNull(u.menu);
		Ui.keys(4);
		VMUIManager.cycle();
		assertNull(u.menu);
		assertEquals(1, Ui.get("r"));
		assertEquals(1, Ui.get("sel"));
	}
}
