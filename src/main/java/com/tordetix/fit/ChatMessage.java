/*
 * Plain mutable record of one chat message: its sender, channel, priority, color and text, both
 * whole and split into lines.
 */
package com.tordetix.fit;

public class ChatMessage {
	public boolean shown;
	public int channel;
	public int priority;
	public int color;
	public int sourceID;
	public String sourceName;
	public String content;
	public String[] lines;
}
