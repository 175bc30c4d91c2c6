/*
 * Keeps game resources in layers: an in-memory database of built objects, a main database of raw
 * bytes with a queue of pending saves in front of it, and files bundled with the client as listed
 * in client.data. Lookups try memory first, then pending saves, then the main database, then
 * bundled files. The file-name suffix decides whether the bytes become an image set, an animation
 * or raw bytes, and ready results are kept in memory. A missing resource is requested from the
 * server once. recvResource later builds it, queues it for saving and hands it to the game through
 * notifyGame. Animations still missing images wait in the request table until completeAnimate
 * finishes them, and startSave writes the queue to the main database on its own thread.
 */
package com.tordetix.resource;

import com.tordetix.engine.ImageSet;
import com.tordetix.engine.PipAnimateSet;
import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.io.UWAPSegment;
import com.tordetix.ui.VMUIManager;
import com.tordetix.util.FileUtil;
import com.tordetix.util.StaticUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceCache
    implements Runnable {
  /**
   * Type codes chosen by getFileType from the name suffix; any name without a .ps, .pip, .png or
   * .ctn suffix gets FILE_TYPE_ETF.
   */
  private static final byte FILE_TYPE_PS_IMAGE = 1;
  private static final byte FILE_TYPE_PIP_IMAGE = 2;
  private static final byte FILE_TYPE_PNG_IMAGE = 3;
  private static final byte FILE_TYPE_CTN = 4;
  private static final byte FILE_TYPE_ETF = 5;
  private static final byte FILE_TYPE_STAGE = 6;
  /**
   * Set by initResourceCache from the bytes of client.data.
   */
  public static byte clientDataCRC;

  private static final String PREFIX_NPC = "n";
  private static final String PREFIX_MONSTER = "m";
  private static final String PREFIX_MONSTER_GROUP = "mi/";

  /**
   * Static, so it is shared by every instance; it holds PS image names deferred while
   * World.mapInLoading is true, and using the name as both key and value merges repeated requests.
   */
  private static final Hashtable requestPSImageCache = new Hashtable();

  private ResourceDatabaseRMS mainDB;
  private ResourceDatabaseMemory memoryDB;
  /**
   * Names still awaiting data; the value is an Integer file type right after a server request, or
   * the partially ready PipAnimateSet still waiting for images.
   */
  private Hashtable requestTable;
  /**
   * Same keys as requestTable, holding the scale settings to use when the requested data arrives.
   */
  private Hashtable requestTableScale;
  /**
   * Bundled file name mapped to its Integer version, as read from client.data.
   */
  private Hashtable clientFileTable;
  /**
   * Name mapped to Object[]{raw bytes, Integer version, Integer hit count}; addSaveRequest and run
   * both lock on this table.
   */
  private Hashtable saveRequest;
  private int syncPercent;
  private boolean saving;
  /**
   * When true, recvResource writes raw bytes straight to mainDB and builds nothing.
   */
  private boolean inSync;

  public ResourceCache() {
    // Start ids and size limits for the two databases: 200 * 1024 = 204800 for the main one and
    // 1000 * 1024 = 1024000 for the memory one.
    int mainDatabaseStartId = 16;
    int noTruncMainDatabaseSize = 200 * 1024;
    int memoryDatabaseStartId = 1;
    int noTruncMemoryDatabaseSize = 1000 * 1024;
    mainDB = new ResourceDatabaseRMS(mainDatabaseStartId, noTruncMainDatabaseSize, "itimes_db_", false, false, true);
    memoryDB = new ResourceDatabaseMemory(memoryDatabaseStartId, noTruncMemoryDatabaseSize, "itimes_memory", true, true,
                                          true);

    requestTable = new Hashtable();
    requestTableScale = new Hashtable();
    clientFileTable = new Hashtable();
    saveRequest = new Hashtable();
    syncPercent = 0;
    inSync = false;
    saving = false;
  }

  /**
   * Must run before any lookup so that clientFileTable and the database information are loaded; it
   * also drops every pending request and queued save.
   */
  public void initResourceCache() {
    byte[] clientData = FileUtil.findResource("client.data");

    // client.data의 CRC를 저장해 둔다.
    clientDataCRC = StaticUtils.getBytesCRC(clientData);
    clientFileTable.clear();
    ByteArrayInputStream bis = new ByteArrayInputStream(clientData);
    DataInputStream dis = new DataInputStream(bis);
    try {
      // client.data holds an int count followed by that many UTF name and int version pairs; a
      // read error stops parsing silently and keeps the entries read so far.
      int count = dis.readInt();
      for (int i = 0; i < count; i++) {
        String name = dis.readUTF();
        Integer version = new Integer(dis.readInt());
        clientFileTable.put(name, version);
      }
    }
    catch (Exception e) {}

    mainDB.loadInformation();
    memoryDB.loadInformation();
    requestTable.clear();
    requestTableScale.clear();
    saveRequest.clear();
    requestPSImageCache.clear();
    inSync = false;
    saving = false;
  }

  /**
   * Issues the PS image requests deferred during map loading, using the world scale in effect now,
   * then forgets them.
   */
  public void procRequestPSImageCache() {
    if (requestPSImageCache.size() <= 0) {
      return;
    }

    Enumeration enu = requestPSImageCache.keys();
    while (enu.hasMoreElements()) {
      requestImageSet( (String) enu.nextElement(), World.worldScale, World.worldScaleSize);
    }
    requestPSImageCache.clear();
  }

  public boolean saving() {
    return saving;
  }

  /**
   * 별도 스레드에서 saveRequest에 쌓인 파일들을 mainDB에 저장한다.
   */
  public void startSave() {
    // Set before the thread starts so saving() reports true at once; run clears it in its finally
    // block, even after an error.
    saving = true;
    new Thread(this).start();
  }

  public void saveInfomation() {
    mainDB.saveInformation();
  }

  /**
   * Holding the saveRequest lock keeps addSaveRequest from changing entries mid-write; if any save
   * throws, the remaining entries are skipped and the queue is not cleared.
   */
  public void run() {
    try {
      synchronized (saveRequest) {
        Enumeration enu = saveRequest.keys();
        while (enu.hasMoreElements()) {
          String name = (String) enu.nextElement();
          Object[] saveData = (Object[]) saveRequest.get(name);
          mainDB.saveFile(name, saveData[0], ( (Integer) saveData[1]).intValue());

          // 저장 요청에 기록된 hitCount가 mainDB의 hitCount보다 크면 이를 반영해 준다.
          int savedHitCount = ( (Integer) saveData[2]).intValue();
          if (mainDB.getHit(name) < savedHitCount) {
            mainDB.setHit(name, savedHitCount);
          }
        }

        // 여기까지 와야만 saveRequest와 Database에 저장된 Information이 동일해진다. 따라서, 이 시점에서 mainDB의
        // information을 저장한다.
        mainDB.saveInformation();
        saveRequest.clear();
      }
    }
    catch (Exception e) {
    }
    finally {
      saving = false;
    }
  }

  /**
   * Returns null when the resource is neither cached nor available locally; unlike getAnimateSet,
   * it sends no request.
   */
  public ImageSet getImageSet(String name, boolean scale, short scaleSize) {
    return (ImageSet) getResource(name, scale, scaleSize);
  }

  public PipAnimateSet getAnimateSet(String name, boolean scale, short scaleSize) {
    PipAnimateSet animateSet = (PipAnimateSet) getResource(name, scale, scaleSize);
    // An animation still missing images is treated as absent, so callers get null and a request is
    // sent until it is ready.
    if (animateSet == null || animateSet.ready() == false) {
      requestResource(name, scale, scaleSize);
      animateSet = null;
    }
    return animateSet;
  }

  public PipAnimateSet getAnimateSet(String name, boolean scale) {
    PipAnimateSet animateSet = (PipAnimateSet) getResource(name, scale, World.worldScaleSize);
    if (animateSet == null || animateSet.ready() == false) {
      requestResource(name, scale, World.worldScaleSize);
      animateSet = null;
    }
    return animateSet;
  }

  public byte[] getEtf(String name) {
    return (byte[]) getResource(name, false, (short) 0);
  }

  /**
   * The name has no known suffix, e.g. stage 12 becomes "stage12", so it is built as raw ETF
   * bytes.
   */
  public byte[] getStage(short stageID) {
    String name = getStageName(stageID);
    return (byte[]) getResource(name, false, (short) 0);
  }

  public byte[] getPackage(String name) {
    return (byte[]) getResource(name, false, (short) 0);
  }

  public ImageSet getPSImage(short type, short id, short scaleSize) {
    String name = getPSImageName(type, id);
    return (ImageSet) getResource(name, World.worldScale, scaleSize);
  }

  /**
   * While a map loads, the request is only recorded and procRequestPSImageCache sends it later.
   */
  public void requestPSImage(short type, short id) {
    String name = getPSImageName(type, id);
    if (World.mapInLoading) {
      requestPSImageCache.put(name, name);
    }
    else {
      requestImageSet(name, World.worldScale, World.worldScaleSize);
    }
  }

  public void requestImageSet(String name, boolean scale, short scaleSize) {
    requestResource(name, scale, scaleSize);
  }

  public void requestPipAnimateSet(String name, boolean scale, short scaleSize) {
    requestResource(name, scale, scaleSize);
  }

  public void requestEtf(String name) {
    requestResource(name, false, (short) 0);
  }

  public boolean hasPSImage(short type, short id) {
    String name = getPSImageName(type, id);
    return hasResource(name);
  }

  public boolean hasImageSet(String name) {
    return hasResource(name);
  }

  public boolean hasPipAnimateSet(String name) {
    return hasResource(name);
  }

  public boolean hasEtf(String name) {
    return hasResource(name);
  }

  public boolean hasStage(short stageID) {
    String name = getStageName(stageID);
    return hasResource(name);
  }

  public void removePSImageFromMemoryCache(short type, short id) {
    String name = getPSImageName(type, id);
    memoryDB.removeFile(name);
  }

  public void removeImageSetFromMemoryCache(String name) {
    memoryDB.removeFile(name);
  }

  /**
   * With removeImage, the animation must be loaded before it is removed so that the names of its
   * images can be evicted too.
   */
  public void removePipAnimateSetFromMemoryCache(String name, boolean removeImage) {
    if (removeImage) {
      PipAnimateSet animateSet = (PipAnimateSet) memoryDB.loadFile(name);
      if (animateSet != null) {
        String[] imageNames = animateSet.getAllImageName();
        for (int i = 0; i < imageNames.length; i++) {
          removeImageSetFromMemoryCache(imageNames[i]);
        }
      }
    }
    memoryDB.removeFile(name);
  }

  public void removeEtfFromMemoryCache(String name) {
    // A bare name gets the UI model and extension appended, e.g. "menu" becomes "menu_" + uiModel
    // + ".etf.gz".
    if (name.endsWith(".etf.gz") == false) {
      name = name + "_" + VMUIManager.uiModel + ".etf.gz";
    }
    memoryDB.removeFile(name);
  }

  public void truncateMainDatabase() {
    mainDB.truncateDatabase();
  }

  public void truncateMemoryCache() {
    memoryDB.truncateDatabase();
  }

  /**
   * Data that arrives after this finds no scale entry, so recvResource builds it with the defaults
   * false and 0.
   */
  public void clearRequestTable() {
    requestTable.clear();
    requestTableScale.clear();
  }

  public void setSyncMode(boolean inSync) {
    this.inSync = inSync;
  }

  /**
   * Null data means the server has nothing new: the main entry is updated, the memory copy dropped
   * and the request cleared.
   */
  public void recvResource(String name, int version, int percent, byte[] data) {
    if (data == null) {
      mainDB.updateFile(name);
      memoryDB.removeFile(name);

      // data가 없으면 요청을 지워준다.
      requestTable.remove(name);
      requestTableScale.remove(name);
    }
    else if (inSync) {
      mainDB.saveFile(name, data, version);
      requestTable.remove(name);
      requestTableScale.remove(name);
      syncPercent = percent;
    }
    else {
      ScaleData sd = (ScaleData) requestTableScale.get(name);
      if (sd == null) {
        // 요청 정보가 없으면 기본값(false, 0)으로 처리해 준다.
        sd = new ScaleData(false, (short) 0);
      }

      // Queued before building, so that the lookups buildFile may trigger can already find these
      // bytes in saveRequest.
      addSaveRequest(name, version, data);
      Object bdata = buildFile(name, data, sd.getScale(), sd.getScaleSize());

      // bdata가 animate면서 partial ready인 경우에는 requestTable에 그대로 유지한다.
      if (bdata instanceof PipAnimateSet) {
        if ( ( (PipAnimateSet) bdata).ready() == true) {
          requestTable.remove(name);
          requestTableScale.remove(name);
          memoryDB.saveFile(name, bdata, version);
          notifyGame(name, bdata, version);
        }
        else {
          // partial로 ready인 경우에는 requestTable이 있는 경우만 그대로 유지한다.
          if (requestTable.containsKey(name)) {
            requestTable.put(name, bdata);
            requestTableScale.put(name, sd);
          }
        }
      }
      else {
        requestTable.remove(name);
        requestTableScale.remove(name);
        memoryDB.saveFile(name, bdata, version);
        notifyGame(name, bdata, version);
      }

      // The memory hit is recorded even when the animation is still partial.
      memoryDB.hitFile(name);
    }
  }

  /**
   * Builds the version check message: version, model and UI model strings, then a count and
   * name/version pairs, or null if writing fails.
   */
  public UWAPSegment getSyncVersionSegment() {
    UWAPSegment segment;
    try {
      segment = new UWAPSegment(GameState.CONN_CHECK_VERSION);
      segment.writeString(GameState.versionString);
      segment.writeString(GameState.getModel());
      segment.writeString(VMUIManager.uiModel);

      // clientFileTable와 mainDatabase에 동시에 모두 있는 경우는 mainDatabase에 있는 것만 보낸다.
      Vector clientList = new Vector();
      Enumeration enu = clientFileTable.keys();
      while (enu.hasMoreElements()) {
        String name = (String) enu.nextElement();
        // Example: bundled files a and b with b also in mainDB, which holds b and c, give
        // clientList [a], a count of 3, and b's version taken from mainDB.
        if (mainDB.hasFile(name) == false) {
          clientList.addElement(name);
        }
      }
      Vector dbList = mainDB.getFileNameList();

      segment.writeInt(clientList.size() + dbList.size());
      int i;
      for (i = 0; i < clientList.size(); i++) {
        String name = (String) clientList.elementAt(i);
        int version = ( (Integer) clientFileTable.get(name)).intValue();
        segment.writeString(name);
        segment.writeInt(version);
      }

      for (i = 0; i < dbList.size(); i++) {
        String name = (String) dbList.elementAt(i);
        int version = mainDB.getFileVersion(name);
        segment.writeString(name);
        segment.writeInt(version);
      }
      segment.flush();
    }
    catch (Exception e) {
      segment = null;
    }
    return segment;
  }

  public void setSyncPercent(int percent) {
    syncPercent = percent;
  }

  public int getSyncPercent() {
    return syncPercent;
  }

  boolean isClientDataFile(String name) {
    return clientFileTable.containsKey(name);
  }

  /**
   * 저장 요청을 saveRequest에 등록한다. 이미 요청이 있으면 data와 version을 갱신하고 hitCount를 1 올린다.
   * @param name String
   * @param version int
   * @param data byte[]
   */
  private void addSaveRequest(String name, int version, byte[] data) {
    // Locks the same table as run so an entry is never changed while it is being written.
    synchronized (saveRequest) {
      Object[] oldData = (Object[]) saveRequest.get(name);
      if (oldData != null) {
        oldData[0] = data;
        oldData[1] = new Integer(version);
        oldData[2] = new Integer(( (Integer) oldData[2]).intValue() + 1);
      }
      else {
        // A new entry starts from mainDB's current hit count; each later update adds one.
        saveRequest.put(name, new Object[]{
            data, new Integer(version), new Integer(mainDB.getHit(name))});
      }
    }
  }

  /**
   * Sends at most one server request per name while it is pending; if the resource already exists
   * locally, the game is notified at once instead.
   */
  private void requestResource(String name, boolean scale, short scaleSize) {
    if (hasResource(name) == false) {
      // 리퀘스트 테이블에 이미 추가되어 있다면 또 부르지 않는다.
      if (requestTable.containsKey(name) == false) {
        // The Integer type is only a marker; getResource or recvResource may replace it with a
        // partial animation.
        requestTable.put(name, new Integer(getFileType(name)));
        requestTableScale.put(name, new ScaleData(scale, scaleSize));
        StaticUtils.sendGetFile(name);
      }
    }
    else {
      Object data = getResource(name, scale, scaleSize);
      if (data != null) {
        // 만약 animate이고, partial이면, 아직 game에 반영하지 않는다.
        if ( (data instanceof PipAnimateSet) == false || ( (PipAnimateSet) data).ready() == true) {
          notifyGame(name, data, memoryDB.getFileVersion(name));

          mainDB.hitFile(name);
          memoryDB.hitFile(name);
        }
      }
    }
  }

  /**
   * Dispatches built data by file type; PNG images are not forwarded, and names with no known
   * suffix, such as stage names, go to VMUIManager.recvDownloadFile.
   */
  private void notifyGame(String name, Object data, int version) {
    byte fileType = getFileType(name);
    switch (fileType) {
      case FILE_TYPE_PS_IMAGE:
        // The id packs the type in the upper 16 bits and the number in the lower: "m25.ps" gives
        // (2 << 16) | 25 = 131097, which splits back into type 2 and id 25.
        int typeId = parsePSImageId(name);
        switch (typeId >> 16) {
          case 1:
          case 4:
            World.replaceNpcImageSet( (short) (typeId & 0xFFFF), (ImageSet) data);
            break;
          case 2:
            World.replaceBattleMonsterAnimate( (short) (typeId & 0xFFFF), (ImageSet) data);
            break;
          case 3:
            World.replaceMGroupImageSet( (short) (typeId & 0xFFFF), (ImageSet) data);
            break;
        }
        break;

      case FILE_TYPE_PIP_IMAGE:
        // A received .pip image may complete animations waiting for it.
        completeAnimate(name, (ImageSet) data, version);
        break;

      case FILE_TYPE_CTN:
        World.faceManager.recvAnimate(name, (PipAnimateSet) data);
        break;

      case FILE_TYPE_ETF:
        VMUIManager.recvDownloadFile(name, (byte[]) data);
        break;
    }
  }

  /**
   * 요청 테이블에서 대기 중인 animateSet들에 수신한 image를 셋팅하고, 준비가 끝난 것은 게임에 반영한다.
   * @param name String
   * @param image ImageSet
   * @param version int
   */
  private void completeAnimate(String name, ImageSet image, int version) {
    // Offers the received image to every pending animation; each one that becomes ready is stored
    // in memory with the image's version, passed to the game and removed from both request tables.
    Enumeration enu = requestTable.keys();
    while (enu.hasMoreElements()) {
      String key = (String) enu.nextElement();
      Object rdata = requestTable.get(key);

      // 요청 테이블에 있는 animateSet에 image를 셋팅해 준다.
      if (rdata instanceof PipAnimateSet) {
        PipAnimateSet animateSet = (PipAnimateSet) rdata;
        animateSet.setImage(name, image);

        // 만약 animateSet의 이미지가 올바르게 셋팅되었다면, 게임상에서 매핑시켜주고, 요청 테이블로 부터 없애준다.
        if (animateSet.ready() == true) {
          memoryDB.saveFile(key, animateSet, version);
          notifyGame(key, animateSet, version);
          requestTable.remove(key);
          requestTableScale.remove(key);
        }
      }
    }
  }

  /**
   * True does not promise that building will succeed; it only means bytes exist in one of the four
   * places.
   */
  private boolean hasResource(String name) {
    return (memoryDB.hasFile(name) ||
            saveRequest.containsKey(name) ||
            mainDB.hasFile(name) ||
            isClientDataFile(name));
  }

  /**
   * The version comes from whichever place supplied the bytes; bundled files report the version
   * listed in client.data.
   */
  private Object getResource(String name, boolean scale, short scaleSize) {
    Object result = memoryDB.loadFile(name);
    if (result == null) {
      byte[] fileData;
      int version = 0;
      if (saveRequest.containsKey(name)) {
        Object[] savedData = (Object[]) saveRequest.get(name);
        fileData = (byte[]) savedData[0];
        version = ( (Integer) savedData[1]).intValue();
      }
      else {
        fileData = (byte[]) mainDB.loadFile(name);
        if (fileData != null) {
          version = mainDB.getFileVersion(name);
        }
        else if (isClientDataFile(name)) {
          version = ( (Integer) clientFileTable.get(name)).intValue();
          fileData = FileUtil.findResource(name);
        }
      }
      if (fileData != null) {
        result = buildFile(name, fileData, scale, scaleSize);
        boolean ready = true;

        // partial ready인 animate는 요청 테이블에 없을 때 등록하고, memoryDB에는 저장하지 않는다.
        if ( (result instanceof PipAnimateSet) && ( ( (PipAnimateSet) result).ready() == false)) {
          if (requestTable.containsKey(name) == false) {
            requestTable.put(name, result);
            requestTableScale.put(name, new ScaleData(scale, scaleSize));
          }
          ready = false;
        }

        if (ready) {
          memoryDB.saveFile(name, result, version);
        }
      }
    }

    // Hits are counted in both databases for any non-null result, including plain memory hits.
    if (result != null) {
      mainDB.hitFile(name);
      memoryDB.hitFile(name);
    }
    return result;
  }

  /**
   * Returns null when building fails, which callers treat the same as a missing resource.
   */
  private Object buildFile(String name, byte[] data, boolean scale, short scaleSize) {
    byte fileType = getFileType(name);
    switch (fileType) {
      case FILE_TYPE_PS_IMAGE:
        try {
          // PS data is split into two parts, which are passed as the first two arguments to
          // ImageSet.createImageSet.
          byte[][] psData = StaticUtils.splitPSData(data);
          return ImageSet.createImageSet(psData[0], psData[1], scale, scaleSize);
        }
        catch (Exception e) {
          return null;
        }

      case FILE_TYPE_PNG_IMAGE:
      case FILE_TYPE_PIP_IMAGE:
        try {
          return ImageSet.createImageSet(data, scale, scaleSize);
        }
        catch (Exception e) {
          return null;
        }

      case FILE_TYPE_CTN:
        try {
          // Missing images are taken from the cache when possible and requested otherwise, so the
          // animation may come back only partially ready.
          PipAnimateSet pipAnimateSet = new PipAnimateSet(null, data, scale, scaleSize);
          String[] missingImages = pipAnimateSet.getMissingImage();
          for (int i = 0; i < missingImages.length; i++) {
            ImageSet imageSet = getImageSet(missingImages[i], scale, scaleSize);
            if (imageSet != null) {
              pipAnimateSet.setImage(missingImages[i], imageSet);
            }
            else {
              // 이미지를 만들수 없을 경우, 요청을 한다. 주의할 점은, 애니메이션도 partially ready인 상태가 될 수 있다.
              requestImageSet(missingImages[i], scale, scaleSize);
            }
          }
          return pipAnimateSet;
        }
        catch (Exception e) {
          return null;
        }

      // ETF files and any name without a known suffix are kept as raw bytes.
      case FILE_TYPE_ETF:
        return data;
    }
    return null;
  }

  private byte getFileType(String name) {
    if (name.endsWith(".ps")) {
      return FILE_TYPE_PS_IMAGE;
    }
    if (name.endsWith(".pip")) {
      return FILE_TYPE_PIP_IMAGE;
    }
    else if (name.endsWith(".png")) {
      return FILE_TYPE_PNG_IMAGE;
    }
    else if (name.endsWith(".ctn")) {
      return FILE_TYPE_CTN;
    }
    return FILE_TYPE_ETF;
  }

  /**
   * Types 1 and 4 get prefix "n", 2 gets "m" and 3 gets "mi/", so type 3 and id 7 give "mi/7.ps";
   * other types get no prefix.
   */
  private String getPSImageName(short type, short id) {
    String name = String.valueOf(id);
    switch (type) {
      case 1:
      case 4:
        name = PREFIX_NPC + name;
        break;
      case 2:
        name = PREFIX_MONSTER + name;
        break;
      case 3:
        name = PREFIX_MONSTER_GROUP + name;
        break;
    }
    return name + ".ps";
  }

  private String getStageName(short stageID) {
    return "stage" + stageID;
  }

  /**
   * "mi/" is tested before "m" because monster-group names also start with "m"; every other name
   * decodes as type 4, which notifyGame handles like type 1.
   */
  private int parsePSImageId(String name) {
    int type;
    if (name.startsWith(PREFIX_MONSTER_GROUP)) {
      type = 3;
    }
    else if (name.startsWith(PREFIX_MONSTER)) {
      type = 2;
    }
    else {
      type = 4;
    }

    // Example: "n12.ps" gives idx1 = 1 and idx2 = 6 - 3 = 3, so the id is "12" and the result is
    // (4 << 16) | 12 = 262156.
    int idx1 = 0;
    int idx2 = name.length() - ".ps".length();
    switch (type) {
      case 1:
      case 4:
        idx1 = PREFIX_NPC.length();
        break;
      case 2:
        idx1 = PREFIX_MONSTER.length();
        break;
      case 3:
        idx1 = PREFIX_MONSTER_GROUP.length();
        break;
    }

    String idStr = name.substring(idx1, idx2);
    // A non-numeric middle part makes Integer.parseInt throw NumberFormatException.
    return (type << 16) | Integer.parseInt(idStr);
  }
}
