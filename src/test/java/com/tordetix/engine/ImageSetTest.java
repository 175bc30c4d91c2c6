package com.tordetix.engine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.tordetix.MidpTestRunner;
import com.tordetix.ui.Ui;
import com.tordetix.util.StaticUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class ImageSetTest {
	static final int R = 0xFFFF0000, B = 0xFF0000FF, G = 0xFF00FF00, TL = Graphics.TOP | Graphics.LEFT;
	byte[] png;
	Image screen;
	Graphics g;

	@Before
	public void setUp() throws Exception {
		Ui.setUp();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		Bitmap.createBitmap(new int[] { R, B, G, G, R, B, G, G }, 4, 2, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, o);
		png = o.toByteArray();
	}

	void clear() {
		g = (screen = Image.createImage(10, 10)).getGraphics();
	}

	int px(int x, int y) {
		int[] p = new int[1];
		screen.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	static byte[] data(Object... f) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (Object v : f)
			if (v instanceof Byte)
				o.writeByte((Byte) v);
			else if (v instanceof Short)
				o.writeShort((Short) v);
			else if (v instanceof Integer)
				o.writeInt((Integer) v);
			else
				o.write((byte[]) v);
		return b.toByteArray();
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	/** Job 17: from PNG, PS (types 1-3) and pip (merged, blocks) data; sizes, anchors, transforms, zoom, minimap colours, children. */
	@Test
	public void buildsFromPngPsAndPipAndDraws() throws Exception {
		ImageSet s = ImageSet.createImageSet(png, false, (short) 100);
		assertEquals(1, s.getFrameCount());
		assertEquals(4, s.getWidth(0));
		assertEquals(2, s.getHeight(0));
		assertEquals(0, s.getMiniMapColor(0)); // a plain image has no colours
		assertEquals(8, ImageSet.createImageSet(png, true, (short) 200).getWidth(0));
		clear();
		s.setZoomRect(0, 0, 8, 4);
		s.drawFrame(g, 0, 0, 0);
		assertEquals(R, px(1, 3));
		assertEquals(B, px(2, 0));
		assertEquals(G, px(7, 3));
		s.drawFrame(g, 0, 9, 9, Graphics.BOTTOM | Graphics.RIGHT);
		assertEquals(R, px(5, 7));
		assertEquals(G, px(8, 8));

		// PS type 1: a grid of 2x2 cells; desc gives the minimap colour and mirrors frame 0
		byte[][] ps = StaticUtils.splitPSData(data(png.length, png, b(1, 2, 2, 2, 0, 4 << 3 | 2, 1, 6 << 3)));
		s = ImageSet.createImageSet(ps[0], ps[1], false, (short) 100);
		assertEquals(2, s.getFrameCount());
		assertEquals(0xFF0000, s.getMiniMapColor(0));
		assertEquals(0x00FF00, s.getMiniMapColor(1));
		clear();
		s.drawFrame(g, 0, 2, 2, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(B, px(1, 1));
		assertEquals(R, px(2, 2));
		clear();
		s.setZoomRect(0, 0, 4, 4); // zoomed, the frame is still mirrored
		s.drawFrame(g, 0, 0, 0);
		assertEquals(B, px(0, 3));
		assertEquals(R, px(3, 0));
		// type 2: rectangles with collision boxes; type 3: frames with their fathers
		s = ImageSet.createImageSet(ps[0], b(2, 1, 2, 0, 2, 2, 0, 1, 0, 0, 2, 2), false, (short) 100);
		assertArrayEquals(new int[] { 0, 0, 2, 2 }, s.collision[0]);
		clear();
		s.drawFrame(g, 0, 0, 0);
		assertEquals(G, px(1, 1));
		assertEquals(-1, px(2, 1));
		s = ImageSet.createImageSet(ps[0], b(3, 3, 2, 2, 0, 0, 0xFF, 1, 0, 0, 1, 5 << 3, 0), false, (short) 100);
		assertTrue(s.hasChildren());
		assertArrayEquals(new byte[] { 1, 2 }, s.childs[0]);
		assertNull(s.childs[1]);
		assertEquals(0xFFFF00, s.getMiniMapColor(2));
		byte[] many = new byte[4 + 130 * 3]; // 130 frames: the last one's father is frame 128
		System.arraycopy(b(3, 130, 2, 2), 0, many, 0, 4);
		for (int i = 0; i < 130; i++)
			many[4 + i * 3 + 2] = (byte) (i == 129 ? 128 : 0xFF);
		assertArrayEquals(new byte[] { (byte) 129 }, ImageSet.createImageSet(ps[0], many, false, (short) 100).childs[128]);

		// pip, merged: frames are rectangles of the image, scaled with it
		byte[] pip = data(b(0, 1), png.length, png, (short) 2, b(0), (short) 0, (short) 0, (short) 2, (short) 2, b(0), (short) 2,
				(short) 0, (short) 2, (short) 2);
		s = ImageSet.createImageSet(pip, false, (short) 100);
		assertEquals(2, s.getFrameCount());
		clear();
		s.drawFrame(g, 0, 0, 0, 5, TL);
		assertEquals(R, px(1, 0));
		assertEquals(B, px(0, 1));
		s = ImageSet.createImageSet(pip, true, (short) 200);
		assertEquals(4, s.getWidth(1));
		s.drawFrame(g, 1, 5, 5);
		assertEquals(G, px(8, 8));
		assertEquals(-1, px(9, 9));

		// pip, blocks: frame G G R B from two blocks, drawn mirrored
		s = ImageSet.createImageSet(data(b(1), png.length, png, (short) 2, (short) 0, (short) 0, (short) 2, (short) 2, (short) 2,
				(short) 0, (short) 2, (short) 2, (short) 1, (short) 4, (short) 2, b(2), (short) 1, (short) 0, (short) 0, (short) 0,
				(short) 2, (short) 0), false, (short) 100);
		assertEquals(2, s.getBlockCount());
		assertEquals(4, s.getWidth(0));
		assertEquals(2, s.getHeight(0));
		clear();
		s.drawFrame(g, 0, 4, 0, 2, Graphics.TOP | Graphics.RIGHT);
		assertEquals(B, px(0, 0));
		assertEquals(R, px(1, 1));
		assertEquals(G, px(3, 1));
	}
}
