package com.tordetix.engine;

import com.tordetix.util.StaticUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * pip file (big-endian): byte kind.
 * Kind 0, merged: byte image count, each int length and PNG bytes; short frame count, each byte
 * image, short x, y, w, h (a rectangle in that image).
 * Kind 1, blocks: int length and PNG bytes (the block sheet); short block count, each short x, y,
 * w, h in the sheet; short frame count, each short w, h, byte part count, each short block, short
 * dx, dy (where the block lies in the frame).
 */
public class PipImage {
	private Image[] images;
	private int[] frameInfo; // merged: per frame (image << 14 | x) << 16 | y, then w << 16 | h
	private int[][] blocks; // x, y, w, h
	private int[][] frames; // w, h, then block, dx, dy per part
	private Image[] cut; // block * 8 + trans

	public PipImage(InputStream in, boolean scale, short scaleSize) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		int s = scale ? scaleSize : 100;
		if (dis.readByte() == 0) {
			images = new Image[dis.readByte()];
			for (int i = 0; i < images.length; i++)
				images[i] = readImage(dis, scale, scaleSize);
			frameInfo = new int[dis.readShort() * 2];
			for (int i = 0; i < frameInfo.length; i += 2) {
				frameInfo[i] = ((dis.readByte() << 14 | dis.readShort()) << 16) | dis.readShort();
				frameInfo[i + 1] = dis.readShort() << 16 | dis.readShort();
			}
		} else {
			images = new Image[] { readImage(dis, scale, scaleSize) };
			blocks = new int[dis.readShort()][4];
			for (int i = 0; i < blocks.length; i++)
				for (int k = 0; k < 4; k++)
					blocks[i][k] = dis.readShort() * s / 100;
			cut = new Image[blocks.length * 8];
			frames = new int[dis.readShort()][];
			for (int i = 0; i < frames.length; i++) {
				int w = dis.readShort() * s / 100, h = dis.readShort() * s / 100;
				int[] f = frames[i] = new int[2 + dis.readByte() * 3];
				f[0] = w;
				f[1] = h;
				for (int j = 2; j < f.length; j += 3) {
					f[j] = dis.readShort();
					f[j + 1] = dis.readShort() * s / 100;
					f[j + 2] = dis.readShort() * s / 100;
				}
			}
		}
	}

	private static Image readImage(DataInputStream dis, boolean scale, short scaleSize) throws IOException {
		byte[] b = new byte[dis.readInt()];
		dis.readFully(b);
		Image img = Image.createImage(b, 0, b.length);
		return scale ? StaticUtils.zoomImage(img, scaleSize) : img;
	}

	public boolean isMergeImage() {
		return frameInfo != null;
	}

	public Image[] getMergeImage() {
		return images;
	}

	public int[] getMergeFrameInfo() {
		return frameInfo;
	}

	public int getFrameCount() {
		return frames.length;
	}

	public int getBlockCount() {
		return blocks.length;
	}

	public int getWidth(int i) {
		return frames[i][0];
	}

	public int getHeight(int i) {
		return frames[i][1];
	}

	public int getMemoryUse() {
		return 2 * images[0].getWidth() * images[0].getHeight();
	}

	/** Draws frame i with a MIDP transform; the anchor applies to the transformed frame. */
	public void draw(Graphics g, int i, int x, int y, int trans, int anchor) {
		int[] f = frames[i];
		int w = f[0], h = f[1];
		int dw = trans < 4 ? w : h, dh = trans < 4 ? h : w;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= dw / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= dw;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= dh / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= dh;
		for (int j = 2; j < f.length; j += 3) {
			int[] b = blocks[f[j]];
			int bx = f[j + 1], by = f[j + 2], rx = w - bx - b[2], ry = h - by - b[3];
			// where the block's rectangle lies in the transformed frame
			int[] p = { bx, by, bx, ry, rx, by, rx, ry, by, bx, ry, bx, by, rx, ry, rx };
			Image img = cut[f[j] * 8 + trans];
			if (img == null)
				img = cut[f[j] * 8 + trans] = Image.createImage(images[0], b[0], b[1], b[2], b[3], trans);
			g.drawImage(img, x + p[trans * 2], y + p[trans * 2 + 1], Graphics.TOP | Graphics.LEFT);
		}
	}
}
