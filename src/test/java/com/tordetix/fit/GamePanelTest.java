package com.tordetix.fit;

import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.ui.GlobalVar;
import com.tordetix.ui.Ui;
import com.tordetix.ui.VM;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class GamePanelTest {
	@Before
	public void setUp() throws Exception {
		Ui.setUp();
		World.gameMainVM = Ui.load("game_t", Ui.LIB + "function add(c, h) Chat_Add(c, followPointer(h)) end").vm;
		GameState.isMapLoadOk = true;
		GlobalVar.deleteGlobalVar("chatCycleFlag");
		GamePanel.clearNetChatMessage();
		GamePanel.clearRoarMessage();
		GamePanel.clearHint();
		GamePanel.currSysNews = null;
	}

	@After
	public void tearDown() {
		Ui.reset();
		GameState.isMapLoadOk = false;
	}

	static void add(int channel, String text) {
		World.gameMainVM.callback("add", new int[] { channel, VM.makeTempObject(text) });
	}

	/** Job 15: the script hands the server's chat line over; it pauses, scrolls 3 px a tick and ends. */
	@Test
	public void chatScrollsToItsEndUnlessCycleFlagIsSet() {
		GlobalVar.setGlobalValue("chatCycleFlag", 1);
		add(0, "hello");
		GamePanel.cycleNetChatMessage();
		assertFalse(GamePanel.net_chat_showing);
		GlobalVar.setGlobalValue("chatCycleFlag", 0);
		GamePanel.cycleNetChatMessage();
		assertTrue(GamePanel.net_chat_showing);
		int ticks = 0;
		while (GamePanel.net_chat_current_message != null && ticks < 1000) {
			GamePanel.cycleNetChatMessage();
			ticks++;
		}
		assertEquals(GamePanel.SCROLL_LINE_DELAY + (GameState.LINE_HEIGHT + 2) / 3, ticks);
		assertFalse(GamePanel.net_chat_showing);
	}

	/** News wider than the band pages every 3 s, then clears; the next long news starts at its first page. */
	@Test
	public void newsPagesThenClearsAndNextNewsStartsOver() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 40; i++)
			s.append("新闻");
		Graphics g = Ui.graphics();
		for (int n = 0; n < 2; n++) {
			add(1, s.toString());
			GamePanel.cycleNewsMessage();
			assertEquals(s.toString(), GamePanel.currSysNews);
			GamePanel.drawNewsMessage(g);
			assertNotNull(GamePanel.currSysNews); // its first page is shown
			int pages = GamePanel.News.length;
			assertTrue(pages > 1);
			for (int p = 0; p <= pages && GamePanel.currSysNews != null; p++) {
				assertNotNull(GamePanel.currSysNews);
				GamePanel.newsPageStart -= 3000;
				GamePanel.drawNewsMessage(g);
			}
			assertNull(GamePanel.currSysNews);
		}
	}

	@Test
	public void roarStaysRoarDelayTicks() {
		add(2, "roar");
		GamePanel.cycleRoarMessage();
		assertTrue(GamePanel.net_roar_showing);
		int ticks = 0;
		while (GamePanel.net_roar_showing && ticks < 1000) {
			GamePanel.cycleRoarMessage();
			ticks++;
		}
		assertEquals(GamePanel.ROAR_DELAY + 1, ticks);
	}

	@Test
	public void hintsRepeatExpireAndRotate() {
		GamePanel.showHint(1);
		GamePanel.showHint(2);
		GamePanel.showHint(1);
		assertEquals(2, GamePanel.hints.size());
		World.tick = 0;
		GamePanel.currentHintIndex = 0;
		GamePanel.hintTimes = 0;
		for (int i = 0; i < GamePanel.HINT_FLASH_DELAY * 4; i++)
			GamePanel.drawHint(null);
		assertEquals(1, GamePanel.currentHintIndex);
		for (int i = 0; i <= GamePanel.HINT_DELAY; i++)
			GamePanel.processHint();
		assertEquals(0, GamePanel.hints.size());
	}

	@Test
	public void screenBubbleCountsDownAndGoes() {
		PaoData pd = new PaoData(PaoData.SCREEN, 5, 2, "hi", 10, 10, -1, true, 0, 0, 0xFFFFFF, 0, 0xFFFFFF, 2, 2);
		assertEquals(World.viewWidth - 20, pd.maxWidth); // -1: the view's width less x at both sides
		World.screenPaoTable.put(new Integer(5), pd);
		Graphics g = Ui.graphics();
		GamePanel.drawScreenPao(g);
		assertEquals(1, World.screenPaoTable.size());
		GamePanel.drawScreenPao(g);
		assertEquals(0, World.screenPaoTable.size());
	}
}
