/*
 * Each SoundPlayer joins a shared static list when constructed, and pauseAll and resumeAll act on
 * every listed player. pauseAll pauses those playing and marks them paused.
 */
package com.tordetix.droid.media;

import android.media.MediaPlayer;

import java.util.Vector;

public class SoundPlayer {
	public static boolean screenChangeOff;
	public static boolean phoneCalling;
	private static final Vector players = new Vector();
	private final MediaPlayer player;
	private boolean paused;

	public SoundPlayer(MediaPlayer player) {
		this.player = player;
		players.addElement(this);
	}

	public static synchronized void pauseAll() {
		for (int i = 0; i < players.size(); i++) {
			SoundPlayer p = (SoundPlayer) players.elementAt(i);
			if (p.player.isPlaying()) {
				p.player.pause();
				p.paused = true;
			}
		}
	}

	public static synchronized void resumeAll() {
		// While either flag is set, the paused marks stay, so a later call resumes those players.
		if (screenChangeOff || phoneCalling) {
			return;
		}
		for (int i = 0; i < players.size(); i++) {
			SoundPlayer p = (SoundPlayer) players.elementAt(i);
			// Only players marked by pauseAll restart, not ones that were already stopped.
			if (p.paused) {
				p.player.start();
				p.paused = false;
			}
		}
	}
}
