/*
 * Loads, caches and releases the shared UI image and animation sets as static fields, and draws
 * common widgets with them: framed and translucent boxes, digit strings, a looping selection
 * animation, bobbing arrows and soft-key buttons. loadCommonImages must run before any drawing
 * helper, because drawBox, drawArrow, drawButtons, drawSelect and the type-based drawNumberString
 * read the sets it fills. loadGameImages adds the in-game sets, and releaseGameImages nulls both
 * groups. Several sets are also published through GlobalVar by name for lookup elsewhere. Arrows
 * and buttons also register touch rectangles through StaticUtils.addButton so that a touch reports
 * a key code.
 */
package com.tordetix.fit;

import com.tordetix.engine.ImageSet;
import com.tordetix.engine.PipAnimateSet;
import com.tordetix.ui.GlobalVar;
import com.tordetix.ui.VMUIManager;
import com.tordetix.util.StaticUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {
	/**
	 * Frame indices into arrowImg. In drawArrow the same value also picks the arrow's placement
	 * and the key code it reports.
	 */
	public static final byte ARROW_UP_KEY = 0;
	public static final byte ARROW_DOWN_KEY = 1;
	
	public static final byte ARROW_UP = 2;
	public static final byte ARROW_DOWN = 3;
	public static final byte ARROW_LEFT = 4;
	public static final byte ARROW_RIGHT = 5;

	/**
	 * Bit flags combined in the type argument of drawButtons; SOFT_LEFTANDRIGHT is SOFT_LEFT |
	 * SOFT_RIGHT.
	 */
	public static final byte BTNTYPE_NONE = 0;
	public static final byte BTNTYPE_SOFT_LEFT = 1;
	public static final byte BTNTYPE_SOFT_RIGHT = 2;
	public static final byte BTNTYPE_SOFT_LEFTANDRIGHT = 3;
	public static final byte BTNTYPE_FIRE = 4;

	public static final byte BTNTYPE_WAIT = 8;

	/**
	 * Two box styles of three colours each, read as EDGE_COLOR[type * 3 + ring] by drawBox, so a
	 * box type must be 0 or 1.
	 */
	public static int[] EDGE_COLOR = { 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000 };

	public static ImageSet numberImg;
	public static ImageSet numberImgB;
	public static ImageSet hintImg;
	public static ImageSet emotionImg;
	public static ImageSet buttonImg;
	public static ImageSet edgeImg;
	public static ImageSet arrowImg;
	public static PipAnimateSet progressAnimate;
	public static PipAnimateSet clickAnimate;
	public static PipAnimateSet battleAnimate;
	public static ImageSet hmpImg;
	public static PipAnimateSet menuAnimate;

	public static ImageSet defaultNpc;
	public static ImageSet defaultMonster;
	public static ImageSet defaultMonsterGroup;
	public static ImageSet defaultItemNpc;

	public static ImageSet doorImg;
	public static ImageSet lightNumberImg;

	public static PipAnimateSet selectAnimate;

	/**
	 * loadGameImages replaces this map with a new one, and releaseGameImages clears it and sets it
	 * to null.
	 */
	public static Hashtable paoImages = new Hashtable();

	public static ImageSet buffImg;
	public static ImageSet resourceImg;
	public static ImageSet taskHintImg;
	public static PipAnimateSet phizTitleAnimate;
	public static PipAnimateSet headAnimate;
	public static ImageSet teamImg;
	public static ImageSet playerHeadImg;
	public static ImageSet topBarImg;
	public static ImageSet touchIconImg;

	/**
	 * Any exception is swallowed, so a failed load leaves that field and every later field in this
	 * sequence null or holding its old value.
	 */
	public static void loadCommonImages() {
		try {
			progressAnimate = World.resourceCache.getAnimateSet("progress.ctn", World.worldScale, (short) 150);
			GlobalVar.setGlobalValue("progressAnimate", progressAnimate);
			edgeImg = ImageSet.createImageSet("ui_line.pip", false);

			arrowImg = ImageSet.createImageSet("arrow.pip", World.worldScale, (short) 150);
			buttonImg = ImageSet.createImageSet("okCancel.pip", false);
			GlobalVar.setGlobalValue("buttonImg", buttonImg);

			numberImg = ImageSet.createImageSet("num.pip", false);
			emotionImg = ImageSet.createImageSet("emotion.pip", World.worldScale);

			GlobalVar.setGlobalValue("numberImg", numberImg);
			GlobalVar.setGlobalValue("emotionImg", emotionImg);
			numberImgB = ImageSet.createImageSet("batnum.pip", World.worldScale);
			hintImg = ImageSet.createImageSet("message.pip", World.worldScale);


			selectAnimate = World.resourceCache.getAnimateSet("select.ctn", World.worldScale);


		} catch (Exception e) {

		}
	}

	/**
	 * Runs its body only while defaultNpc is null, so it loads once until releaseGameImages clears
	 * defaultNpc. A failure before defaultNpc is assigned lets the next call retry.
	 */
	public static void loadGameImages() {
		try {
			if (ImageUtil.defaultNpc == null) {
				ImageUtil.paoImages = new Hashtable();
				menuAnimate = World.resourceCache.getAnimateSet("menu.ctn", World.worldScale, (short) 150);
				GlobalVar.setGlobalValue("menuAnimate", menuAnimate);

				defaultNpc = ImageSet.createImageSet("defaultNpc.pip", World.worldScale);
				defaultMonster = ImageSet.createImageSet("defaultArmy.pip", World.worldScale);
				defaultMonsterGroup = ImageSet.createImageSet("defaultMonster.pip", World.worldScale);
				defaultItemNpc = ImageSet.createImageSet("defaultItemNpc.pip", World.worldScale);

				doorImg = ImageSet.createImageSet("doorNew.pip", World.worldScale);

				lightNumberImg = ImageSet.createImageSet("chars.pip", World.worldScale);
				hmpImg = ImageSet.createImageSet("hmp.pip", World.worldScale);
				GlobalVar.setGlobalValue("hmpImg", hmpImg);
				headAnimate = World.resourceCache.getAnimateSet("headImg.ctn", World.worldScale);
				buffImg = ImageSet.createImageSet("buf.pip", World.worldScale);
				GlobalVar.setGlobalValue("buffImg", buffImg);
				resourceImg = ImageSet.createImageSet("res.pip", World.worldScale);


				taskHintImg = ImageSet.createImageSet("!.pip", World.worldScale);

				touchIconImg = ImageSet.createImageSet("touchicon.pip", World.worldScale);
				GlobalVar.setGlobalValue("touchIconImg", touchIconImg);

				clickAnimate = World.resourceCache.getAnimateSet("ui_click.ctn", World.worldScale);
				GlobalVar.setGlobalValue("clickAnimate", clickAnimate);
				battleAnimate = World.resourceCache.getAnimateSet("inbattle.ctn", World.worldScale);
				phizTitleAnimate = World.resourceCache.getAnimateSet("phiztitle.ctn", World.worldScale);


				teamImg = ImageSet.createImageSet("team.pip", World.worldScale);

			}

		} catch (Exception e) {

		}
	}

	/**
	 * The first successful call fixes the image: an even face loads the male set and an odd face
	 * the female set, and later calls return the cached set whatever face they pass. A negative
	 * odd face gives -1 from face % 2, so neither branch loads.
	 */
	public static ImageSet getPlayerHead(int face) {
		if (ImageUtil.playerHeadImg == null) {
			try {
				if (face % 2 == 0)
					playerHeadImg = ImageSet.createImageSet("dh_male.png", World.worldScale, (short) 150);
				else if (face % 2 == 1)
					playerHeadImg = ImageSet.createImageSet("dh_female.png", World.worldScale, (short) 150);

				GlobalVar.setGlobalValue("playerHeadImg", playerHeadImg);
			} catch (Exception e) {

			}

		}

		return playerHeadImg;
	}

	/**
	 * Clears the sets from both loaders, so loadCommonImages must run again before any drawing
	 * helper. The GlobalVar entries for progressAnimate, buttonImg, numberImg, emotionImg and
	 * clickAnimate stay registered, and clickAnimate itself is not nulled.
	 */
	public static void releaseGameImages() {
		if (paoImages != null) {
			paoImages.clear();
			paoImages = null;
		}
		
		progressAnimate = null;
		edgeImg = null;
		arrowImg = null;
		buttonImg = null;
		numberImg = null;
		numberImgB = null;
		hintImg = null;
		selectAnimate= null;
		emotionImg = null;
		menuAnimate = null;
		GlobalVar.deleteGlobalVar("menuAnimate");
		defaultNpc = null;
		defaultMonster = null;
		defaultMonsterGroup = null;
		defaultItemNpc = null;
		doorImg = null;
		lightNumberImg = null;
		hmpImg = null;
		GlobalVar.deleteGlobalVar("hmpImg");
		buffImg = null;
		GlobalVar.deleteGlobalVar("buffImg");
		resourceImg = null;
		taskHintImg = null;
		headAnimate = null;
		battleAnimate = null;
		phizTitleAnimate = null;
		ImageUtil.playerHeadImg = null;
		ImageUtil.teamImg = null;
		GlobalVar.deleteGlobalVar("playerHeadImg");
		touchIconImg=null;
		GlobalVar.deleteGlobalVar("touchIconImg");
	}

	/**
	 * alphaImage is the strip drawn last, and alphaImageMap caches one strip per ARGB colour,
	 * keyed by the full colour value.
	 */
	private static Image alphaImage = null;
	private static Hashtable alphaImageMap = new Hashtable();

	/**
	 * A fully transparent colour draws nothing and a fully opaque one fills directly. Any other
	 * alpha, for example 0x80000000, repeats a cached one-pixel-high strip of width w once per
	 * row.
	 */
	public static void drawAlphaBox(Graphics g, int fillColor, int x, int y, int w, int h) {
		int alpha = fillColor & 0xFF000000;
		if (alpha == 0x00000000)
			return;
		else if (alpha == 0xFF000000) {
			g.setColor(fillColor & 0xFFFFFF);
			g.fillRect(x, y, w, h);
		} else {
			alphaImage = (Image) alphaImageMap.get(new Integer(fillColor));
			// A strip is cached per colour only, so a call with a different width rebuilds it and
			// overwrites that colour's cache entry.
			if (ImageUtil.alphaImage == null || ImageUtil.alphaImage.getWidth() != w) {
				int[] tmp = new int[w];
				for (int i = 0; i < w; i++) {
					tmp[i] = fillColor;
				}
				alphaImage = Image.createRGBImage(tmp, w, 1, true);
				alphaImageMap.put(new Integer(fillColor), alphaImage);
			}
			g.clipRect(x, y, w, h);
			for (int i = 0; i < h; i++) {
				g.drawImage(ImageUtil.alphaImage, x, y + i, Graphics.TOP | Graphics.LEFT);
			}
			// The clip is reset to the full view rather than to the caller's clip.
			g.setClip(0, 0, World.viewWidth, World.viewHeight);
		}
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h, int fillColor) {
		drawBox(g, x, y, w, h, fillColor, (byte) 0);
	}

	/**
	 * Fills the interior inset by 2 pixels and draws three one-pixel edge lines per side in the
	 * style's colours. It then draws the four corner frames type*4 to type*4+3 from edgeImg over
	 * the line ends. The caller's clip is saved first and restored at the end, because
	 * drawAlphaBox resets it to the full view.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int fillColor, byte type) {
		int vx = g.getClipX();
		int vy = g.getClipY();
		int vw = g.getClipWidth();
		int vh = g.getClipHeight();
		g.setClip(x, y, w, h);
		int alpha = (fillColor >> 24) & 0xFF;
		if (alpha == 0xFF) {
			g.setColor(fillColor & 0xFFFFFF);
			g.fillRect(x + 2, y + 2, w - 4, h - 4);
		} else if (alpha > 0) {
			drawAlphaBox(g, fillColor, x + 2, y + 2, w - 4, h - 4);
		}
		// The edge lines start and stop 3 pixels inside the corner frame size, so the corners
		// overlap them.
		int imgW = ImageUtil.edgeImg.getWidth(0) - 3;
		int imgH = ImageUtil.edgeImg.getHeight(0) - 3;

		for (int i = 0; i < 3; ++i) {
			g.setColor(EDGE_COLOR[type * 3 + i]);
			g.drawLine(x + imgW, y + i, x + w - imgW, y + i);
			g.drawLine(x + i, y + imgH, x + i, y + h - imgH);
			g.drawLine(x + imgW, y + h - i - 1, x + w - imgW, y + h - i - 1);
			g.drawLine(x + w - i - 1, y + imgH, x + w - i - 1, y + h - imgH);
		}

		imgW += 3;
		imgH += 3;
		type *= 4;

		ImageUtil.edgeImg.drawFrame(g, type + 0, x, y);
		ImageUtil.edgeImg.drawFrame(g, type + 1, x + w - imgW, y);
		ImageUtil.edgeImg.drawFrame(g, type + 2, x, y + h - imgH);
		ImageUtil.edgeImg.drawFrame(g, type + 3, x + w - imgW, y + h - imgH);
		g.setClip(vx, vy, vw, vh);
	}

	/**
	 * Maps each character to a frame of img and returns the total advance; a null g only measures.
	 * For example, "12/5" uses frames 1, 2, 10 and 5. Any unmapped character draws nothing but
	 * still advances by the width of frame 0.
	 */
	public static int drawNumberString(String str, Graphics g, int x, int y, ImageSet img) {
		int offsetx = 0;
		for (int i = 0; i < str.length(); i++) {
			char sn = str.charAt(i);
			int frameIndex = 0;
			if (sn >= '0' && sn <= '9')
				frameIndex = sn - '0';
			else if (sn == '/')
				frameIndex = 10;
			else if (sn == '<')
				frameIndex = 11;
			else if (sn == '>')
				frameIndex = 12;
			else if (sn == '(')
				frameIndex = 13;
			else if (sn == ')')
				frameIndex = 14;
			else if (sn == '-')
				frameIndex = 15;
			else if (sn == 'J')
				frameIndex = 16;
			else if (sn == '+')
				frameIndex = 17;
			else if (sn == '%')
				frameIndex = 20;
			else {
				offsetx += img.getWidth(frameIndex);
				continue;
			}

			if (g != null)
				img.drawFrame(g, frameIndex, x + offsetx, y, Graphics.TOP | Graphics.LEFT);
			offsetx += img.getWidth(frameIndex);
		}
		return offsetx;
	}
	
	/**
	 * Skips the first character and parses the rest as a 1-based frame number, so "x3" draws frame
	 * 2. A non-numeric remainder throws NumberFormatException from parseInt.
	 */
	public static int drawEmoString(String str, Graphics g, int x, int y, ImageSet img) {
		int offsetx = 0;
		int frameIndex=Integer.parseInt(str.substring(1))-1;
		if (g != null)
			img.drawFrame(g, frameIndex, x + offsetx, y, Graphics.TOP | Graphics.LEFT);
		offsetx += img.getWidth(frameIndex);
		return offsetx;
	}

	/**
	 * Each style occupies 12 frames of numberImgB (digits, then '+' and '-'), so in type 1 a '7'
	 * becomes frame 19.
	 */
	public static int drawNumberString(String str, Graphics g, int x, int y, int type) {
		int offsetx = 0;
		int offType = type * 12;
		for (int i = 0; i < str.length(); i++) {
			char sn = str.charAt(i);
			int frameIndex = 0;
			if (sn >= '0' && sn <= '9')
				frameIndex = sn - '0' + offType;
			else if (sn == '+')
				frameIndex = 10 + offType;
			else if (sn == '-')
				frameIndex = 11 + offType;
			else if (sn == 'm') {
				// 'm' draws the final frame, and the extra 3 plus the loop increment skip it and
				// the next three characters.
				frameIndex = numberImgB.getFrameCount() - 1;
				i += 3;
			} else {
				offsetx += numberImgB.getWidth(frameIndex);
				continue;
			}

			if (g != null)
				numberImgB.drawFrame(g, frameIndex, x + offsetx, y, Graphics.TOP | Graphics.LEFT);
			offsetx += numberImgB.getWidth(frameIndex);
		}
		return offsetx;
	}

	public static int getButtonWidth(int frame) {
		return ImageUtil.buttonImg.getWidth(frame);
	}

	public static int getButtonHeight(int frame) {
		return ImageUtil.buttonImg.getHeight(frame);
	}

	/**
	 * A single counter shared by every caller of drawSelect, so each call advances it by one
	 * whatever frame is drawn.
	 */
	static int selectAnimateFrame = 0;

	public static void drawSelect(Graphics g, int frame, int x, int y) {
		selectAnimate.drawAnimateFrame(g, frame, ImageUtil.selectAnimateFrame, x, y);

		ImageUtil.selectAnimateFrame++;
		// The wrap is checked against the length of the frame just drawn, so switching to a
		// shorter animation resets the counter on the next call.
		if (ImageUtil.selectAnimateFrame >= ImageUtil.selectAnimate.getAnimateLength(frame))
			ImageUtil.selectAnimateFrame = 0;
	}

	/**
	 * The bob term (tick / 5) % 2 * 3 alternates between 0 and 3 pixels every five ticks: tick 7
	 * gives 3 and tick 12 gives 0. Up arrows sit below y and down arrows above y, both 6 pixels
	 * plus the arrow width left of x. A frame outside 0 to 5 is drawn at (0, 0) and reports key
	 * -1.
	 */
	public static void drawArrow(Graphics g, int x, int y, byte frame) {
		int width = arrowImg.getWidth(frame);
		int height = arrowImg.getHeight(frame);

		int ax = 0;
		int ay = 0;
		// key code registered for a touch on the arrow
		byte pressKey = -1;
		switch (frame) {
		case ARROW_UP_KEY:
			pressKey = 12;
			ax = x - 6 - width;
			ay = (y + 3 + ((int) World.tick / 5) % 2 * 3);
			break;
		case ARROW_DOWN_KEY:
			pressKey = 18;
			ax = x - 6 - width;
			ay = (y - 3 - height - ((int) World.tick / 5) % 2 * 3);
			break;
		case ARROW_UP:
			pressKey = 0;
			ax = x - 6 - width;
			ay = (y + 3 + ((int) World.tick / 5) % 2 * 3);
			break;
		case ARROW_DOWN:
			pressKey = 1;
			ax = x - 6 - width;
			ay = (y - 3 - height - ((int) World.tick / 5) % 2 * 3);
			break;
		case ARROW_LEFT:
			pressKey = 2;
			ax = x - width - ((int) World.tick / 5) % 2 * 3;
			ay = y;
			break;
		case ARROW_RIGHT:
			pressKey = 3;
			ax = x + ((int) World.tick / 5) % 2 * 3;
			ay = y;
			break;
		}

		arrowImg.drawFrame(g, frame, ax, ay, Graphics.TOP | Graphics.LEFT);
		// The touch area pads the drawn arrow by 5 pixels on each side.
		StaticUtils.addButton(new int[] { pressKey, ax - 5, ay - 5, width + 10, height + 10 });
	}

	public static void drawButton(Graphics g, byte type, int x, int y, int anchor) {
		buttonImg.drawFrame(g, type, x, y, anchor);
	}

	
	/**
	 * Registers a touch rectangle that reports key. bufferIndex is not passed on.
	 */
	public static void addButtonSP(int key, int x, int y, int w, int h, int bufferIndex) {
		StaticUtils.addButton(new int[] { key, x, y, w, h });
	}
	
	/**
	 * ty is the bottom edge for the buttons, normally the last visible row.
	 */
	public static void drawButtons(Graphics g, int type) {
		int btnw = buttonImg.getWidth(0);
		int btnh = buttonImg.getHeight(0);
		int ty = World.viewHeight - 1;
		if (World.isFullScreen)
			ty = World.fullScreenHeight - 1;
		int offsetX = 0;
		int offsetY = 0;

		int bufferIndex = -1;

		// In battle with fewer than three UIs open, the buttons are lifted by 106 pixels when the
		// battle VM's "PetBattle" callback returns 1, and by 54 otherwise. Both values are doubled
		// under worldScale: with viewHeight 320 and scaling on, one line gives 319 - 108 = 211.
		if (World.nowBattle > 0 && VMUIManager.uiCount() < 3) {
			boolean twoLine = false;
			if (World.gameBattleVM != null)
				synchronized (World.gameBattleVM) {
					if (World.gameBattleVM.callback("PetBattle", new int[] {}) == 1)
						twoLine = true;
					else
						twoLine = false;
				}

			int tmpVal = World.worldScale ? 2 : 1;
			if (twoLine)
				ty -= tmpVal * 106;
			else
				ty -= tmpVal * 54;
		}


		// touch areas report key codes 9 (left soft), 10 (right soft) and 4 (fire)
		if ((type & ImageUtil.BTNTYPE_SOFT_LEFT) != 0) {
			buttonImg.drawFrame(g, 0, 1, ty, Graphics.LEFT | Graphics.BOTTOM);
			// The touch box runs from 4 pixels above the button image to 4 pixels below ty.
			ImageUtil.addButtonSP(9, 0, ty + offsetY - btnh - 4, btnw + 4, btnh + 8, bufferIndex);
		}

		if ((type & ImageUtil.BTNTYPE_SOFT_RIGHT) != 0) {
			buttonImg.drawFrame(g, 1, World.viewWidth - 1, ty, Graphics.RIGHT | Graphics.BOTTOM);
			ImageUtil
					.addButtonSP(10, World.viewWidth - btnw - 4 + offsetX, ty + offsetY - btnh - 4,
							btnw + 4, btnh + 8, bufferIndex);
		}

		if ((type & ImageUtil.BTNTYPE_FIRE) != 0) {
			// Fire uses the same bottom-left spot and touch box as the left soft key.
			buttonImg.drawFrame(g, 2, 0, ty, Graphics.LEFT | Graphics.BOTTOM);
			ImageUtil.addButtonSP(4, 0, ty + offsetY - btnh - 4, btnw + 4, btnh + 8, bufferIndex);
		}

	}

}
