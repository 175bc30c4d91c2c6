package com.tordetix.io;

import com.tordetix.fit.GameState;

/** A connection to the game server; received segments go to GameState.addSegment. */
public abstract class UWAPConnection implements Runnable {
	public void start() {
		new Thread(this).start();
	}

	public abstract void writeSegment(UWAPSegment q);

	public abstract void close();

	/** A connection still in use that breaks is closed as the game closes it. */
	void broken() {
		if (GameState.connection == this)
			GameState.closeConnection();
	}
}
