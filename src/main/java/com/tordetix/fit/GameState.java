/*
 * Holds the client's global state (font metrics, the live connection, the queue of incoming
 * segments, server time) and the byte IDs that tag each packet. It also routes those packets.
 * tryConnect opens a socket or HTTP connection depending on the URL prefix. closeConnection and
 * exitGame put a CONN_BROKEN segment on the queue so the dispatch loop learns of the disconnect.
 * cycleSegments drains the queue under its lock, offers each segment to the UI handlers first, and
 * passes unclaimed ones to cycleSegment, which switches on the type. readPlayerData parses the
 * login payload in a fixed field order, and the drawing helpers all share the static font.
 */
package com.tordetix.fit;

import com.tordetix.io.UWAPConnection;
import com.tordetix.io.UWAPHttpConnection;
import com.tordetix.io.UWAPSegment;
import com.tordetix.io.UWAPSocketConnection;
import com.tordetix.sprite.NetPlayerSprite;
import com.tordetix.ui.GlobalVar;
import com.tordetix.ui.VM;
import com.tordetix.ui.VMUIManager;
import com.tordetix.util.StaticUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//###############################################################
//GameState类用于保存游戏的一些全局信息，如欢迎信息，字体字号等
//并控制连接，以及网络包分发等功能
//###############################################################
public class GameState {

  //-----下面是播放器与服务器通信包ID定义
  public final static byte CONN_BROKEN = -2;
  public final static byte CONN_ERROR = -1;

  public final static byte CONN_ACCOUNTREG = 1;
  public final static byte CONN_ACCOUNTREG_OK = 2;

  public final static byte CONN_ACTORCREATE = 3;
  public final static byte CONN_ACTORCREATE_OK = 4;

  public final static byte CONN_GET_ACTORLIST = 5;
  public final static byte CONN_GET_ACTORLIST_OK = 6;

  public final static byte CONN_PALYER_LOGIN = 7;
  public final static byte CONN_PALYER_LOGIN_OK = 8;

  public final static byte CONN_RELOGIN = 9;
  public final static byte CONN_RELOGIN_RESULT = 10;

  public final static byte CONN_OEM_TYPE_LIST = 125;
  public final static byte CONN_OEM_LIST = 126;
  public final static byte CONN_REQUEST_OEM_LIST = 126;
  public final static byte CONN_OEM_OK = 127;
  public final static byte CONN_OEM = 127;

  public final static byte CONN_GOTO = 11;
  public final static byte CONN_GET_FILE = 11;
  public final static byte CONN_SEND_POSITION = 12;
  public final static byte CONN_CHECK_VERSION = -87;
  public final static byte CONN_CHECK_VERSION_OK = -87;
  public final static byte CONN_NETSPEED_TEST = -79;
  public final static byte CONN_DOWNLOAD_FILE = -86;
  public final static byte CONN_DOWNLOAD_FILE_OK = -86;
  public final static byte CMCC_CHARGE = 13;
  public final static byte CMCC_CHARGE_OK = 13;
  public final static byte CONN_BILLING_OK = -51;

  public final static byte MESSAGE_BATTLEANIMATE = -3;

  public final static byte CONN_BBS_POST = 14;
  public final static byte CONN_BBS_POST_OK = 15;

  public final static byte CONN_BBS_GET_LIST = 16;
  public final static byte CONN_GET_BBS_LIST = 16;
  public final static byte CONN_GET_BBS_CONTENT = 17;
  public final static byte CONN_BBS_CONTENT = 18;
  public final static byte CONN_FACE_LIST = 19;

  public final static byte CONN_MAIL_POST = 24;
  public final static byte CONN_MAIL_POST_OK = 24;
  public final static byte CONN_MAIL_GET_LIST = 25;
  public final static byte CONN_MAIL_LIST = 25;
  public final static byte CONN_GET_MAIL_CONTENT = 26;
  public final static byte CONN_MAIL_CONTENT = 26;
  public final static byte CONN_GET_ATTACHMENT = 27;
  public final static byte CONN_GET_ATTACHMENT_OK = 27;
  public final static byte CONN_DELETE_MAIL = 28;
  public final static byte CONN_NEWMAIL = 29;
  public final static byte CONN_QUICK_REG = 30;

  public final static byte CONN_REQUEST_FRIEND_LIST = 31;

  public final static byte CONN_USE_ITEM = 33;
  public final static byte CONN_BATTLE_RESULT = 34;

  public final static byte CONN_EQU_CHANGED = 70;
  public final static byte CONN_EQU_CHANGED_OK = 71;

