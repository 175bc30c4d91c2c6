/*
 * Runs one resource load at a time on a background thread and reports the outcome to an optional
 * listener VM. A caller gets a loader from create(), may set postData, requestProperties, loadData
 * or loadData2, calls startRun(), then reads getResourceData() and getLoadState(), and hands the
 * loader back with free(). workOnce() picks its work by resource type: local image sets,
 * animations and package streams, HTTP, SMS, socket reads, map loading, player data or a batch of
 * local files. Any Throwable sets STATE_ERROR; otherwise the state is STATE_OK. A single idle
 * instance is kept in bufferedLoader so its live thread can be woken again instead of a new thread
 * being started.
 */
package com.tordetix.util;

import com.tordetix.engine.ImageSet;
import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.io.UWAPSegment;
import com.tordetix.sprite.NetPlayerSprite;
import com.tordetix.ui.VM;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Loads resources on a background thread */
public class ResourceLoader extends Thread {
	/**
	 * Pool slot holding at most one reusable loader; it is read and written under the class lock
	 * in create() and free().
	 */
	private static ResourceLoader bufferedLoader;
	
	// ==================== Status ====================
	public static final int STATE_ERROR = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_OK = 2;
	public static final int STATE_STANDBY = 3;
	
	private int state;

	/** Set when run() ends; a Thread cannot be started again, so free() no longer pools it. */
	private boolean ended;

	// ==================== Resource Type ====================
	public static final byte RESOURCE_IMAGESET = 1;
	public static final byte RESOURCE_ANIMATE = 2;
	public static final byte RESOURCE_PACKAGE_FILE = 3;
	public static final byte RESOURCE_MAP = 4;
	public static final byte RESOURCE_HTTP = 5;
	public static final byte RESOURCE_UWAP_CONNECTION = 6;
	public static final byte RESOURCE_SMS = 7;
	public static final byte RESOURCE_PLAYER_DATA = 8;
	public static final byte RESOURCE_BATCH_FILE = 9;
	public static final byte RESOURCE_SOCKET = 10;

	// ==================== ResourceLoader Parameter ====================
	private byte resourceType;
	private String resourceInfo;
	public VM listenVM;
	
	public byte[] postData;
	public Hashtable requestProperties;
	
	/** extra input for some resource types (player data segment, batch names and types) */
	public Object loadData, loadData2;

	/** result of the last load */
	private Object data;
	
	// ==================== Pooling ====================
	public static synchronized ResourceLoader create(byte type, String info, VM listenVM) {
		ResourceLoader ret;
		// A pooled loader is put into STATE_STANDBY so that its still-running thread idles until
		// startRun() wakes it.
		if(bufferedLoader != null){
			bufferedLoader.state = STATE_STANDBY;
			ret = bufferedLoader;
			bufferedLoader = null;
		}else{
			ret = new ResourceLoader();
		}
		ret.init(type, info, listenVM);
		return ret;
	}
	
	protected void init(byte type, String info, VM listenVM) {
		this.resourceType = type;
		this.resourceInfo = info;
		this.listenVM = listenVM;
		data = null;
		postData = null;
		requestProperties = null;
		loadData = null;
	}
	
	public void startRun() {
		state = STATE_RUNNING;
		// A live thread is parked in wait() inside run(), so notify() wakes it early. A new or
		// unpooled instance has no thread yet and gets one from start().
		if (isAlive()) {
			synchronized(this) {
				notify();
			}
		} else {
			start();
		}
	}
	
	// worker loop: idles while in standby, runs one load per startRun
	public void run() {
		while (true) {
			// While in standby, the thread rechecks the state every second until startRun() sets
			// STATE_RUNNING.
			if (state == STATE_STANDBY) {
				try {
					synchronized(this) {
						wait(1000);
					}
				} catch (Exception ex) {
				}
				continue;
			}
		
			// load resource from file or somewhere
			try {
				Thread.sleep(10);
			} catch (Exception ex) { }
			// After one load the state is OK or ERROR, so later passes of a pooled loader skip
			// this call until a new startRun().
			if (state == STATE_RUNNING)
				workOnce();

			// wait a while and then start another load, if available
			try {
				synchronized(this) {
					// This wait lets a pooled loader be reused without a new thread: startRun()
					// can wake it here, and otherwise it times out after 10 seconds.
					wait(10000);
				}
			} catch (Exception ex) { }
			
			// The thread ends once its load finished (OK or ERROR), unless this instance is the
			// pooled loader. Decided under free()'s lock, so an ending thread is never pooled.
			synchronized (getClass()) {
				if ((state != STATE_RUNNING) && (state != STATE_STANDBY) && (this != bufferedLoader)) {
					ended = true;
					break;
				}
			}
		}
	}
	
