package com.tordetix.fit;

import com.tordetix.engine.ImageSet;
import com.tordetix.engine.PipAnimateSet;
import com.tordetix.io.UWAPSegment;
import com.tordetix.resource.FaceManager;
import com.tordetix.resource.ResourceCache;
import com.tordetix.sprite.NetPlayerSprite;
import com.tordetix.sprite.NpcSprite;
import com.tordetix.sprite.PlayerSprite;
import com.tordetix.sprite.Sprite;
import com.tordetix.ui.VM;
import com.tordetix.ui.VMUI;
import com.tordetix.ui.VMUIManager;
import com.tordetix.util.ResourceLoader;
import com.tordetix.util.StaticUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and its state: main loop (tick, then paint), map, sprites, players and team.
 */
public class World extends Canvas implements Runnable {
	public static Display display;
	public static ResourceCache resourceCache;
	public static FaceManager faceManager;
	public static VM gameMainVM;
	public static VM gameBattleVM;
	public static GameTaskVM _gtvm = new GameTaskVM();
	public static Hashtable _packageCache = new Hashtable();
	public static UWAPSegment nextPacket;

	public static int fullScreenWidth, fullScreenHeight, viewWidth, viewHeight, viewX, viewY;
	public static int MESSAGEBOX_WIDTH;
	public static boolean isFullScreen = true;
	public static boolean worldScale;
	public static short worldScaleSize = 100;
	public static long tick;
	public static int drawTimes;
	public static int netSpeedLevel;
	public static boolean showMainInNextCycle;

	// keyFlag gathers presses (one bit a key), keyFlag2 holds this tick's keys for the UIs. Keys come
	// on the UI thread: they change keyFlag and keyHold under the lock of World.class.
	public static long keyFlag, keyFlag2;
	private static long keyHold;
	private static int tapX = -1, tapY;

	// map
	public static short currMapId = -1, areaId;
	public static byte _mapId;
	public static boolean mapInLoading;
	public static int tileWidth = 16, tileHeight = 16;
	public static NpcSprite[] npcs;
	public static String[] npcTexts; // what each NPC says when touched
	public static short[] npcTasks; // the task each NPC gives, 0 for none
	public static int[][] mapResource;
	private static short[][] doors; // tx, ty, map, x, y
	private static ImageSet tileSet;
	private static byte[] tiles;
	private static int mapCols, mapRows;

	// sprites
	public static PlayerSprite player;
	public static Vector netPlayersVector = new Vector();
	public static short nameFlag = 1, titleFlag = 1;
	public static boolean showPhizTitle = true;
	public static int npcHintStamp;
	public static boolean npcNeedHint;
	public static Hashtable npcPaoTable = new Hashtable();
	public static Hashtable screenPaoTable = new Hashtable();
	private static Hashtable paoLines = new Hashtable();
	private static int sentX = -1, sentY = -1;

	// battle and team
	public static int nowBattle = -1;
	public static int battleMonsterIndex = -1;
	public static boolean pkBattle;
	public static int teamId, teamLeaderId, teamStatus;
	public static boolean teamMode, teamLeader;
	private static Vector teamMembers = new Vector();

	// one game loop at a time: a newly started world ends the loop of any other
	private static volatile Thread loop;

	public World() {
		display = Display.getDisplay(iTimesMIDlet.instance);
		fullScreenWidth = viewWidth = getWidth();
		fullScreenHeight = viewHeight = getHeight();
		MESSAGEBOX_WIDTH = viewWidth * 4 / 5;
		worldScale = "AndroidLarge".equals(GameState.getModel());
		worldScaleSize = (short) (worldScale ? 150 : 100);
		resourceCache = new ResourceCache();
		resourceCache.initResourceCache();
		faceManager = new FaceManager();
		ImageUtil.loadCommonImages();
		VMUIManager.loadUI("ui_mainmenu", true);
	}

	void start() {
		loop = new Thread(this);
		loop.start();
	}

