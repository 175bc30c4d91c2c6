/*
 * Checks the ImageUtil drawing helpers by drawing into a 240x320 off-screen image and reading
 * single pixels back with px, and checks touch areas by sending taps. setUp resets the World
 * statics and releases the game images before loading the common and game images again, so every
 * test starts from the same image set.
 */
package com.tordetix.fit;

import static com.tordetix.fit.ImageUtil.*;
import static org.junit.Assert.*;

import com.tordetix.MidpTestRunner;
import com.tordetix.ui.Ui;
import com.tordetix.util.StaticUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class ImageUtilTest {
	/**
	 * Every draw goes into this image through g, so px reads back exactly what g painted.
	 */
	Image screen = Image.createImage(240, 320);
	Graphics g = screen.getGraphics();

	@Before
	public void setUp() throws Exception {
		Ui.setUp();
		World.worldScale = false;
		World.nowBattle = -1;
		World.tick = 0;
		releaseGameImages();
		loadCommonImages();
		loadGameImages();
	}

	/**
	 * Reads one ARGB pixel: getRGB with a scan length of 1 into a one-element array.
	 */
	int px(int x, int y) {
		int[] p = new int[1];
		screen.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	/**
	 * A press followed by a release at the same point makes one whole tap.
	 */
	void tap(int x, int y) {
		StaticUtils.pointerPressed(x, y);
		StaticUtils.pointerReleased(x, y);
	}

	/** Job 18: the images load; boxes, number and emotion strings, arrows and buttons with their touch areas, selection. */
	@Test
	public void loadsImagesAndDrawsWithTouchAreas() {
		for (Object o : new Object[] { progressAnimate, selectAnimate, menuAnimate, headAnimate, clickAnimate, battleAnimate,
				phizTitleAnimate, teamImg, getPlayerHead(1) })
			assertNotNull(o);
		// A black background lets the alpha check work: red 0xFF at alpha 0x80 over black gives
		// about 0x80 in red (within 2), and green and blue stay 0.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawAlphaBox(g, 0x80FF0000, 0, 0, 10, 10);
		assertEquals(0x80, (px(5, 5) >> 16) & 0xFF, 2);
		assertEquals(0, px(5, 5) & 0xFFFF);
		// Near the top-left corner the box paints 0xFF8FA8C8 rather than the given colour, while
		// the middle at (40,15) takes the given 0xFF0000FF.
		drawBox(g, 20, 0, 40, 30, 0xFF0000FF);
		assertEquals(0xFF8FA8C8, px(21, 1));
		assertEquals(0xFF0000FF, px(40, 15));

		// The return value is the width: "1/%x-" has five characters and gives 40, and "12" gives
		// 16, so each character is 8 wide. A null Graphics still returns the width.
		assertEquals(40, drawNumberString("1/%x-", g, 0, 40, numberImg));
		assertEquals(16, drawNumberString("12", null, 0, 0, numberImg));
		assertEquals(24, drawNumberString("+5m123", g, 0, 60, 0));
		assertEquals(0xFFFF4040, px(20, 65));
		assertEquals(14, drawEmoString("#3", g, 0, 80, emotionImg));

		// Button setting begins before the arrow and the buttons are drawn, and keyFlag is cleared
		// so that only the taps set bits. The expected mask, bits 2, 9 and 10, is 0x604.
		StaticUtils.beginButtonSetting();
		drawArrow(g, 100, 100, ARROW_LEFT);
		drawButtons(g, BTNTYPE_SOFT_LEFTANDRIGHT);
		assertEquals(0xFF3C8D3C, px(5, 310));
		World.keyFlag = 0;
		tap(84, 96);
		tap(2, 300);
		tap(238, 318);
		tap(120, 200);
		assertEquals(1L << 2 | 1L << 9 | 1L << 10, World.keyFlag);

		// With the frame at 0, the first draw paints 0xFFFFA0FF at (160,160), and after two draws
		// the frame is 0 again.
		selectAnimateFrame = 0;
		drawSelect(g, 1, 150, 150);
		assertEquals(0xFFFFA0FF, px(160, 160));
		drawSelect(g, 1, 150, 150);
		assertEquals(0, selectAnimateFrame);
	}
}