  public final static byte CONN_UPLOAD = 55;
  public final static byte CONN_UPLOAD_OK = 56;
  public final static byte CONN_ISHOP_LIST = 57;
  public final static byte CONN_ISHOP_TRADE = 58;
  public final static byte CONN_SNEAK_ATTACK = 59;

  public final static byte CONN_TOUCH_NPC = 23;

  public final static byte CONN_AUCTION_ITEM = 121;
  public final static byte CONN_AUCTION_ITEM_OK = 121;
  public final static byte CONN_DESC = 102;
  public final static byte CONN_ABILITY_LIST = 105;
  public final static byte CONN_LEARN_ABILITY = 106;
  public final static byte CONN_LEARN_ABILITY_OK = 107;
  public final static byte CONN_TASK_COMPLETED = 108;
  public final static byte CONN_TASK_COMPLETED_OK = 108;

  public final static byte CONN_PK_ROUND_END = 67;

  public final static byte CONN_REFRESH = 80;
  public final static byte CONN_COMMAND = 81;
  public final static byte CONN_MESSAGE = 82;

  public final static byte CONN_LOOK_EQU = 83;
  public final static byte CONN_LOOK_EQU_OK = 83;
  public final static byte CONN_REQUEST_ITEM_LINK = 84;
  public final static byte CONN_STORE_ITEM_LIST = 85;

  public final static byte CONN_GENERIC_LIST = 68;
  public final static byte CONN_GENERIC_CONTENT = 69;

  public final static byte CONN_GATHER = 95;
  public final static byte CONN_GATHER_OK = 96;
  public final static byte CONN_GATHER_RESULT = 97;
  public final static byte CONN_LEARN_SKILL = 98;
  public final static byte CONN_LEARN_SKILL_OK = 99;
  public final static byte CONN_SKILL_LIST = 100;
  public final static byte CONN_GET_DESC = 101;
  public final static byte CONN_PRODUCT = 103;
  public final static byte CONN_AUCTION_REQUEST_ITEM_DESC = 119;
  public final static byte CONN_AUCTION_ITEM_DESC = 119;

  public final static byte CONN_SHOP_MONEY_CHANGE = 115;
  public final static byte CONN_SHOP_MONEY_CHANGE_OK = 115;
  public final static byte CONN_SHOP_CHANGE = 116;
  public final static byte CONN_SHOP_CHANGE_OK = 116;
  public final static byte CONN_AUCTION_TYPE_LIST = 117;
  public final static byte CONN_REQUEST_AUCTION_LIST = 118;
  public final static byte CONN_AUCTION_LIST = 118;
  public final static byte CONN_AUCTION_PRICE = 120;
  public final static byte CONN_AUCTION_PRICE_OK = 120;
  public final static byte CONN_BUY_MATERIAL_TYPE_LIST = 122;
  public final static byte CONN_REQUEST_BUY_MATERIAL_LIST = 123;
  public final static byte CONN_BUY_MATERIAL_LIST = 123;
  public final static byte CONN_SELL_MATERIAL = 124;
  public final static byte CONN_SELL_MATERIAL_OK = 124;

  public final static byte CONN_SHOP_CREATE_OK = 110;
  public final static byte CONN_SHOP_LIST = 111;

  public final static byte CONN_REQUEST_SHOP_ITEM_LIST = 112;
  public final static byte CONN_SHOP_ITEM_LIST = 112;
  public final static byte CONN_SHOP_ADD_ITEM = 113;
  public final static byte CONN_SHOP_ADD_ITEM_OK = 113;
  public final static byte CONN_SHOP_REMOVE_ITEM = 114;
  public final static byte CONN_SHOP_REMOVE_ITEM_OK = 114;

  public final static byte CONN_PET_FEED = -117;
  public final static byte CONN_USE_PET = -118;
  public final static byte CONN_USE_PET_OK = -118;
  public final static byte CONN_REPAIRE = -113;
  public final static byte CONN_REPAIRE_OK = -113;
  public final static byte CONN_REPAIRE_LIST = -114;
  public final static byte CONN_EQUIP_DESC = -55;

  public final static byte CONN_ADD_PET_POINT = -120;
  public final static byte CONN_ADD_PET_POINT_OK = -120;
  public final static byte CONN_BUY_PET_POINT = -119;

  /**
   * The cast wraps 190 into the signed byte range, giving -66.
   */
  public final static byte CONN_KILL_SERVER = (byte) 190;