	void stop() {
		Thread t = loop;
		loop = null;
		if (t != null && t != Thread.currentThread())
			try {
				t.join(1000); // let a running tick finish
			} catch (InterruptedException e) {
			}
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			long t = System.currentTimeMillis();
			try {
				tick();
				repaint();
				serviceRepaints();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			t = 50 - (System.currentTimeMillis() - t);
			try {
				Thread.sleep(t > 10 ? t : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, fullScreenWidth, fullScreenHeight);
		g.setColor(0);
		g.fillRect(0, 0, fullScreenWidth, fullScreenHeight);
		if (player != null && GameState.isMapLoadOk) {
			try {
				drawMap(g);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			g.setClip(0, 0, fullScreenWidth, fullScreenHeight);
		}
		VMUIManager.draw(g);
	}

	// ==================== keys and touch ====================
	private static int keyBit(int code) {
		if (code >= 48 && code <= 57)
			return code - 48 + 11;
		switch (code) {
		case -1: return 0;
		case -2: return 1;
		case -3: return 2;
		case -4: return 3;
		case -5: return 4;
		case -6: return 9;
		case -7: return 10;
		}
		return -1;
	}

	public void keyPressed(int code) {
		int b = keyBit(code);
		if (b >= 0)
			synchronized (World.class) {
				keyFlag |= 1L << b;
				keyHold |= 1L << b;
			}
	}

	public void keyReleased(int code) {
		int b = keyBit(code);
		if (b >= 0)
			synchronized (World.class) {
				keyHold &= ~(1L << b);
			}
	}

	public void pointerPressed(int x, int y) {
		StaticUtils.pointerPressed(x, y);
	}

	public void pointerDragged(int x, int y) {
		StaticUtils.pointerDragged(x, y);
	}

	public void pointerReleased(int x, int y) {
		long k = keyFlag;
		StaticUtils.pointerReleased(x, y);
		// a tap that pressed no key button walks the player there
		if (keyFlag == k) {
			tapX = x;
			tapY = y;
		}
	}

	public static boolean isKeyPressed(int key, boolean clear) {
		boolean r = (keyFlag2 & (1L << key)) != 0;
		if (clear)
			keyFlag2 &= ~(1L << key);
		return r;
	}

	public static boolean isAnyKeyPressed() {
		return keyFlag2 != 0;
	}

	/** Takes this tick's keys away; a press that comes meanwhile counts for the next tick. */
	public static void clearKeyStates() {
		keyFlag2 = 0;
	}

	// ==================== main loop ====================
	void tick() {
		tick++;
		if (showMainInNextCycle) {
			showMainInNextCycle = false;
			display.setCurrent(this);
		}
		synchronized (World.class) {
			keyFlag2 = keyFlag;
			keyFlag = 0;
		}
		GameState.cycleSegments();
		VMUIManager.cycle();
		if (tick % 200 == 0 && !resourceCache.saving())
			resourceCache.startSave(); // downloaded files reach the record store in the background
		if (player != null && GameState.isMapLoadOk) {
			cycleMap();
			GamePanel.cycleNetChatMessage();
			GamePanel.cycleNewsMessage();
			GamePanel.processHint();
			GamePanel.cycleRoarMessage();
		}
		tapX = -1;
	}

	private void cycleMap() {
		// Keys and taps walk the player only when no modal UI is up and no question or confirm waits.
		if (!VMUIManager.hasUI() && GameEvent.getEventBlockType() != GameEvent.EVENT_BLOCK_CYCLE) {
			long k = keyFlag2 | keyHold;
			if (tapX >= 0) {
				if (!meet(true, tapX, tapY)) {
					player.wpList = null;
					player.wpType = 0;
					player.addWayPoint((short) clamp(tapX + viewX, mapCols * tileWidth),
							(short) clamp(tapY + viewY, mapRows * tileHeight));
				}
			} else if (player.wpList == null && (k & 0xF) != 0) {
				player.wpType = 0;
				// One tile a press, toward the first pressed of up, down, left, right.
				int dx = 0, dy = 0;
				if ((k & 1) != 0)
					dy = -tileHeight;
				else if ((k & 2) != 0)
					dy = tileHeight;
				else if ((k & 4) != 0)
					dx = -tileWidth;
				else
					dx = tileWidth;
				player.addWayPoint((short) clamp(player.x + dx, mapCols * tileWidth),
						(short) clamp(player.y + dy, mapRows * tileHeight));
			}
		}
		// A following team member walks behind its leader.
		if (teamMode && !teamLeader && teamStatus == 1 && player.wpList == null) {
			NetPlayerSprite l = findTeamMember(teamLeaderId);
			if (l != null && l.mapId == currMapId) {
				int[] b = l.getBackXY();
				if (Math.abs(b[0] - player.x) + Math.abs(b[1] - player.y) > tileWidth)
					player.addWayPoint((short) b[0], (short) b[1]);
			}
		}
		player.cycle();
		NpcSprite[] list = npcs;
		for (int i = 0; list != null && i < list.length; i++)
			list[i].cycle(tick, this);
		for (int i = 0; i < netPlayersVector.size(); i++)
			((NetPlayerSprite) netPlayersVector.elementAt(i)).cycle(tick, this);
		// a player leaving by a door (a type 2 way) sends no position of the old map after its goto
		if (player.wpType != 2 && (player.x != sentX || player.y != sentY) && (player.wpList == null || tick % 10 == 0))
			requestSendPosition();
		setView();
	}

	private static int clamp(int v, int max) {
		return v < 0 ? 0 : v >= max ? max - 1 : v;
	}

	private static void setView() {
		viewX = player.x - viewWidth / 2;
		viewY = player.y - viewHeight / 2;
		viewX = Math.max(0, Math.min(viewX, mapCols * tileWidth - viewWidth));
		viewY = Math.max(0, Math.min(viewY, mapRows * tileHeight - viewHeight));
	}

	private void drawMap(Graphics g) {
		int c0 = viewX / tileWidth, r0 = viewY / tileHeight;
		for (int r = r0; r < mapRows && r <= r0 + viewHeight / tileHeight + 1; r++)
			for (int c = c0; c < mapCols && c <= c0 + viewWidth / tileWidth + 1; c++)
				tileSet.drawFrame(g, tiles[r * mapCols + c] & 0xFF, c * tileWidth - viewX, r * tileHeight - viewY);
		int[][] res = mapResource;
		for (int i = 0; res != null && ImageUtil.resourceImg != null && i < res.length; i++)
			ImageUtil.resourceImg.drawFrame(g, res[i][1], res[i][2] * tileWidth - viewX, res[i][3] * tileHeight - viewY);
		short[][] d = doors;
		for (int i = 0; d != null && i < d.length; i++)
			ImageUtil.doorImg.drawFrame(g, 0, d[i][0] * tileWidth - viewX, (d[i][1] + 1) * tileHeight - viewY, Graphics.BOTTOM | Graphics.LEFT);
		NpcSprite[] list = npcs;
		for (int i = 0; list != null && i < list.length; i++)
			list[i].draw(g);
		for (int i = 0; i < netPlayersVector.size(); i++) {
			NetPlayerSprite np = (NetPlayerSprite) netPlayersVector.elementAt(i);
			if (np.mapId == currMapId) {
				np.draw(g);
				if (np.petCurrent != null)
					np.petCurrent.draw(g);
			}
		}
		player.draw(g);
		if (player.petCurrent != null)
			player.petCurrent.draw(g);
		GamePanel.drawNetChatMessage(g);
		GamePanel.drawNewsMessage(g);
		GamePanel.drawScreenPao(g);
		GamePanel.drawHint(g);
		GamePanel.drawRoarMessage(g);
	}

	/**
	 * Raises the event of what is next to the player (a tap: under the tap at x, y on the screen):
	 * an NPC's confirm, a battle with a monster, a resource's confirm; a door becomes the player's
	 * way to its map. Returns whether there was one.
	 */
	public static boolean meet(boolean tap, int x, int y) {
		NpcSprite[] list = npcs;
		for (int i = 0; list != null && i < list.length; i++) {
			NpcSprite n = list[i];
			if (n.visible && (tap ? inBox(getTouchUnitBox(n), x, y) : next(n.x, n.y))) {
				if (n.npcType == GameState.TYPE_MONSTER || n.npcType == GameState.TYPE_MONSTERICON) {
					battleMonsterIndex = i;
					GameEvent.battle(n.id);
				} else
					GameEvent.showNpcConfirm(n, npcTexts[i]);
				return true;
			}
		}
		int[][] res = mapResource;
		for (int i = 0; res != null && i < res.length; i++)
			if (tap ? inBox(getTouchResourceBox(i), x, y) : next(res[i][2], res[i][3])) {
				GameEvent.showResourceConfirm(i);
				return true;
			}
		short[][] d = doors;
		for (int i = 0; d != null && i < d.length; i++) {
			int w = ImageUtil.doorImg.getWidth(0), h = ImageUtil.doorImg.getHeight(0);
			int[] box = { d[i][0] * tileWidth - viewX, (d[i][1] + 1) * tileHeight - viewY - h, w, h };
			if (tap ? inBox(box, x, y) : next(d[i][0], d[i][1])) {
				player.wpList = null;
				player.wpType = 2;
				player.nextMapWay = new short[] { d[i][2], scale(d[i][3]), scale(d[i][4]) };
				player.addWayPoint((short) (d[i][0] * tileWidth), (short) (d[i][1] * tileHeight));
				return true;
			}
		}
		return false;
	}

	private static boolean inBox(int[] b, int x, int y) {
		return x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3];
	}

	/** the tile tx, ty is the player's or one of the eight around it */
	private static boolean next(int tx, int ty) {
		return Math.abs(tx - player.x / tileWidth) <= 1 && Math.abs(ty - player.y / tileHeight) <= 1;
	}

	public static VM getVM() {
		return gameMainVM != null ? gameMainVM : VMUIManager.findTopVM();
	}

	// ==================== battle ====================
	public static void startBattleVM() {
		if (gameBattleVM == null) {
			VMUIManager.loadUI("game_battle", true);
			gameBattleVM = VMUIManager.findVM("game_battle").vm;
		}
		nowBattle = 0;
	}

	public static void stopBattleVM() {
		VMUI ui = VMUIManager.findVM("game_battle");
		if (ui != null)
			ui.closed = true;
		gameBattleVM = null;
		nowBattle = -1;
		pkBattle = false;
		if (faceManager != null)
			faceManager.clearFaceBattleAnimate();
	}

	public static void endBattle(boolean win) {
		stopBattleVM();
		battleMonsterIndex = -1;
	}

	// ==================== map ====================
	/**
	 * Map file "map_<id>.dat" from the resource cache (downloaded when missing): UTF tile image set,
	 * short cols, short rows, cols*rows tile frames (byte, row by row); short NPC count, each int id,
	 * short imageID, byte tx, byte ty, byte npcType, UTF name, UTF text (what it says when touched),
	 * short task (0 for none); short resource count, each int id, byte frame (in
	 * ImageUtil.resourceImg), byte tx, byte ty; short door count, each byte tx, byte ty, short map,
	 * short x, short y (where it leads, in server coordinates). With isMapXY the start point is in
	 * server coordinates and gets scaled.
	 */
	public static void loadMap(short mapId, short startX, short startY, boolean isMapXY) throws IOException {
		String name = "map_" + mapId + ".dat";
		byte[] data = resourceCache.getPackage(name);
		if (data == null) {
			try {
				VMUIManager.downloadFile(new String[] { name }, 60000);
			} catch (Exception e) {
			}
			data = resourceCache.getPackage(name);
			if (data == null)
				throw new IOException(name);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		ImageSet ts = ImageSet.createImageSet(in.readUTF(), worldScale);
		int cols = in.readShort(), rows = in.readShort();
		byte[] t = new byte[cols * rows];
		in.readFully(t);
		tileWidth = ts.getWidth(0);
		tileHeight = ts.getHeight(0);
		NpcSprite[] list = new NpcSprite[in.readShort()];
		String[] texts = new String[list.length];
		short[] tasks = new short[list.length];
		for (int i = 0; i < list.length; i++) {
			int id = in.readInt();
			short imageID = in.readShort();
			byte tx = in.readByte(), ty = in.readByte(), type = in.readByte();
			String npcName = in.readUTF();
			texts[i] = in.readUTF();
			tasks[i] = in.readShort();
			NpcSprite npc = new NpcSprite(in);
			npc.init(id, imageID, tx, ty, (short) 0, type, false, true, false, null);
			npc.setName(npcName);
			npc.inYorder = 1;
			short psType = (short) (type == GameState.TYPE_ITEMNPC ? 4
					: type == GameState.TYPE_MONSTER || type == GameState.TYPE_MONSTERICON ? 3 : 1);
			ImageSet img = resourceCache.getPSImage(psType, imageID, worldScaleSize);
			if (img == null) {
				resourceCache.requestPSImage(psType, imageID);
				img = psType == 4 ? ImageUtil.defaultItemNpc : psType == 3 ? ImageUtil.defaultMonsterGroup
						: ImageUtil.defaultNpc;
			}
			npc.setImageSet(img);
			list[i] = npc;
		}
		int[][] res = new int[in.readShort()][];
		for (int i = 0; i < res.length; i++)
			res[i] = new int[] { in.readInt(), in.readByte(), in.readByte(), in.readByte() };
		short[][] d = new short[in.readShort()][];
		for (int i = 0; i < d.length; i++)
			d[i] = new short[] { in.readByte(), in.readByte(), in.readShort(), in.readShort(), in.readShort() };

		NpcSprite[] old = npcs;
		npcPaoTable.clear();
		tileSet = ts;
		tiles = t;
		mapCols = cols;
		mapRows = rows;
		npcs = list;
		npcTexts = texts;
		npcTasks = tasks;
		mapResource = res;
		doors = d;
		// the old NPCs go once the loop draws the new ones
		for (int i = 0; old != null && i < old.length; i++)
			old[i].release();
		if (player == null)
			player = new PlayerSprite();
		player.wpList = null;
		player.wpType = 0;
		player.x = (short) (isMapXY && worldScale ? startX * worldScaleSize / 100 : startX);
		player.y = (short) (isMapXY && worldScale ? startY * worldScaleSize / 100 : startY);
		setView();
		resourceCache.procRequestPSImageCache();
		GameState.isMapLoadOk = true;
	}

	public static NpcSprite getUnit(int id) {
		NpcSprite[] list = npcs;
		for (int i = 0; list != null && i < list.length; i++)
			if (list[i].id == id)
				return list[i];
		return null;
	}

	public static NpcSprite getMonster(int index) {
		return npcs[index];
	}

	/** The NPC's box on the screen: x, y, w, h. */
	public static int[] getTouchUnitBox(NpcSprite npc) {
		int x0 = npc.x * tileWidth - viewX;
		int y0 = (npc.y + 1) * tileHeight - viewY;
		return new int[] { x0, y0 - npc.h, npc.w, npc.h };
	}

	public static int[] getTouchResourceBox(int resIdx) {
		int[] r = mapResource[resIdx];
		return new int[] { r[2] * tileWidth - viewX, r[3] * tileHeight - viewY, tileWidth, tileHeight };
	}

	public static void replaceNpcImageSet(short imageID, ImageSet img) {
		replaceImageSet(imageID, img, false);
	}

	public static void replaceMGroupImageSet(short imageID, ImageSet img) {
		replaceImageSet(imageID, img, true);
	}

	private static void replaceImageSet(short imageID, ImageSet img, boolean monster) {
		NpcSprite[] list = npcs;
		for (int i = 0; list != null && i < list.length; i++) {
			boolean m = list[i].npcType == GameState.TYPE_MONSTER || list[i].npcType == GameState.TYPE_MONSTERICON;
			if (list[i].imageID == imageID && m == monster)
				list[i].setImageSet(img);
		}
	}

	public static void replaceBattleMonsterAnimate(short id, ImageSet img) {
		VM vm = gameBattleVM;
		if (vm != null)
			synchronized (vm) {
				vm.callback("Battle_ReplaceMonster", new int[] { id, VM.makeTempObject(img) });
			}
	}

	public static void replaceFace(int faceId, PipAnimateSet walk, PipAnimateSet battle) {
		if (walk == null)
			return;
		if (player != null && player.face == faceId)
			player.setAnimate(walk);
		for (int i = 0; i < netPlayersVector.size(); i++) {
			NetPlayerSprite np = (NetPlayerSprite) netPlayersVector.elementAt(i);
			if (np.face == faceId)
				np.setAnimate(walk);
		}
	}

	// ==================== players ====================
	public static void initPlayer(int x, int y) {
		player = new PlayerSprite();
		player.x = (short) x;
		player.y = (short) y;
		player.wpList = null;
		player.setDirect(Sprite.DOWN);
	}

	private static short scale(int v) {
		return (short) (worldScale ? v * worldScaleSize / 100 : v);
	}

	private static short unscale(int v) {
		return (short) (worldScale ? v * 100 / worldScaleSize : v);
	}

	public static void requestSendPosition() {
		if (player == null)
			return;
		sentX = player.x;
		sentY = player.y;
		sendRequest(GameState.CONN_SEND_POSITION, new Object[] { new Short(currMapId), new Short(unscale(player.x)),
				new Short(unscale(player.y)) }, false);
	}

	public static void uploadPlayerData(boolean exit) {
		if (player != null)
			sendRequest(GameState.CONN_UPLOAD, new Object[] { new Short(currMapId), new Short(unscale(player.x)),
					new Short(unscale(player.y)), new Boolean(exit) }, false);
	}

	/** Writes each param by its type; flag is not used. Returns the request's serial. */
	public static int sendRequest(byte type, Object[] params, boolean flag) {
		UWAPSegment q = new UWAPSegment(type);
		try {
			for (int i = 0; i < params.length; i++) {
				Object o = params[i];
				if (o instanceof Integer)
					q.writeInt(((Integer) o).intValue());
				else if (o instanceof Short)
					q.writeShort(((Short) o).shortValue());
				else if (o instanceof Byte)
					q.writeByte(((Byte) o).byteValue());
				else if (o instanceof Boolean)
					q.writeBoolean(((Boolean) o).booleanValue());
				else if (o instanceof Long)
					q.writeLong(((Long) o).longValue());
				else if (o instanceof String)
					q.writeString((String) o);
				else if (o instanceof byte[])
					q.writeBytes((byte[]) o);
			}
			q.flush();
		} catch (Exception e) {
		}
		return GameState.sendRequest(q);
	}

	/**
	 * CONN_GOTO: short map, short x, short y (server coordinates) - loads that map. CONN_REFRESH:
	 * the players on this map, short count, each int id, UTF name, short x, short y, byte face, short
	 * level. CONN_SEND_POSITION: short count, each int id, short map, short x, short y.
	 */
	public static void cycleSegment(UWAPSegment q) {
		switch (q.type) {
		case GameState.CONN_GOTO: {
			short m = q.readShort(), x = q.readShort(), y = q.readShort();
			ResourceLoader.create(ResourceLoader.RESOURCE_MAP, m + "#" + x + "#" + y + "#1#0#", null).startRun();
			break;
		}
		case GameState.CONN_REFRESH: {
			Vector old = netPlayersVector;
			Vector now = new Vector();
			int n = q.readShort();
			for (int i = 0; i < n; i++) {
				int id = q.readInt();
				String name = q.readString();
				short x = scale(q.readShort()), y = scale(q.readShort());
				byte face = q.readByte();
				short level = q.readShort();
				if (player != null && id == player.playerID)
					continue;
				NetPlayerSprite np = findInNetPlayers(id);
				if (np == null) {
					np = new NetPlayerSprite(null);
					np.init(true, id, currMapId, x, y, face, level, NetPlayerSprite.TEAM_ROLE_NONE, (byte) 0, null, 0);
					np.setName(name);
				} else {
					old.removeElement(np);
					if (np.mapId != currMapId) {
						np.mapId = currMapId;
						np.x = x;
						np.y = y;
						np.wpList = null;
					}
				}
				now.addElement(np);
			}
			for (int i = 0; i < old.size(); i++) {
				NetPlayerSprite np = (NetPlayerSprite) old.elementAt(i);
				if (teamMembers.contains(np))
					now.addElement(np);
				else
					np.release();
			}
			netPlayersVector = now;
			reGroupTeam();
			break;
		}
		case GameState.CONN_SEND_POSITION: {
			int n = q.readShort();
			for (int i = 0; i < n; i++) {
				int id = q.readInt();
				short m = q.readShort(), x = scale(q.readShort()), y = scale(q.readShort());
				NetPlayerSprite np = findInNetPlayers(id);
				if (np == null)
					continue;
				if (np.mapId != m || m != currMapId) {
					np.mapId = m;
					np.x = x;
					np.y = y;
					np.wpList = null;
				} else {
					np.addWayPoint(x, y);
				}
			}
			break;
		}
		}
	}

	public static NetPlayerSprite findInNetPlayers(int id) {
		for (int i = 0; i < netPlayersVector.size(); i++) {
			NetPlayerSprite np = (NetPlayerSprite) netPlayersVector.elementAt(i);
			if (np.id == id)
				return np;
		}
		return null;
	}

	public static void release() {
		if (gameBattleVM != null)
			stopBattleVM();
		releaseTeam();
		for (int i = 0; i < netPlayersVector.size(); i++)
			((NetPlayerSprite) netPlayersVector.elementAt(i)).release();
		netPlayersVector.removeAllElements();
		NpcSprite[] old = npcs;
		for (int i = 0; old != null && i < old.length; i++)
			old[i].release();
		npcs = null;
		mapResource = null;
		doors = null;
		tileSet = null;
		if (player != null)
			player.release();
		player = null;
		npcPaoTable.clear();
		screenPaoTable.clear();
		paoLines.clear();
		currMapId = -1;
		GameState.isMapLoadOk = false;
		ImageUtil.releaseGameImages();
	}

	// ==================== team ====================
	public static void addTeamMember(NetPlayerSprite np) {
		teamMembers.addElement(np);
	}

	public static NetPlayerSprite findTeamMember(int id) {
		for (int i = 0; i < teamMembers.size(); i++) {
			NetPlayerSprite np = (NetPlayerSprite) teamMembers.elementAt(i);
			if (np.id == id)
				return np;
		}
		return null;
	}

	public static void removeTeamMember(int id) {
		NetPlayerSprite np = findTeamMember(id);
		if (np != null) {
			teamMembers.removeElement(np);
			np.teamRole = NetPlayerSprite.TEAM_ROLE_NONE;
			np.followMode = false;
			// A sprite still listed on the map keeps its reference there.
			if (!netPlayersVector.contains(np))
				np.release();
		}
	}

	public static void releaseTeam() {
		while (teamMembers.size() > 0)
			removeTeamMember(((NetPlayerSprite) teamMembers.elementAt(0)).id);
		teamMode = false;
		teamLeader = false;
		teamId = 0;
		teamLeaderId = 0;
		teamStatus = 0;
	}

	public static void reGroupTeam() {
		for (int i = 0; i < teamMembers.size(); i++) {
			NetPlayerSprite np = (NetPlayerSprite) teamMembers.elementAt(i);
			np.teamRole = np.id == teamLeaderId ? NetPlayerSprite.TEAM_ROLE_LEADER : NetPlayerSprite.TEAM_ROLE_MEMBER;
		}
	}

	/** The leader changed map: its following members go with it. */
	public static void moveTeamFollowToMap(short mapId, short x, short y) {
		for (int i = 0; i < teamMembers.size(); i++) {
			NetPlayerSprite np = (NetPlayerSprite) teamMembers.elementAt(i);
			if (np.followMode)
				updateTeamMemberInfo(np, mapId, x, y);
		}
	}

	public static void updateTeamMemberInfo(NetPlayerSprite np, short mapId, short x, short y) {
		np.mapId = mapId;
		np.x = x;
		np.y = y;
		np.wpList = null;
	}

	// ==================== drawing helpers ====================
	public static void draw3DString(Graphics g, String s, int x, int y, int anchor, int color) {
		draw3DString(g, s, x, y, anchor, color, 0, false);
	}

	/** Text in color over an edge color: a shadow 1 px down right, or with outline on all 4 sides. */
	public static void draw3DString(Graphics g, String s, int x, int y, int anchor, int color, int edgeColor,
			boolean outline) {
		g.setColor(edgeColor);
		if (outline) {
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		} else {
			g.drawString(s, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * A speech bubble at x, y (its bottom when up) with a tail to px, py; lines are cached per text
	 * and a null Graphics drops the cache entry.
	 */
	public static void drawStringPao(Graphics g, String text, int x, int y, int maxWidth, boolean up, int px, int py,
			int fontColor, int fillColor, int borderColor, int margin, int round) {
		if (g == null) {
			paoLines.remove(text);
			return;
		}
		String[] lines = (String[]) paoLines.get(text);
		if (lines == null) {
			lines = StaticUtils.formatText(text, maxWidth - margin * 2, GameState.font);
			paoLines.put(text, lines);
		}
		int w = 0;
		for (int i = 0; i < lines.length; i++)
			w = Math.max(w, GameState.font.stringWidth(lines[i]));
		w += margin * 2;
		int h = lines.length * GameState.LINE_HEIGHT + margin * 2;
		int by = up ? y - h : y;
		g.setColor(fillColor);
		g.fillRect(x, by, w, h);
		int tx = Math.max(x + 4, Math.min(px, x + w - 4));
		int ty = up ? by + h : by;
		for (int i = -3; i <= 3; i++)
			g.drawLine(tx + i, ty, px, py);
		g.setColor(borderColor);
		g.drawRect(x, by, w, h);
		g.drawLine(tx - 4, ty, px, py);
		g.drawLine(tx + 4, ty, px, py);
		g.setFont(GameState.font);
		g.setColor(fontColor);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], x + margin, by + margin + i * GameState.LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
	}
}
