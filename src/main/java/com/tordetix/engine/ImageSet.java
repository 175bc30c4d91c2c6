/*
 * Holds one set of sprite frames and draws any frame by index, using one of four layouts chosen by
 * type. Type 1 is a grid of equal tiles, or a single plain image when pos is null. Type 2 gives a
 * free rectangle per frame with optional collision boxes, type 3 is a grid whose frames also
 * record father/child links, and type 4 either delegates to a PipImage or reads packed rectangles
 * from merged images. The static createImageSet factories build instances from a binary
 * description stream or pip data, scaling by a percentage when compression is asked for. Size,
 * count and draw methods all branch on the same type field, and draws not handed to PipImage or a
 * plain image end in drawPNGFrame.
 */
package com.tordetix.engine;

import com.tordetix.fit.World;
import com.tordetix.util.StaticUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSet {

	/**
	 * Source image for types 1 to 3; for a grid, tiles are cut from it left to right, top to
	 * bottom.
	 */
	public Image frame;
	/**
	 * For types 1 and 3, one grid tile index per frame; for type 2, four ints per frame (source x,
	 * y, width, height), so frame i starts at i * 4.
	 */
	public int[] pos;
	/**
	 * Per-frame byte: the low 3 bits are the transform used when drawing, and bits 3 to 6 pick a
	 * COLOR_TABLE entry for the mini map.
	 */
	public byte[] desc;
	/**
	 * Type 3 only: for each frame, the indexes of frames naming it as father, or null when there
	 * are none.
	 */
	public byte[][] childs;
	/**
	 * Layout selector, 1 to 4 as read from the description stream or set by the factory.
	 */
	public byte type;
	/**
	 * Set only for unmerged type 4 data; while non-null, every type 4 query and draw is forwarded
	 * to it.
	 */
	public PipImage pipImg;
	/**
	 * Percentage applied to coordinates and sizes when scale is true, so 100 keeps sizes and 150
	 * enlarges by half.
	 */
	private short scaleSize;

	public boolean scale;

	/**
	 * Tile size for types 1 and 3, or the whole image size for a plain image; unset for type 2.
	 */
	public int width;
	public int height;

	/**
	 * Merged type 4 source images, selected by the 2-bit image id stored in each tile rectangle.
	 */
	Image[] img;
	/**
	 * One long per type 4 frame: x in bits 48 to 63 (its top two bits hold the image id), y in
	 * bits 32 to 47, width in 16 to 31, height in 0 to 15.
	 */
	long[] tileRects;
	/**
	 * Transformed frame images keyed by frame << 3 | trans, created lazily in drawPNGFrame.
	 */
	Hashtable transBuffer;
	/**
	 * Type 2 only: four collision values per frame, or null for frames whose record flag was not
	 * 1.
	 */
	public int[] collision[];
	public int[] miniMapColor;

	int tileNum;

	/**
	 * One-shot flag: the next draw that honours it uses dstRect, then clears both.
	 */
	public boolean zoom; 
	public int[] dstRect; 

	public int getHeight(int i) // 根据ID来获取高度
	{
		// For packed tiles the height is the low 16 bits; with scale, 40 at 150 gives 60.
		if (type == 4) {
			if (pipImg != null) {
				return pipImg.getHeight(i);
			} else {
				if (scale) {
					return ((int) (tileRects[i] & 0xffff)) * getScaleSize()
							/ 100;
				} else {
					return ((int) (tileRects[i] & 0xffff));
				}
			}
		}
		// Grid layouts share one tile height; type 2 reads the fourth value of frame i's
		// rectangle.
		return (type == 1 || type == 3) ? height : pos[i * 4 + 3];
	}

	public int getWidth(int i) // 根据ID来获取宽度
	{
		if (type == 4) {
			if (pipImg != null) {
				return pipImg.getWidth(i);
			} else {
				if (scale) {
					// Width sits in bits 16 to 31 of the packed rectangle, masked so the sign bit
					// of the long has no effect.
					return ((int) ((tileRects[i] >> 16) & 0xffff))
							* getScaleSize() / 100;
				} else {
					return ((int) ((tileRects[i] >> 16) & 0xffff));
				}
			}
		}
		return (type == 1 || type == 3) ? width : pos[i * 4 + 2];
	}

	/**
	 * Estimates bytes at 2 per pixel over all frames' source areas, or over the whole image for
	 * grid layouts.
	 */
	public int getMemoryUse() {
		if (type == 4) {
			if (pipImg != null) {
				return pipImg.getMemoryUse();
			} else {
				int ret = 0;
				int count = tileRects.length;
				for (int i = 0; i < count; i++) {
					int w = (int) ((tileRects[i] >> 16) & 0xffff);
					int h = (int) (tileRects[i] & 0xffff);
					if (scale) {
						// Evaluated left to right with integer division: w 10, h 20, scale 50
						// gives 400 * 50 / 100 = 200, then 200 * 50 / 100 = 100.
						ret += 2 * w * h * getScaleSize() / 100
								* getScaleSize() / 100;
					} else {
						ret += 2 * w * h;
					}
				}
				return ret;
			}
		}
		if (type == 1 || type == 3) {
			return 2 * width * height;
		} else {
			int ret = 0;
			int count = pos.length / 4;
			for (int i = 0; i < count; i++) {
				int w = pos[i * 4 + 2];
				int h = pos[i * 4 + 3];
				ret += 2 * w * h;
			}
			return ret;
		}
	}
	
	public int getMiniMapColor(int trans){
		// Indexes out of range, and sets without colours (type 2, pip, a plain image), give colour 0.
		if(miniMapColor != null && trans >= 0 && trans <= miniMapColor.length - 1 && type != 2){
			return miniMapColor[trans];
		}else{
			return 0;
		}
	}
	
	public void drawFrame(Graphics g, int i, int x, int y) {
		// Trans 0 draws the frame untransformed.
		drawFrame(g, i, x, y, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int i, int x, int y, int anchor) {
		// The full desc byte is passed as trans; for types 1 to 3 the main overload then replaces
		// it with desc[i] & 0x7.
		drawFrame(g, i, x, y, desc == null? 0 : desc[i], anchor);
	}

	public void drawFrame(Graphics g, int i, int x, int y, int trans, int anchor) {
		// Counts every draw request in World, including ones later forwarded to PipImage.
		World.drawTimes += 1;
		if (type == 4) {
			if (pipImg != null) {
				pipImg.draw(g, i, x, y, trans, anchor);
				return;
			} else {
				long rct = tileRects[i];
				// Casting to short keeps 16 bits; the top two hold the merged image id and the
				// remaining 14 the x offset, so x must stay below 16384.
				int x_src = (short) (rct >> 48);
				int imgID = (x_src >> 14) & 0x3;
				x_src &= 0x3fff;
				
				int y_src = (short) (rct >> 32);
				int width = (short) (rct >> 16);
				int height = (short) rct;
				
				if (scale) {
					x_src = x_src * getScaleSize() / 100;
					y_src = y_src * getScaleSize() / 100;
					width = width * getScaleSize() / 100;
					height = height * getScaleSize() / 100;
				}
				
				// Transforms 0 to 3 keep the frame's width and height, while 4 to 7 rotate by a
				// quarter turn, so the anchor offsets below use swapped sizes.
				if (trans < 4) {
					// Anchors are turned into a top-left point: width 30 with HCENTER moves x from
					// 100 to 85, and with RIGHT to 70.
					if ((anchor & Graphics.HCENTER) > 0) {
						x -= (width / 2);
					} else if ((anchor & Graphics.RIGHT) > 0) {
						x -= width;
					}
					if ((anchor & Graphics.VCENTER) > 0) {
						y -= (height / 2);
					} else if ((anchor & Graphics.BOTTOM) > 0) {
						y -= height;
					}
				} else {
					if ((anchor & Graphics.HCENTER) > 0) {
						x -= (height / 2);
					} else if ((anchor & Graphics.RIGHT) > 0) {
						x -= height;
					}
					if ((anchor & Graphics.VCENTER) > 0) {
						y -= (width / 2);
					} else if ((anchor & Graphics.BOTTOM) > 0) {
						y -= width;
					}
				}	
				drawPNGFrame(g, img[imgID], i, x_src, y_src, width, height, trans, x,
						y);
				return;
			}			
		}
		
		int width = 0, height = 0, x_src = 0, y_src = 0;
		if (type == 1 && pos == null) {
			// A plain image honours a pending zoom rectangle once, then clears it so later draws
			// are normal.
			if(zoom && dstRect != null && dstRect.length >= 4)	 
			{
				g.drawImage(frame, x, y, getWidth(0), getHeight(0), dstRect[0],
						dstRect[1], dstRect[2], dstRect[3]);
				zoom=false;
				dstRect=null;
			}
			else{g.drawImage(frame, x, y, anchor);} 
			return;
		}
	
		if (type == 1 || type == 3) {
			width = this.getWidth(i);
			height = this.getHeight(i);
			// Number of tile columns in the source image; a 64-wide image of 16-wide tiles has 4,
			// so tile index 6 starts at x 32, y 16.
			int count = frame.getWidth() / width;
			int a = pos[i];
			x_src = (a % count) * width;
			y_src = (a / count) * height;
		} else if (type == 2) {
			x_src = pos[i * 4];
			y_src = pos[i * 4 + 1];

			width = pos[i * 4 + 2];
			height = pos[i * 4 + 3];
		}
		try {
		// For the stream-built layouts the frame's own transform overrides the argument; if desc
		// is null the exception is printed and the passed trans is kept.
		trans = desc[i] & 0x7;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (trans < 4) {
			if ((anchor & Graphics.HCENTER) > 0) {
				x -= (width / 2);
			} else if ((anchor & Graphics.RIGHT) > 0) {
				x -= width;
			}
			if ((anchor & Graphics.VCENTER) > 0) {
				y -= (height / 2);
			} else if ((anchor & Graphics.BOTTOM) > 0) {
				y -= height;
			}
		} else {
			if ((anchor & Graphics.HCENTER) > 0) {
				x -= (height / 2);
			} else if ((anchor & Graphics.RIGHT) > 0) {
				x -= height;
			}
			if ((anchor & Graphics.VCENTER) > 0) {
				y -= (width / 2);
			} else if ((anchor & Graphics.BOTTOM) > 0) {
				y -= width;
			}
		}

		drawPNGFrame(g, frame, i, x_src, y_src, width, height, trans, x,
				y);
	}

	public int getFrameCount() {
		if (type == 4) {
			// Merged pip data has no PipImage, so its count is the number of packed rectangles.
			return (pipImg != null ? pipImg.getFrameCount() : tileNum);
		}
		// A plain image without pos counts as a single frame.
		return (type == 1 || type == 3) ? (pos != null ? pos.length : 1)
				: pos.length / 4;
	}

	public int getBlockCount() {
		return (pipImg != null ? pipImg.getBlockCount() : 0);
	}

	public static ImageSet createImageSet(String name) throws IOException  {
		// A NullPointerException from the shared cache is reported to callers as an IOException.
		try {
			return World.resourceCache.getImageSet(name, false, World.worldScaleSize);
		} catch (NullPointerException e) {
			throw new IOException();
		}
	}

	public static ImageSet createImageSet(String name, boolean isCompress)
			throws IOException {
		try {
			return World.resourceCache.getImageSet(name, isCompress, World.worldScaleSize);
		} catch (NullPointerException e) {
			throw new IOException();
		}
	}

	public static ImageSet createImageSet(String name, boolean isCompress,
			short scaleSize) throws IOException {
		try {
			return World.resourceCache.getImageSet(name, isCompress, scaleSize);
		} catch (NullPointerException e) {
			throw new IOException();
		}
	}

	public static ImageSet createImageSet(byte[] pipData, boolean isCompress,
			short scaleSize) throws IOException {
		// PNG signature: plain image, otherwise pip data
		if (pipData[0] == -119 && pipData[1] == 80 && pipData[2] == 78
				&& pipData[3] == 71) {
			// The first four bytes match the PNG signature, so the data is a plain image that
			// becomes a type 1 set with no pos.
			Image frame = Image.createImage(pipData, 0, pipData.length);
			if (isCompress) {
				frame = StaticUtils.zoomImage(frame, scaleSize);
			}
			return createImageSet(frame, null, isCompress, scaleSize);
		} else {
			ImageSet ret = new ImageSet();
			ret.type = 4;
			ret.scale = isCompress;
			if (isCompress) {
				ret.setScaleSize(scaleSize);
			}
			ret.pipImg = new PipImage(new ByteArrayInputStream(pipData),
					isCompress, scaleSize);
			// Merged pip data is unpacked into img and tileRects, and pipImg is dropped so draws
			// take the packed-rectangle path.
			if (ret.pipImg.isMergeImage()) {
				ret.initMergPip(ret.pipImg);
				ret.pipImg = null;
			}
			return ret;
		}
	}

	public static ImageSet createImageSet(byte[] pdata, byte[] sdata,
			boolean isCompress, short scaleSize) throws IOException {
		Image frame = Image.createImage(pdata, 0, pdata.length);
		if (isCompress) {
			frame = StaticUtils.zoomImage(frame, scaleSize);
		}
		return createImageSet(frame, new DataInputStream(
				new ByteArrayInputStream(sdata)), isCompress, scaleSize);
	}

	private static ImageSet createImageSet(Image frame, DataInputStream sin,
			boolean isCompress, short scaleSize) throws IOException {
		ImageSet ret = new ImageSet();
		ret.scale = isCompress;
		if (isCompress) {
			ret.setScaleSize(scaleSize);
		}
		if (sin == null) {
			ret.type = 1;
			ret.width = frame.getWidth();
			ret.height = frame.getHeight();
			ret.frame = frame;
		} else {
			// Stream layout: a type byte, then an unsigned frame count of 0 to 255, then
			// type-specific records.
			byte type = sin.readByte();

			int count = sin.readByte() & 0xff;
			byte desc[] = null;
			int[] miniMapColor = null;
			int pos[] = new int[count];

			ret.type = type;
			if (type == 1) {
				desc = new byte[count];
				miniMapColor = new int[count];
				int width = sin.readByte() & 0xff;
				int height = sin.readByte() & 0xff;
				if(ret.scale){
					// Sizes read from the stream are in unscaled pixels; 24 at scale 150 becomes
					// 36, matching the zoomed frame image.
					width = width * scaleSize / 100;
					height = height * scaleSize / 100;
				}
				
				for (int i = 0; i < count; i++) {
					pos[i] = sin.readByte() & 0xff;
					desc[i] = sin.readByte();
					// The shift and mask keep the index in 0 to 15 even for negative bytes; desc
					// 43 has transform 3 and colour index 5.
					miniMapColor[i] = COLOR_TABLE[(desc[i] >> 3) & 0xf];
				}
				ret.desc = desc;
				ret.frame = frame;
				ret.pos = pos;
				ret.width = width;
				ret.height = height;
			} else if (type == 2) {
				pos = new int[count * 4];
				desc = new byte[count];
				int[][] collision = new int[count][4];
				for (int i = 0; i < count; i++) {
					pos[i * 4 + 0] = sin.readByte() & 0xff;
					pos[i * 4 + 1] = sin.readByte() & 0xff;
					pos[i * 4 + 2] = sin.readByte() & 0xff;
					pos[i * 4 + 3] = sin.readByte() & 0xff;

					if(ret.scale){
						pos[i * 4 + 0] = pos[i * 4 + 0] * scaleSize / 100;
						pos[i * 4 + 1] = pos[i * 4 + 1] * scaleSize / 100;
						pos[i * 4 + 2] = pos[i * 4 + 2] * scaleSize / 100;
						pos[i * 4 + 3] = pos[i * 4 + 3] * scaleSize / 100;
					}
					
					desc[i] = sin.readByte();
					
					// Each type 2 record is 4 rectangle bytes, a desc byte and a flag; only flag 1
					// is followed by 4 collision bytes.
					if (sin.readByte() == 1) {
						for (int j = 0; j < 4; j++) {
							collision[i][j] = sin.readByte() & 0xff;
							if(ret.scale){
								collision[i][j] = collision[i][j] * scaleSize / 100;
							}
						}
					} else {
						collision[i] = null;
					}
				}
				ret.frame = frame;
				ret.pos = pos;
				ret.desc = desc;
				ret.collision = collision;
			} else if (type == 3) {
				desc = new byte[count];
				miniMapColor = new int[count];
				byte[] fathers = new byte[count];
				byte[][] childs = new byte[count][];
				int width = sin.readByte() & 0xff;
				int height = sin.readByte() & 0xff;
				if(ret.scale){
					width = width * scaleSize / 100;
					height = height * scaleSize / 100;
				}
				for (int i = 0; i < count; i++) {
					pos[i] = sin.readByte() & 0xff;
					// The short carries desc in its high byte and the father frame index in its
					// low byte.
					short val = sin.readShort();
					desc[i] = (byte) ((val >> 8) & 0xff);
					miniMapColor[i] = COLOR_TABLE[(desc[i] >> 3) & 0xf];
					fathers[i] = (byte) (val & 0xff);
				}
				// collect the children of each tile from its father index
				for (int i = 0; i < count; i++) {
					// Two passes over the same range, one to count children and one to fill an
					// exactly sized array; only frames at index i or later are scanned.
					int p = 0;
					for (int j = i; j < count; j++) {
						if ((fathers[j] & 0xff) == i) {
							p++;
						}
					}
					if (p > 0) {
						childs[i] = new byte[p];
						int posC = 0;
						for (int j = i; j < count; j++) {
							if ((fathers[j] & 0xff) == i) {
								childs[i][posC++] = (byte) (j & 0xff);
							}
						}
					} else {
						childs[i] = null;
					}
				}
				ret.frame = frame;
				ret.pos = pos;
				ret.width = width;
				ret.height = height;
				ret.childs = childs;
			}
			// Type 2 leaves miniMapColor null, so getMiniMapColor returns 0 for it.
			ret.desc = desc;
			ret.miniMapColor = miniMapColor;
		}
		return ret;
	}

	public boolean hasChildren() {
		if (type == 3) {
			// True only for type 3 when at least one frame lists a child.
			for (int i = 0; i < childs.length; i++) {
				if (childs[i] != null) {
					return true;
				}
			}
		}
		return false;
	}

	public void drawPNGFrame(Graphics g, Image img, int frame, int x_src,
			int y_src, int width, int height, int trans, int x_dest, int y_dest) {
	
		// Transformed frames are cut once and cached; frame 5 with transform 2 uses key 42, and
		// the key ignores img.
		if (trans != 0) {
			if (transBuffer == null)
				transBuffer = new Hashtable();
			Integer integer = new Integer(frame << 3 | trans);
			Image trans_frame = (Image) transBuffer.get(integer);
			if (trans_frame == null) {
				trans_frame = Image.createImage(img, x_src, y_src, width,
						height, trans);
				transBuffer.put(integer, trans_frame);
			}
			
			if(zoom && dstRect != null && dstRect.length >= 4)	 
			{
				g.drawImage(trans_frame, 0, 0, trans_frame.getWidth(), trans_frame.getHeight(), dstRect[0],
						dstRect[1], dstRect[2], dstRect[3]);
				zoom=false;
				dstRect=null;
			}else
				{g.drawImage(trans_frame, x_dest, y_dest, Graphics.LEFT
						| Graphics.TOP);	}
		} else {
			// Untransformed frames are drawn by clipping to the destination and offsetting the
			// whole source image, so only the wanted region shows; the caller's clip is restored
			// afterwards.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			// clipRect intersects with the current clip, so a frame outside the caller's clip
			// draws nothing.
			g.clipRect(x_dest, y_dest, width, height);
			
			if(zoom && dstRect != null && dstRect.length >= 4)	 
			{
				g.drawImage(img, x_dest - x_src, y_dest - y_src, width, height, dstRect[0],
						dstRect[1], dstRect[2], dstRect[3]);
				zoom = false;
				dstRect = null;
			}else
				{g.drawImage(img, x_dest - x_src, y_dest - y_src,Graphics.LEFT
						| Graphics.TOP);}
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	private void initSimpleFrameSet(Image frameImg, int frame_width,
			int frame_height, int rows, int cols) {
		// Builds packed rectangles for a rows by cols grid of equal tiles in one image, so every
		// image id is 0.
		img = new Image[] { frameImg };
		tileNum = rows * cols;
		tileRects = new long[tileNum];
		long a = frame_width;
		long b = frame_height;
		for (int i = 0; i < tileNum; i++) {
			// With cols 3, tiles 20 by 10, tile 4 sits at x 20, y 10.
			long x = (i % cols) * a;
			long y = (i / cols) * b;
			tileRects[i] = (x << 48) | (y << 32) | (a << 16) | b;
		}
	}

	private void initMergPip(PipImage pipImage) {
		img = pipImage.getMergeImage();
		int[] frame_info = pipImage.getMergeFrameInfo();
		// Frame info holds two ints per frame: x and y packed as high and low halves, then width
		// and height the same way.
		tileNum = frame_info.length >> 1;
		tileRects = new long[tileNum];
		for (int i = 0; i < tileNum; i++) {
			long xx = (frame_info[i << 1] >> 16) & 0xFFFF;
			long yy = frame_info[i << 1] & 0xFFFF;
			long width = (frame_info[(i << 1) + 1] >> 16) & 0xFFFF;
			long height = frame_info[(i << 1) + 1] & 0xFFFF;
			tileRects[i] = (xx << 48) | (yy << 32) | (width << 16)
					| height;
		}
	}

	/**
	 * Sixteen entries, indexed by bits 3 to 6 of each desc byte.
	 */
	static public int[] COLOR_TABLE = { 0x00000000, 0x00808080, 0x00c0c0c0,
			0x00ffffff, 0x00ff0000, 0x00ffff00, 0x0000ff00, 0x0000ffff,
			0x006fbbf9, 0x00ff00ff, 0x00ffff80, 0x0000ff80, 0x0080ffff,
			0x008080ff, 0x00ff0080, 0x00ff8040 };
	
	/**
	 *   妖怪动作
	 * */
	public void drawMonsterFrame(Graphics g, int i, int x, int y, int trans, int anchor) {
		// Same path as drawFrame, except the passed trans is always used and a plain image ignores
		// any zoom rectangle.
		World.drawTimes += 1;
		if (type == 4) {
			if (pipImg != null) {
				pipImg.draw(g, i, x, y, trans, anchor);
				return;
			} else {
				long rct = tileRects[i];
				int x_src = (short) (rct >> 48);
				int imgID = (x_src >> 14) & 0x3;
				x_src &= 0x3fff;
				
				int y_src = (short) (rct >> 32);
				int width = (short) (rct >> 16);
				int height = (short) rct;
				
				if (scale) {
					x_src = x_src * getScaleSize() / 100;
					y_src = y_src * getScaleSize() / 100;
					width = width * getScaleSize() / 100;
					height = height * getScaleSize() / 100;
				}
				
				if (trans < 4) {
					if ((anchor & Graphics.HCENTER) > 0) {
						x -= (width / 2);
					} else if ((anchor & Graphics.RIGHT) > 0) {
						x -= width;
					}
					if ((anchor & Graphics.VCENTER) > 0) {
						y -= (height / 2);
					} else if ((anchor & Graphics.BOTTOM) > 0) {
						y -= height;
					}
				} else {
					if ((anchor & Graphics.HCENTER) > 0) {
						x -= (height / 2);
					} else if ((anchor & Graphics.RIGHT) > 0) {
						x -= height;
					}
					if ((anchor & Graphics.VCENTER) > 0) {
						y -= (width / 2);
					} else if ((anchor & Graphics.BOTTOM) > 0) {
						y -= width;
					}
				}	
				drawPNGFrame(g, img[imgID], i, x_src, y_src, width, height, trans, x,
						y);
				return;
			}			
		}
		
		int width = 0, height = 0, x_src = 0, y_src = 0;
		// A pending zoom rectangle is left armed here and is used by a later draw.
		if (type == 1 && pos == null) {
			
				g.drawImage(frame, x, y, anchor);	
			return;
		}
	
		if (type == 1 || type == 3) {
			width = this.getWidth(i);
			height = this.getHeight(i);
			int count = frame.getWidth() / width;
			int a = pos[i];
			x_src = (a % count) * width;
			y_src = (a / count) * height;
		} else if (type == 2) {
			x_src = pos[i * 4];
			y_src = pos[i * 4 + 1];

			width = pos[i * 4 + 2];
			height = pos[i * 4 + 3];
		}
		
		if (trans < 4) {
			if ((anchor & Graphics.HCENTER) > 0) {
				x -= (width / 2);
			} else if ((anchor & Graphics.RIGHT) > 0) {
				x -= width;
			}
			if ((anchor & Graphics.VCENTER) > 0) {
				y -= (height / 2);
			} else if ((anchor & Graphics.BOTTOM) > 0) {
				y -= height;
			}
		} else {
			if ((anchor & Graphics.HCENTER) > 0) {
				x -= (height / 2);
			} else if ((anchor & Graphics.RIGHT) > 0) {
				x -= height;
			}
			if ((anchor & Graphics.VCENTER) > 0) {
				y -= (width / 2);
			} else if ((anchor & Graphics.BOTTOM) > 0) {
				y -= width;
			}
		}

		drawPNGFrame(g, frame, i, x_src, y_src, width, height, trans, x,
				y);
	}


	public void setZoomRect(int dstx, int dsty, int dstw, int dsth)
	   {
		  
		    dstRect=null;
			// Only the next draw that checks it uses this rectangle; call again before each zoomed
			// draw.
			dstRect =  new int[]{dstx, dsty, dstw, dsth};
			zoom=true;
	   }

	/**
	 * Only used when scale is true; the factories set it only for compressed sets.
	 */
	public void setScaleSize(short scaleSize) {
		this.scaleSize  = scaleSize;
	}


	public short getScaleSize() {
		return scaleSize;
	}
}