  /**
   * Starts as the small system font; resizeFontSize replaces it and recomputes CHAR_HEIGHT,
   * LINE_HEIGHT and CHAR_WIDTH, so code should read these fields rather than cache them.
   */
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static int CHAR_HEIGHT = font.getHeight();
  public static int LINE_HEIGHT = CHAR_HEIGHT;
  /**
   * Width is measured on a CJK ideograph, whose advance is at least as wide as typical Latin
   * glyphs in most fonts.
   */
  public static int CHAR_WIDTH = font.charWidth('白');

  /**
   * Queue of incoming UWAPSegment objects, filled through addSegment and emptied in batches by
   * cycleSegments; it is locked while being drained.
   */
  public static Vector segments = new Vector();
  public static boolean gameIsOk = false;
  /**
   * Filled by readPlayerData from the string that follows the player's data in the login payload.
   */
  public static String serverTip = "";
  public static UWAPConnection connection = null;

  /**
   * Set only by the CONN_SYNCTIME case, together with lastSyncTime, so the pair records the
   * server's value and the local clock reading at the moment it arrived.
   */
  public static int serverTime = 0;
  public static long lastSyncTime = getCurrentTimeMillis();

  public static final String REVISION = "PiP";

  /**
   * True only while exitGame runs; its finally block resets it even if a step throws.
   */
  public static boolean logouting = false;
  /**
   * readPlayerData clears this flag at the start of each login; this class never sets it true.
   */
  public static boolean isMapLoadOk = false;

  public static final String VERSION = "5.3";

  public final static short NPC_SHOWNAME_SPACE = 50;

  /**
   * Index 0 is 0; drawBoxWithString ORs index 7 with 0xFF000000 to turn the RGB value into an
   * opaque ARGB colour.
   */
  public static final int[] EDGE_COLOR = new int[]{
    0, 0x00D09C2F, 0x00004E5C, 0x00BFCFBF,
    0x008A988A, 0x00BAD99B, 0x00BFCFBF,
    0x008A988A, 0x00BAD99B
  };

  /**
   * Uses the MIDlet-Version application property when present, otherwise the fixed VERSION string
   * "5.3".
   */
  public static final String versionString = iTimesMIDlet.instance.getAppProperty(
    "MIDlet-Version") == null ? VERSION : iTimesMIDlet.instance.getAppProperty(
    "MIDlet-Version");
  /**
   * Evaluated once at class initialisation through getChannelCode, so later changes to the system
   * property have no effect.
   */
  public static String channelCode = getChannelCode();
  public static String downloadCode = "                    ".trim();

  /**
   * If the platform property is missing, string concatenation yields "/null" rather than throwing.
   */
  public static final String jvmCode = "/" + System.getProperty(
    "microedition.platform");

  public final static byte TYPE_NPC = 0;
  public final static byte TYPE_MONSTER = 1;
  public final static byte TYPE_RESOURCE = 2;
  public final static byte TYPE_MONSTERICON = 3;
  public final static byte TYPE_ITEMNPC = 4;
  public final static short GET_FILE_STAGE = 1;
  public final static short GET_FILE_TASK = 2;

  /**
   * Cuts exactly count fields, each ended by TASK_DIVID. Example: count 2 with "a#b#c" gives
   * ["a","b"], and the trailing "c" is dropped. If fewer than count separators exist, indexOf
   * returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
   */
  public static String[] splitTaskString(int count, String cons) {

    String[] re = new String[count];
    int k;

    for (int i = 0; i < count; i++) {
      k = cons.indexOf(TASK_DIVID);
      re[i] = cons.substring(0, k);
      cons = cons.substring(k + 1);
    }
    return re;
  }

  /**
   * Declared below its user, but as a compile-time string constant it is inlined, so declaration
   * order does not matter.
   */
  public final static String TASK_DIVID = "#";

  public final static byte CONN_TEAM_CREATE = 38;
  public final static byte CONN_TEAM_CREATE_OK = 39;
  public final static byte CONN_TEAM_INVITE = 40;
  public final static byte CONN_TEAM_INVIT_RESULT = 41;
  public final static byte CONN_TEAM_JOIN_OK = 42;
  public final static byte CONN_TEAM_JOIN_FAIL = 43;
  public final static byte CONN_TEAM_LEAVE = 44;

  public final static byte CONN_BATTLE_REQUEST = 45;
  public final static byte CONN_BATTLE_INIT = 46;
  public final static byte CONN_BATTLE_JOIN = 47;
  public final static byte CONN_BATTLE_JOIN_RESULT = 48;
  public final static byte CONN_BATTLE_START = 49;
  public final static byte CONN_BATTLE_ABORT = 50;
  public final static byte CONN_BATTLE_FIGHT = 51;