	protected Object loadLocalData(byte resType, String info) throws Exception {
		Object o;
		switch (resType) {
			case RESOURCE_IMAGESET:
				// Returns an ImageSet, an animation set or a DataInputStream over cached package
				// bytes, and null for any other type. If the package name is not in _packageCache,
				// the null byte array makes the stream constructor throw, and that sets
				// STATE_ERROR.
				o = ImageSet.createImageSet(info, World.worldScale);
				break;
			case RESOURCE_ANIMATE:
				o = World.resourceCache.getAnimateSet(info, World.worldScale);
				break;
			case RESOURCE_PACKAGE_FILE:
				// packages are put in memory
				ByteArrayInputStream bis = new ByteArrayInputStream(
						(byte[])World._packageCache.get(info));
				o = new DataInputStream(bis);
				break;
			default:
				o = null;
		}
		return o;
	}
	
	protected void workOnce() {
		try {
			switch (resourceType) {
		
			case RESOURCE_HTTP:
				HttpConnection httpConnection = null;
				try {
					// A leading "p" is removed from the URL, and true is passed to getConnection
					// instead of false.
					if (resourceInfo.startsWith("p")) {
						httpConnection = UWAPSegment.getConnection(resourceInfo.substring(1), true);
					} else {
						httpConnection = UWAPSegment.getConnection(resourceInfo, false);
					}
					if (postData != null) {
						httpConnection.setRequestMethod(HttpConnection.POST);
					} else {
						httpConnection.setRequestMethod(HttpConnection.GET);
					}
					if (requestProperties != null) {
						Enumeration keys = requestProperties.keys();
						while (keys.hasMoreElements()) {
							String key = (String)keys.nextElement();
							String value = (String)requestProperties.get(key);
							httpConnection.setRequestProperty(key, value);
						}
					}
					if (postData != null) {
						OutputStream os = httpConnection.openOutputStream();
						os.write(postData);
						os.close();
					}
					int code = httpConnection.getResponseCode();
					// Only a 2xx response is read into data. Any other code throws, so the load
					// ends in STATE_ERROR and data stays null.
					if ((code >= 200) && (code < 300)) {
						DataInputStream in = httpConnection.openDataInputStream();
						data = ByteStream.getBytesFromInput(in);
						in.close();
					} else {
						throw new IOException();
					}
				} finally {
					if (httpConnection != null) {
						try { httpConnection.close(); } catch (IOException ex) { }
					}
				}
				break;
				
			case RESOURCE_UWAP_CONNECTION:
				GameState.tryConnect(resourceInfo);
				break;
				
			case RESOURCE_SMS:
				// resourceInfo is "phone number" \n "sms content"
				int pos = resourceInfo.indexOf('\n');
				// If the text has no newline, pos is -1 and substring(0, -1) throws, which makes
				// the load fail.
				String number = resourceInfo.substring(0, pos);
				String content = resourceInfo.substring(pos + 1);
				
				MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
				try {
					TextMessage message = (TextMessage) connection.newMessage(
							MessageConnection.TEXT_MESSAGE);
					message.setPayloadText(content);
					connection.send(message);
				} finally {
					try { connection.close(); } catch (IOException ex) { }
				}
				break;
				
			case ResourceLoader.RESOURCE_MAP:
				// mapInLoading stays true only while loadMap() runs, and the finally block clears
				// it even when parsing or loading throws.
				World.mapInLoading = true;
				try {
					loadMap();
				} finally {
					World.mapInLoading = false;
				}
				break;
				
			case ResourceLoader.RESOURCE_PLAYER_DATA:
				// loadData holds the UWAPSegment to read from
				GameState.readPlayerData((UWAPSegment)loadData);
				loadData = null;
				break;

			case ResourceLoader.RESOURCE_BATCH_FILE:
				String[] names = (String[])loadData;
				byte[] types = (byte[])loadData2;
				
				Object[] dataArr = new Object[names.length];
				// names and types are parallel arrays. If types is shorter than names, an index
				// error fails the whole batch, and entries of a non-local type stay null in the
				// result.
				for (int i = 0; i < names.length; i++) {
					dataArr[i] = loadLocalData(types[i], names[i]);
				}
				data = dataArr;
				break;
			
			case ResourceLoader.RESOURCE_SOCKET: {
				StreamConnection streamConnection = null;
				try {
					streamConnection = (StreamConnection) Connector.open(
							resourceInfo, Connector.READ_WRITE, true);
					DataInputStream in = streamConnection.openDataInputStream();
					data = ByteStream.getBytesFromInput(in);
					in.close();
				} finally {
					if (streamConnection != null) {
						try { streamConnection.close(); } catch (IOException ex) { }
					}
				}
				break;
			}
			
			case RESOURCE_IMAGESET:
			case RESOURCE_ANIMATE:
			case RESOURCE_PACKAGE_FILE:
				// single data
				data = loadLocalData(resourceType, resourceInfo);
				break;

			default:
				break;
		}
		state = STATE_OK;
		} catch (Throwable e) {
			state = STATE_ERROR;
		}
		if (listenVM != null) {
			// The listener is called on this worker thread with 1 for success and 0 for failure,
			// after state and data are already set.
			listenVM.continueProcess(state == STATE_OK ? 1 : 0);
		}
	}
	
