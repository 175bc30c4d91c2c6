package com.tordetix.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * ctn file (big-endian): byte image count, each UTF image file name; byte animation count, each
 * short box x, y, w, h (relative to the draw point), byte frame count, each byte part count, each
 * byte image, short frame, short dx, short dy, byte trans. Ready once every named image is set.
 */
public class PipAnimateSet {
	private String[] names;
	private ImageSet[] images;
	private int[][] boxes;
	private int[][][] anims; // [animation][frame]: image, frame, dx, dy, trans per part

	public PipAnimateSet(ImageSet[] images, byte[] data, boolean scale, short scaleSize) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int s = scale ? scaleSize : 100;
		names = new String[in.readByte()];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readUTF();
		this.images = images != null ? images : new ImageSet[names.length];
		boxes = new int[in.readByte()][4];
		anims = new int[boxes.length][][];
		for (int a = 0; a < boxes.length; a++) {
			for (int k = 0; k < 4; k++)
				boxes[a][k] = in.readShort() * s / 100;
			anims[a] = new int[in.readByte()][];
			for (int f = 0; f < anims[a].length; f++) {
				int[] p = anims[a][f] = new int[in.readByte() * 5];
				for (int j = 0; j < p.length; j += 5) {
					p[j] = in.readByte();
					p[j + 1] = in.readShort();
					p[j + 2] = in.readShort() * s / 100;
					p[j + 3] = in.readShort() * s / 100;
					p[j + 4] = in.readByte();
				}
			}
		}
	}

	public boolean ready() {
		return getMissingImage().length == 0;
	}

	public String[] getAllImageName() {
		return names;
	}

	public String[] getMissingImage() {
		Vector v = new Vector();
		for (int i = 0; i < names.length; i++)
			if (images[i] == null && !v.contains(names[i]))
				v.addElement(names[i]);
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	public void setImage(String name, ImageSet image) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				images[i] = image;
	}

	public int getAnimateCount() {
		return anims.length;
	}

	public int getAnimateLength(int a) {
		return anims[a].length;
	}

	/** x, y (from the draw point), w, h */
	public int[] getAnimateBox(int a) {
		return boxes[a];
	}

	public void drawAnimateFrame(Graphics g, int a, int f, int x, int y) {
		int[] p = anims[a][f];
		for (int j = 0; j < p.length; j += 5)
			images[p[j]].drawFrame(g, p[j + 1], x + p[j + 2], y + p[j + 3], p[j + 4], Graphics.TOP | Graphics.LEFT);
	}
}