  public final static byte CONN_BATTLE_ROUND_END = 52;

  public final static byte CONN_PK_REQUEST = 60;
  public final static byte CONN_PK_CREATED = 61;
  public final static byte CONN_PK_CANCEL = 62;
  public final static byte CONN_PK_REFUSE = 63;
  public final static byte CONN_PK_OK = 64;
  public final static byte CONN_PK_START = 65;
  public final static byte CONN_PK_FIGHT = 66;

  public final static byte CONN_GET_ITEM = 94;
  public final static byte CONN_LOGIN = 77;
  public final static byte CONN_LOGINOK = 78;
  public final static byte CONN_CHAT_MESSAGE = 72;
  public final static byte CONN_CHAT_OPTION = 73;
  public final static byte CONN_CHATFAVORITE_LIST = 74;
  public final static byte CONN_CHATFAVORITE_DESC = 75;
  public final static byte CONN_CHANGE_CHATFAVORITE = 76;

  public final static byte CONN_SYNCTIME = 90;

  public final static byte CONN_ADD_POINT = 89;
  public final static byte CONN_ADD_POINT_OK = 89;

  public final static byte CONN_CHANGE_OPTION = -115;

  public final static byte CONN_REQUEST_TASK_DESC = 88;
  public final static byte CONN_REQUEST_TASK_DESC_OK = 88;

  public final static byte CONN_DELETE_USER = -116;
  public final static byte CONN_DELETE_USER_OK = -116;

  public final static byte CONN_FRIEND_STATUS = -122;

  public final static byte CONN_ADD_PROPERTY_POINT = 36;

  public final static byte CONN_REQUEST_TONG_MEMBERS = -125; //83
  public final static byte CONN_TONG_MEMBERS_LIST = -125;
  public final static byte CONN_TONG_GRANT = -124;
  public final static byte CONN_TONG_GRANT_OK = -124;
  public final static byte CONN_TONG_MODIFY_TITLE = -123;
  public final static byte CONN_TONG_CREATE_OK = -126;

  public final static byte CONN_TASK_ABANDON = -121;
  public final static byte CONN_TASK_ABANDON_RESULT = -121;

  public final static byte CONN_ADD_BLACK = 91;
  public final static byte CONN_ADD_FRIEND = 87;
  public final static byte CONN_ADD_FRIEND_OK = 87;

  public final static byte CONN_STORE_TRADE = 86;
  public final static byte CONN_STORE_TRADE_OK = 86;

  public static void exitGame(String serverMsg, boolean backupData) {
    // Raising logouting first marks the whole teardown as in progress for the duration of the
    // call.
    logouting = true;
    try {
      // When requested, player data is uploaded first and given one second to be sent before the
      // connection is closed below.
      if (backupData) {
        World.uploadPlayerData(true);
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {
        }
      }

      gameIsOk = false;
      // closeConnection also queues a CONN_BROKEN "#" segment, but the removeAllElements call
      // below discards it together with any unprocessed packets.
      closeConnection();
      try {
        // The 500 ms pause after closing comes before World.release and the UI teardown.
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
      }
      World.release();
      VMUIManager.closeAllUI(null, 0);
      // Nulling both VM references makes readPlayerData reload the game_main UI on the next login.
      World.gameMainVM = null;
      World.gameBattleVM = null;
      segments.removeAllElements();
      UWAPSegment q;
      // With a message, exactly one CONN_BROKEN segment carrying it is left in the emptied queue
      // for the next cycleSegments pass; with null, the queue stays empty.
      if (serverMsg != null) {
        q = new UWAPSegment(CONN_BROKEN);
        try {
          // A failure while writing the message is ignored; the segment is still flushed and
          // queued, possibly without its text.
          q.writeString(serverMsg);
        }
        catch (Exception ex) {
        }
        q.flush();
        segments.addElement(q);
      }
    }
    finally {
      logouting = false;
      // Runs even after an exception, so a failed logout still resets key states and the logout
      // flag.
      World.clearKeyStates();
    }
  }

  public static void drawBoxWithString(Graphics g, int x, int y, int w, int h, String desc, boolean canUse) {
    // The text starts EDGE_WIDTH + BOX_MARGIN = 5 pixels inside the box on both axes, clear of the
    // drawn edge.
    ImageUtil.drawBox(g, x, y, w, h, 0xFF000000 | EDGE_COLOR[7]);
    drawShadowString(g, desc, x + EDGE_WIDTH + BOX_MARGIN, y + EDGE_WIDTH + BOX_MARGIN, canUse);
  }