	private void loadMap() throws IOException {
		// parse trans info
		String[] info = GameState.splitTaskString(5, resourceInfo);
		short loadMapId = Short.parseShort(info[0]);
		short startX = Short.parseShort(info[1]);
		short startY = Short.parseShort(info[2]);
		boolean isMapXY = "1".equals(info[3]);
		boolean isLocal = "1".equals(info[4]);
		// The area id comes from bits 4 to 15 of the map id. For example, map id 0x0123 gives area
		// 0x012, which is 18, and in the non-local branch _mapId becomes 3.
		short areaId = (short)((loadMapId >> 4) & 0xFFF);
		
		if (isLocal) {
			World.loadMap(loadMapId, startX, startY, isMapXY);
			World.areaId = areaId;
			World.currMapId = loadMapId;
			// Update team info
			if (World.teamLeader) {
				World.moveTeamFollowToMap(World.currMapId, World.player.x, World.player.y);
			} else if (World.teamMode){
				NetPlayerSprite me = World.findTeamMember(World.player.playerID);
				if (me != null && me.mapId != World.currMapId)
					World.updateTeamMemberInfo(me, World.currMapId, World.player.x, World.player.y);
			}

		} else {
			// In the non-local branch the map ids are set before loadMap() runs, and the game VM
			// is started and gameIsOk is set only after the map has loaded.
			World._mapId = (byte)(loadMapId & 0xf);
			World.currMapId = loadMapId;
			World.loadMap(loadMapId, startX, startY, isMapXY);
			World.areaId = areaId;

			// Update team info
			if (World.teamMode) {
				NetPlayerSprite me = World.findTeamMember(World.player.playerID);
				if (me != null && me.mapId != World.currMapId)
					World.updateTeamMemberInfo(me, World.currMapId, World.player.x, World.player.y);
			}
			// start running user progress
			World._gtvm.start();
			GameState.gameIsOk = true;
		}
	}

	public int getLoadState() {
		return state;
	}

	public static boolean inRunning() {
		// This is true only when a pooled loader exists and its last load has not yet finished
		// with OK or ERROR.
		return (bufferedLoader != null) 
			&& (bufferedLoader.state != STATE_OK) 
			&& (bufferedLoader.state != STATE_ERROR);
	}
	
	public Object getResourceData() {
		return data;
	}
	
	/**
	 * References are dropped before pooling; if the pool slot is taken or the thread has ended, this
	 * instance is not kept.
	 */
	public void free() {
		// The data references are cleared before pooling. loadData and loadData2 are left as they
		// are here.
		resourceInfo = null;
		listenVM = null;
		data = null;
		postData = null;
		requestProperties = null;
		synchronized (getClass()) {
			// The class lock is the same one run() takes before it ends. So a loader whose thread
			// has stopped is never pooled, and a pooled loader's thread does not stop.
			if (bufferedLoader == null && !ended) {
				bufferedLoader = this;
			}
		}
	}
}
