/*
 * Plain holder pairing an image set and frame with a key code and a position.
 */
package com.tordetix.fit;

import com.tordetix.engine.ImageSet;

public class ShortCut {
	public ImageSet img;
	public int key;
	public int x, y;
	public int frame;
}