  public final static int EDGE_WIDTH = 3;

  public final static int BOX_MARGIN = 2;
  /**
   * 3 * 2 + 2 * 2 = 10 pixels, the inset on both sides of one axis combined.
   */
  public final static int BOX_MARGIN_TOTAL = EDGE_WIDTH * 2 + BOX_MARGIN * 2;

  public static void tryConnect(String url) throws Exception {
    // Any previous connection is closed first, which queues a CONN_BROKEN "#" segment before the
    // new link starts.
    closeConnection();
    UWAPConnection c = null;
    try {
      // Any URL beginning with "socket" gets a socket connection; every other URL is treated as
      // HTTP.
      if (url.startsWith("socket")) {
        c = new UWAPSocketConnection(url);
      } else {
        c = new UWAPHttpConnection(url);
      }
      connection = c;
      // Clearing the local reference once the connection is stored in the field keeps the finally
      // block from closing the live connection; if start() throws, the exception propagates and
      // the field still holds that connection.
      c = null;
      connection.start();
    }
    finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public static void closeConnection() {
    if (connection != null) {
      // The field is cleared before close() so sendRequest already sees null and stops writing to
      // the closing link.
      UWAPConnection tmp = connection;
      connection = null;
      tmp.close();
      try {
        // A CONN_BROKEN segment with body "#" is queued so the dispatch loop learns of the
        // disconnect; with no open connection nothing is queued, so a second call adds nothing.
        UWAPSegment q = new UWAPSegment(GameState.CONN_BROKEN);
        q.writeString("#");
        q.flush();
        addSegment(q);
      }
      catch (IOException ex) {
      }
    }
  }

  public static void addSegment(UWAPSegment q) {
    segments.addElement(q);
  }

  /**
   * Returns the segment's serial even when no connection exists; in that case the segment is
   * silently not sent.
   */
  public static int sendRequest(UWAPSegment q) {
    if (connection != null)
      connection.writeSegment(q);
    return q.serial;
  }

  //处理数据请求队列
  public static void cycleSegments() {
    UWAPSegment[] segs;
    // The queue is copied and emptied under its lock, so segments added while handlers run wait
    // for the next call instead of being processed in this pass.
    synchronized (segments) { // the connection thread adds segments meanwhile
      segs = new UWAPSegment[segments.size()];
      segments.copyInto(segs);
      segments.removeAllElements();
    }
    for (int i = 0; i < segs.length; i++) {
      UWAPSegment q = segs[i];
      // reset() before each reader lets the UI handlers and then cycleSegment both parse the
      // segment from its start, and World.nextPacket exposes it only while it is being handled.
      q.reset();
      World.nextPacket = q;
      try {
        VMUIManager.handleSegment(q); //check the cycle ui
        if (!q.handled) {
          q.reset();
          cycleSegment(q);
        }
      }
      finally {
        // Cleared in finally so a handler that throws does not leave a stale packet visible; the
        // exception still aborts the rest of the batch.
        World.nextPacket = null;
      }
    }
  }

  /**
   * Fields must arrive in this order: int player ID, string name, an ignored int, short map ID,
   * short x, short y, byte-array backup, two ignored ints, byte-array skills, then string
   * serverTip and byte camp. The game_main UI is loaded and game images prepared before any
   * callback needs them.
   */
  public static void readPlayerData(UWAPSegment p) {
    String name;
    short mapID;
    short mapX, mapY;
    isMapLoadOk = false;

    if (World.gameMainVM == null) {
      VMUIManager.loadUI("game_main", true);
      World.gameMainVM = VMUIManager.findVM("game_main").vm;
    }
    ImageUtil.loadGameImages();
    byte[] backup, skill;
    int playerID = p.readInt();

    name = p.readString();
    p.readInt();
    mapID = p.readShort();
    mapX = p.readShort();
    mapY = p.readShort();
    // With world scaling on, coordinates are treated as percentages of worldScaleSize, multiplied
    // before dividing to keep integer precision: size 150 and mapX 200 give 150 * 200 / 100 = 300.
    if (World.worldScale) {
      World.initPlayer(World.worldScaleSize * mapX / 100, World.worldScaleSize * mapY / 100);
    } else {
      World.initPlayer(mapX, mapY);
    }
    backup = p.readBytes();
    p.readInt();
    p.readInt();
    skill = p.readBytes();

    VM vm = World.getVM();
    // Each VM callback runs while holding the VM object's monitor; initSkillTable runs only after
    // readPlayer has received the skill bytes.
    synchronized (vm) {
      vm.callback("readPlayer", new int[]{VM.makeTempObject(name), VM.makeTempObject(backup), VM.makeTempObject(skill)});
    }
    World.player.initSkillTable();
    World.player.playerID = playerID;
    serverTip = p.readString();
    byte camp = p.readByte();
    synchronized (vm) {
      vm.callback("readPlayerCamp", new int[]{camp});
    }

    //当前所在地图，坐标
    GlobalVar.setGlobalValue("NextMapID", mapID);
    if (World.worldScale) {
      GlobalVar.setGlobalValue("NextX", World.worldScaleSize * mapX / 100);
      GlobalVar.setGlobalValue("NextY", World.worldScaleSize * mapY / 100);
    } else {
      GlobalVar.setGlobalValue("NextX", mapX);
      GlobalVar.setGlobalValue("NextY", mapY);
    }
    GlobalVar.setGlobalValue("IsMapXY", 0);

  }

  //最外层的消息
  public static void cycleSegment(UWAPSegment q) {
    switch (q.type) {
      case CONN_DOWNLOAD_FILE: {
        StaticUtils.recvGetFile(q);
        break;
      }
      case CONN_NETSPEED_TEST: {
        byte[] cons = q.readBytes();
        // The payload is a timestamp echoed back and decoded by getNumber; the round-trip delay is
        // bucketed: under 1000 ms gives 0, under 2000 gives 1, under 4000 gives 2, anything else
        // 3. A delay of 2500 ms gives level 2.
        long dif = getCurrentTimeMillis() - UWAPSegment.getNumber(cons, 0, cons.length);
        if (dif < 1000)
          World.netSpeedLevel = 0;
        else if (dif < 2000) {
          World.netSpeedLevel = 1;
        }
        else if (dif < 4000) {
          World.netSpeedLevel = 2;
        }
        else
          World.netSpeedLevel = 3;
        break;
      }

      case CONN_PALYER_LOGIN_OK:
        // The whole segment is stored unparsed in a global for the loading UI to read, rather than
        // being read here.
        GlobalVar.setGlobalValue("LoginPlayerData", q);
        VMUIManager.loadUI("ui_loading", true);
        break;

      case CONN_RELOGIN_RESULT:
        byte extResult = q.readByte();

        // Result 0 restores the session: the game is marked running, position is resent, a
        // team-leave with mode 2 is sent and the local team released, and any battle in progress
        // is ended. Other results change nothing.
        if (extResult == 0) {
          gameIsOk = true;
          World.requestSendPosition();
          World.sendRequest(CONN_TEAM_LEAVE
            , new Object[]{new Integer(World.teamId), new Integer(0), new Byte((byte)2)}
            , false);
          World.releaseTeam();
          try {
            // nowBattle below zero means no battle; an exception from endBattle is swallowed so
            // the reconnect completes.
            if (!(World.nowBattle < 0)) {
              World.endBattle(false);
            }
          }
          catch (Exception e) {

          }
        }

        break;
      // These types are forwarded to World; CONN_GET_FILE shares value 11 with CONN_GOTO and is
      // handled the same way.
      case CONN_GOTO:
      case CONN_REFRESH:
      case CONN_SEND_POSITION:
        World.cycleSegment(q);
        break;

      case GameState.CONN_TEAM_CREATE_OK: {
        // The local player becomes leader with status 1, and a NetPlayerSprite copy of them is
        // added as the first member in follow mode.
        World.teamId = q.readInt();
        World.teamMode = true;
        World.teamLeader = true;
        World.teamStatus = 1;
        World.teamLeaderId = World.player.playerID;
        NetPlayerSprite np = new NetPlayerSprite();
        np.id = World.teamLeaderId;
        np.followMode = true;
        np.teamRole = NetPlayerSprite.TEAM_ROLE_LEADER;
        np.mapId = World.currMapId;
        np.x = World.player.x;
        np.y = World.player.y;
        np.petCurrent = World.player.petCurrent;
        np.setName(World.player.getName());
        np.face = World.player.face;
        World.addTeamMember(np);
        break;}

      case GameState.CONN_TEAM_JOIN_OK:{
        // Reads a count byte, then for each member an int ID, a join byte and a name. The first
        // entry is taken as the leader, and join 0 means not following.
        World.teamId = q.readInt();
        int count = q.readByte();
        NetPlayerSprite nm, np;
        for (int i = 0; i < count; i++) {
          int pid = q.readInt();
          byte join = q.readByte();
          String name = q.readString(); //对方名字
          nm = World.findInNetPlayers(pid);
          // The local player's own entry is skipped only when they already lead; otherwise an
          // existing net sprite is reused with addRef, or a new one is made with the player's own
          // position, or with mapId -1 and a zero position for others.
          if (pid != World.player.playerID || !World.teamLeader) {
            if (nm != null) {
              np = nm;
              np.addRef();
            } else {
              np = new NetPlayerSprite();
              np.id = pid;
              if (pid == World.player.playerID) {
                np.mapId = World.currMapId;
                np.x = World.player.x;
                np.y = World.player.y;
                np.petCurrent = World.player.petCurrent;
                np.face = World.player.face;
              }
              else {
                np.mapId = -1;
                np.x = 0;
                np.y = 0;
                np.face = 0;
              }
            }

            if (i == 0) {
              World.teamLeaderId = pid;
              np.teamRole = NetPlayerSprite.TEAM_ROLE_LEADER;
            } else {
              np.teamRole = NetPlayerSprite.TEAM_ROLE_MEMBER;
            }
            if (join == 0) {
              np.followMode = false;
            } else {
              np.followMode = true;
            }

            np.setName( name);
            World.addTeamMember(np);
            // Only sprites created here for other players are added to netPlayersVector; reused
            // ones are already tracked.
            if (nm == null && pid != World.player.playerID)
              World.netPlayersVector.addElement(np);
          }

        }

        World.reGroupTeam();
        // A player who was not yet in team mode joins as an ordinary member with status 0.
        if (!World.teamMode) {
          World.teamMode = true;
          World.teamLeader = false;
          World.teamStatus = 0;
        }

        break;}
      case GameState.CONN_TEAM_LEAVE:{
        // Reads team ID, member ID and mode; mode 2 means the member left, 1 turns following on
        // and any other value turns it off.
        int teamId = q.readInt();
        int leaveId = q.readInt();
        byte mode = q.readByte();
        String msg;

        if (mode == 2) {
          NetPlayerSprite nm = World.findTeamMember(leaveId);
          if (nm != null) {
            msg = nm.getName() + "\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d"; //已经离开队伍";


            if (nm.id == World.teamLeaderId) {
              //队伍已解散
              msg += "\uff0c\u60a8\u7684\u961f\u4f0d\u5df2\u89e3\u6563"; //，您的队伍已解散";
              // When the leader leaves, a following player on the same map walks to the leader's
              // last known spot before the team is released.
              if (nm.mapId == World.currMapId && World.teamStatus==1) {
                World.player.addWayPoint(nm.x, nm.y);
              }
              World.releaseTeam();
            } else {
              World.removeTeamMember(nm.id);
            }

            GameEvent.showMessage(msg, (byte)0);
          }
        } else {
          NetPlayerSprite nm = World.findTeamMember(leaveId);
          if (nm != null) {
            // Turning follow mode on drops the member's old waypoint list so it starts tracking
            // anew.
            if (mode == 1) {
              nm.followMode = true;
              nm.wpList = null;
            } else {
              nm.followMode = false;
            }
            NetPlayerSprite ml = World.findTeamMember(World.teamLeaderId);
            if (ml != null && ml.mapId == World.currMapId) {
              // For any follow change to the local player while the leader shares the map, the
              // path is replaced with one waypoint at the leader's position.
              if (leaveId == World.player.playerID) { //清空所有路径并跟随
                World.player.wpList = null;
                World.player.addWayPoint(ml.x, ml.y);
              }
            }

            if (leaveId == World.player.playerID) {
              if (mode == 1)
                World.teamStatus = 1;
              else
                World.teamStatus = 0;
            }

          }
        }

        World.reGroupTeam();
        break;}

      case CONN_BATTLE_INIT:
        // The battle VM must be started before the callback; the segment is passed to the script
        // as a temporary object for it to parse.
        World.startBattleVM();
        synchronized (World.gameBattleVM) {
          World.gameBattleVM.
            callback("Battle_InitServer",
            new int[]{VM.makeTempObject(q)});
        }
        break;

      case CONN_BATTLE_JOIN_RESULT: {
        byte result = q.readByte();
        String cause = q.readString();

        // A non-zero result shows the server's reason, stops the battle VM and hides the monster
        // at battleMonsterIndex.
        if (result != 0) {
          GameEvent.showMessage(cause, (byte)0);
          World.stopBattleVM();
          World.getMonster(World.battleMonsterIndex).setVisible(false);
        }
        break;
      }
      case GameState.CONN_PK_CREATED: {
        // A PK challenge ends any battle already in progress (nowBattle zero or above).
        if (World.nowBattle >= 0) {
          World.endBattle(false);
        }
        break;}
      case CONN_PK_START: {
        World.startBattleVM();
        synchronized (World.gameBattleVM) {
          World.gameBattleVM.
            callback("Battle_InitPK", new int[]{VM.makeTempObject(q)});
        }
        World.pkBattle = true;
        break; }

      case GameState.CONN_SYNCTIME:
        serverTime = q.readInt();
        lastSyncTime = getCurrentTimeMillis();
        break;
      case GameState.CONN_TASK_COMPLETED_OK: {
        // Reads task ID, level and level-up flag in wire order; the segment's serial is passed
        // along to the task VM.
        short taskid = q.readShort();
        short level = q.readShort();
        boolean levelup = q.readBoolean();
        World._gtvm.endTaskResult(taskid, q.serial, levelup);
        break; }
      default:
    }
  }



  public static String getModel() {

  // Only screens within 320 by 480 on both axes count as normal: 320x480 gives "AndroidNormal",
  // 480x800 gives "AndroidLarge".
  return World.fullScreenWidth<=320 && World.fullScreenHeight <=480?
    "AndroidNormal" : "AndroidLarge" ;
  }

  public static String getPkgFileTypes() {
    return "pkgem";
  }

  public static void drawShadowString(Graphics g, String s, int x, int y
    , boolean canUse) {
    // Usable entries are drawn in yellow 0xFFFF00, others in white.
    drawShadowString(g, s, x, y, canUse ? 0xFFFF00 : 0xFFFFFF);
  }

  public static void drawShadowString(Graphics g, String s, int x, int y
    , int color) {
    drawShadowString(g, s, x, y, Graphics.TOP | Graphics.LEFT, color);
  }

  public static void drawShadowString(Graphics g, String s, int x, int y
    , int anchor, int color) {
    g.setFont(font);
    // The black shadow, one pixel right and down and drawn before the text, is skipped only for
    // very dark colours: blue and green at most 80 and red at most 10. Example: 0x000050 has blue
    // 80 and gets no shadow.
    if ((color & 255) > 80 || ( (color >> 8) & 255) > 80
        || ( (color >> 16) & 255) > 10) {
      g.setColor(0);
      g.drawString(s, x + 1, y + 1, anchor);
    }
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public static void drawBackGround(Graphics g, int x, int y, int w, int h
                                    , boolean drawLine
                                    , int rectColor, int rectBgColor, int lineColor) {
    if (g == null) {
      return;
    }

    //画最外层
    g.setColor(rectColor);
    // drawRect covers w+1 by h+1 pixels, so the fill at (x+1, y+1) with size w-1 by h-1 lies
    // exactly inside the outline.
    g.drawRect(x, y, w, h);

    //画背景区域
    g.setColor(rectBgColor);
    g.fillRect(x + 1, y + 1, w - 1, h - 1);
    // 画线
    if (drawLine) {
      g.setColor(lineColor);
      // The separator sits a button height plus 3 pixels above the bottom edge, leaving room for a
      // button row.
      g.drawLine(x + 1, y + h - ImageUtil.getButtonHeight(0) - 3,
                 x + w - 1, y + h - ImageUtil.getButtonHeight(0) - 3);
    }
  }

  public static long getCurrentTimeMillis() {
    return System.currentTimeMillis();
  }

  public static void resizeFontSize() {
    font = null;
    // Requests a fixed pixel size instead of a SIZE_ constant, then recomputes every derived
    // metric so boxes and line spacing follow the new font.
    font = Font.getFont(Font.FACE_SYSTEM,
                                   Font.STYLE_PLAIN, 14);

    CHAR_HEIGHT = font.getHeight();
    LINE_HEIGHT = CHAR_HEIGHT;
    // Width is now measured with stringWidth on a different CJK ideograph, so it can differ from
    // the startup value.
    CHAR_WIDTH = font.stringWidth("国");
  }

  public static String getChannelCode(){
    // Uses the ChannelCode system property and strips at most one surrounding double quote from
    // each end: "\"ABC\"" becomes "ABC". A missing property yields the fixed default.
    String ChannelCode=System.getProperty("ChannelCode");
    if (ChannelCode == null)
      ChannelCode = "CCCCCPiP";
    else {
      if (ChannelCode.startsWith("\"")) {
        ChannelCode = ChannelCode.substring(1);
      }
      if (ChannelCode.endsWith("\"") && ChannelCode.length() > 0) {
        ChannelCode = ChannelCode.substring(0, ChannelCode.length() - 1);
      }
    }
    return ChannelCode;
  }

}
