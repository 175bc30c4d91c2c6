/*
 * Tests that a MessageBox pages through long text by keys and taps, publishes its page numbers as
 * globals while it draws, closes on timeout, and resumes a waiting script in each close mode.
 */
package com.tordetix.ui;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.util.StaticUtils;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class MessageBoxTest {
	@Before
	public void setUp() throws Exception {
		Ui.setUp();
	}

	@After
	public void tearDown() {
		Ui.reset();
	}

	/** Job 14: pages by keys (fire only pages forward) and taps, page numbers published while drawing, timeout. */
	@Test
	public void pagesByKeysPublishesPageNumbersAndTimesOut() {
		StringBuilder s = new StringBuilder("0");
		for (int i = 1; i < 40; i++)
			s.append('\n').append(i);
		MessageBox m = new MessageBox(s.toString());
		Graphics g = Ui.graphics();
		m.draw(g);
		assertEquals(1, Ui.get("msg_currentPage"));
		int pages = ((Integer) Ui.get("msg_pageCount")).intValue();
		assertTrue(pages > 1);
		// Each pair is a key bit, or -1 for a tap, and the page expected afterwards: 1 → page 2, 0
		// → page 1, 0 again stays on page 1, a tap → page 2, 4 → page 3.
		int[][] steps = { { 1, 2 }, { 0, 1 }, { 0, 1 }, { -1, 2 }, { 4, 3 } };
		for (int[] st : steps) {
			if (st[0] < 0) { // a tap on the box is button 3001
				StaticUtils.pointerPressed(120, 160);
				StaticUtils.pointerReleased(120, 160);
			} else
				Ui.keys(st[0]);
			m.cycle();
			// The page globals are only refreshed by draw, so each cycle is followed by a draw
			// before the check.
			m.draw(g);
			assertEquals(st[1], Ui.get("msg_currentPage"));
		}
		assertFalse(m.isClosed());
		m.setTimeout(-1);
		m.cycle();
		assertTrue(m.isClosed());
	}

	/** Close modes: confirm mode (soft2 = 0), any key (1), auto close by timeout (0); each resumes the script. */
	@Test
	public void closeModesResumeTheListeningScript() throws Exception {
		// Each resumption stores n*10 + the resumed value, so 10, 21 and 30 mean the first, second
		// and third close resumed with 0, 1 and 0.
		VMUI u = Ui.load("ui_w", Ui.LIB + "n = 0 function onCycle() local r = coroutine.yield() n = n + 1 G:setGlobalValue('r', n * 10 + r) end");
		VMUIManager.cycle();
		u.showMessage("hi", false, false, true);
		u.message.setConfirmMode();
		VMUIManager.cycle();
		assertNotNull(u.message);
		Ui.keys(10);
		VMUIManager.cycle();
		assertNull(u.message);
		assertEquals(10, Ui.get("r"));

		// Runs onCycle again so the script is waiting in yield before the next message is shown.
		VMUIManager.cycle();
		u.showMessage("hi", true, false, true);
		Ui.keys(9);
		VMUIManager.cycle();
		assertEquals(21, Ui.get("r"));

		VMUIManager.cycle();
		u.showMessage("hi", false, true, true);
		u.message.setTimeout(-1);
		VMUIManager.cycle();
		assertEquals(30, Ui.get("r"));
	}
}
