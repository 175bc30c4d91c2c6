package com.tordetix.resource;

/** The scale a resource was requested with. */
public class ScaleData {
	private boolean scale;
	private short scaleSize;

	public ScaleData(boolean scale, short scaleSize) {
		this.scale = scale;
		this.scaleSize = scaleSize;
	}

	public boolean getScale() {
		return scale;
	}

	public short getScaleSize() {
		return scaleSize;
	}
}
