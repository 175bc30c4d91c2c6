/*
 * Keeps a bounded cache of character faces, each a walk and a battle animation set keyed by face
 * id, and hands back a plain face of the same sex (id 0 or 1) whenever the wanted one is not
 * ready. getWalk and getBattle go through getFace, which first reads the local resource cache at
 * once and otherwise calls addRequest to ask for the files in the background. Pending faces sit in
 * requestTable by id and in requestNameTable by file name until recvAnimate has both sets, moves
 * the face into faceTable and pushes it to the world through World.replaceFace. While stage faces
 * are set, getWalk returns them for every id.
 */
package com.tordetix.resource;

import com.tordetix.engine.PipAnimateSet;
import com.tordetix.fit.World;

import java.util.Enumeration;
import java.util.Hashtable;

public class FaceManager {

	/// 男普通脸ID
	private static final int normalMan = 0;
	/// 女普通脸ID
	private static final int normalWoman = 1;
	/// 脸表中最多保存的脸数量
	private int faceLimit;
	/// 全部的脸
	private Hashtable faceTable;
	/// 请求的全部的脸
	private Hashtable requestTable;
	/**
	 * Maps each pending resource file name to the Face it fills; one Face may sit under two names
	 * (walk and battle), and recvAnimate removes each name as its file arrives.
	 */
	private Hashtable requestNameTable;
	/// 游戏制式脸
	private Face stageFaceMale;
	/**
	 * initStageFace sets both stage faces and clearStageFace clears both, so hasStageFace tests
	 * only the male one.
	 */
	private Face stageFaceFemale;
	
	public FaceManager() {
		clearStageFace();
		faceTable = new Hashtable();
		requestTable = new Hashtable();
		requestNameTable = new Hashtable();
		// The limit is checked only in getFace before a new load; tryLoadFromLocal and recvAnimate
		// put faces without checking it, so the table can grow past 15.
		faceLimit = 15;
	}
	
	/**
	 * 清空脸表
	 */
	public void clear() {
		clearStageFace();
		faceTable.clear();
		requestTable.clear();
		// Pending requests are forgotten too; a load that finishes later finds no name entry and
		// recvAnimate ignores it.
		requestNameTable.clear();
	}
	
	/**
	 * 返回游戏是否设置了制式脸
	 * @return 是否已经设置了
	 */
	public boolean hasStageFace() {
		return stageFaceMale != null;
	}
	
	/**
	 * 清除制式脸
	 */
	public void clearStageFace() {
		stageFaceMale = null;
		stageFaceFemale = null;
	}
	
	/**
	 * 初始化制式脸
	 */
	public void initStageFace(PipAnimateSet maleWalk, PipAnimateSet femaleWalk) {
		stageFaceMale = new Face();
		stageFaceMale.id = normalMan;
		stageFaceMale.walk = maleWalk;
		stageFaceFemale = new Face();
		stageFaceFemale.id = normalWoman;
		stageFaceFemale.walk = femaleWalk;
		
		// Characters already showing faces 0 and 1 get the new walk sets; no battle set is passed.
		notifyGame(normalMan, maleWalk, null);
		notifyGame(normalWoman, femaleWalk, null);
	}
	
	/**
	 * 返回行走动画集合
	 * @param faceId - 脸id
	 * @param sex - 性别id
	 * @return 行走动画集合，没找到时返回同性别普通脸的行走动画
	 */
	public PipAnimateSet getWalk(int faceId, int sex) {
		PipAnimateSet walkAnimate;
		if (hasStageFace()) {
			// With stage faces set, faceId is ignored: sex 0 picks the male face and any other
			// value the female one.
			if (sex == normalMan) {
				walkAnimate = stageFaceMale.walk;
			} else {
				walkAnimate = stageFaceFemale.walk;
			}
		} else {
			Face face = getFace(faceId, sex);
			if (face == null) {
				// Ids 0 and 1 double as sex values, so getFace(sex, sex) fetches the plain face to
				// show until the requested one arrives.
				addRequest(faceId, true);
				face = getFace(sex, sex);
				walkAnimate = face.walk;
			} else {
				walkAnimate = face.walk;
			}
		}
		return walkAnimate;
	}
	
	public PipAnimateSet getBattle(int faceId, int sex) {
		Face face = getFace(faceId, sex);
		if (face == null) {
			addRequest(faceId, true);
			face = getFace(sex, sex);
			return face.battle;
		} else if (face.wholeFlag) {
			return face.battle;
		} else {
			// The face is cached without its battle set, so the resource cache is checked at once;
			// if it has the file, the face is completed here.
			String name =getBattleName(faceId);
			PipAnimateSet battleAnimate = World.resourceCache.getAnimateSet(name, World.worldScale, World.worldScaleSize);
			if (battleAnimate != null) {
				face.battle = battleAnimate;
                face.wholeFlag = true;
                return face.battle;
			} else {
				// Only the battle file is requested, since the cached face already has its walk;
				// recvAnimate fills the battle set into that same object.
				addRequest(faceId, false);
				face = getFace(sex, sex);
				return face.battle;
			}
		}
	}
	
	private Face getFace(int faceId, int sex) {
		// A negative id falls back to the plain face of the given sex.
		if (faceId < 0) {
			return getFace(sex, sex);
		} else {
			Face face = (Face)faceTable.get(new Integer(faceId));
			if (face == null) {
				if (hasRequested(faceId) == false) {
					// With the table full, only the player's face may force room; any other id
					// gets a cached substitute from choseFaceAuto and nothing is requested.
					if (faceTable.size() >= faceLimit) {
						if (World.player != null &&
							World.player.face == faceId) { // 空出位置给玩家
							reduceFaceTable();
						} else {
							return choseFaceAuto(sex);
						}
					}
					// If the walk set is already in the local resource cache the face is cached
					// and returned now; otherwise a background request starts and null is
					// returned.
					face = tryLoadFromLocal(faceId);
					if (face != null) {
						return face;
					} else  {
						addRequest(faceId, true);
					}
				}
				// Also reached while a request is pending, so callers keep getting null until
				// recvAnimate puts the face into faceTable.
				return null;
			} else {
				return face;
			}
		}
	}
	
	/**
	 * Called only when faceTable holds faceLimit entries or more, so allFaceKeys[0] always exists.
	 */
	private Face choseFaceAuto(int sex) {
		// 按脸id升序排序
		Integer[] allFaceKeys = new Integer[faceTable.size()];
		// Keys are sorted ascending so the lowest same-sex id wins: keys {5, 2, 9, 0} sort to {0,
		// 2, 5, 9}, and sex 1 picks 5.
		int count = 0;
		Enumeration enu = faceTable.keys();
		while (enu.hasMoreElements()) {
			allFaceKeys[count++] = (Integer)enu.nextElement();
		}
		Integer tmp;
		for (int i=0; i<count-1; i++) {
			for (int j=i+1; j<count; j++) {
				if (allFaceKeys[i].intValue() > allFaceKeys[j].intValue()) {
					tmp = allFaceKeys[i];
					allFaceKeys[i] = allFaceKeys[j];
					allFaceKeys[j] = tmp;
				}
			}
		}
		// 选择id最小的同性别的脸
		for (int i=0; i<count; i++) {
			// Sex is the parity of the id: even ids match sex 0, odd ids sex 1, as in the
			// walkA/walkB and bmale/bfmale file names.
			if (allFaceKeys[i].intValue()%2 == sex) {
				return (Face)faceTable.get(allFaceKeys[i]);
			}
		}
		// 这个时候需要从本地读出性别相同的脸
		if (allFaceKeys[0].intValue() % 2 != sex) {
			// With no cached face of this sex, the plain face whose id equals sex is loaded,
			// adding an entry even though the table is full.
			return tryLoadFromLocal(sex);
		} else {
			return (Face)faceTable.get(allFaceKeys[0]);
		}
	}
	
	private void reduceFaceTable() {
		Integer[] allFaceKeys = new Integer[faceTable.size()];
		int count = 0;
		Enumeration enu = faceTable.keys();
		while (enu.hasMoreElements()) {
			allFaceKeys[count++] = (Integer)enu.nextElement();
		}
		Integer tmp;
		for (int i=0; i<count-1; i++) {
			for (int j=i+1; j<count; j++) {
				if (allFaceKeys[i].intValue() > allFaceKeys[j].intValue()) {
					tmp = allFaceKeys[i];
					allFaceKeys[i] = allFaceKeys[j];
					allFaceKeys[j] = tmp;
				}
			}
		}
		// Evicts from the highest id down, never ids 0 and 1, and stops once the size is below the
		// limit: with ids 0..14 and a limit of 15, only 14 is removed.
		for (int i=count-1; i>=0; i--) {
			int temp = allFaceKeys[i];
			if (temp != normalMan && temp != normalWoman) {
				faceTable.remove(allFaceKeys[i]);
				if (faceTable.size() < faceLimit) {	// 减少到适合的数量就够了
					break;
				}
			}
		}
	}
	
	/**
	 * 从本地资源库读入动画集合
	 * @param faceId - face id
	 * @return 返回读入信息，空为读入失败
	 */
	private Face tryLoadFromLocal(int faceId) {
		String walkName = getWalkName(faceId);
		String battleName = getBattleName(faceId);
		// getAnimateSet only takes what the resource cache can give now; no background request is
		// made here.
		PipAnimateSet walkAnimate = World.resourceCache.getAnimateSet(walkName, World.worldScale, World.worldScaleSize);
		if (walkAnimate == null) {
			return null;
		}
		// A walk set alone makes a usable face; wholeFlag records whether the battle set came too,
		// so getBattle knows to look again.
		boolean wholeFlag = false;
		PipAnimateSet battleAnimate = World.resourceCache.getAnimateSet(battleName, World.worldScale, World.worldScaleSize);
		if (battleAnimate != null) {
			wholeFlag = true;
		}
		Face face = new Face(); 
		face.id = faceId;
		face.walk = walkAnimate;
		face.battle = battleAnimate;
		face.wholeFlag = wholeFlag;
		faceTable.put(new Integer(faceId), face);
		return face;
	}
	
	public void clearFaceBattleAnimate() {
		// Nothing is cleared while there is no player.
		if (World.player != null) {
			int playerFace = World.player.face;
			Enumeration enu = faceTable.keys();
			while (enu.hasMoreElements()) {
				Integer faceId = (Integer)enu.nextElement();
				// The plain faces and the player's face keep their battle sets; others drop theirs
				// and reset wholeFlag so the next getBattle fetches again.
				if (faceId!=normalMan && faceId!=normalWoman && faceId!=playerFace) {
					Face face = (Face)faceTable.get(faceId);
					if (face.wholeFlag) {
						face.battle = null;
						face.wholeFlag = false;
					}
				}
			}
		}
	}
	
	/**
	 * 通知脸管理器资源管理器已经读入了这个脸的动画集合
	 * @param name - 资源文件名
	 * @param animateSet - 动画集合
	 */
	public void recvAnimate(String name, PipAnimateSet animateSet) {
		// A name never requested, or forgotten by clear, is ignored.
		Face face = (Face)requestNameTable.get(name);
		if (face != null) {
			requestNameTable.remove(name);
			// The file name picks the slot: the walk name fills walk, any other name fills battle.
			if (getWalkName(face.id).equals(name)) {
				face.walk = animateSet;
			} else {
				face.battle = animateSet;
			}
			// For a battle-only request the walk is already set from the cache, so the battle file
			// alone completes the face.
			if (face.walk != null && face.battle != null) {	// 读完两个动画就放入脸管理器
				requestTable.remove(new Integer(face.id));
				faceTable.put(new Integer(face.id), face);
				// During a battle (nowBattle >= 0) every completed face keeps its battle set;
				// outside one, only the player's does.
				if (World.nowBattle >= 0) {
					face.wholeFlag = true;
                    notifyGame(face.id, face.walk, face.battle);
				} else {
					if (World.player != null && World.player.face == face.id) { // 玩家的脸完全保留
						face.wholeFlag = true;
						notifyGame(face.id, face.walk, face.battle);
					} else {
						face.wholeFlag = false;
						face.battle = null; // 不是玩家的战斗集合一律不保留
						notifyGame(face.id, face.walk, null);
					}
				}
			}
		}
	}
	
	/**
	 * 通知游戏中所有带这个脸的角色更新
	 * @param faceId - 脸id
	 * @param walkAnimate - 行走动画
	 * @param battleAnimate - 战斗动画
	 */
	private void notifyGame(int faceId, PipAnimateSet walkAnimate, PipAnimateSet battleAnimate) {
		World.replaceFace(faceId, walkAnimate, battleAnimate);
	}
	
	/**
	 * 添加一个新的请求读入脸的行走和战斗动画定义
	 * @param faceId - face id
	 * @param withWalk - 是否请求行走动画
	 */
	private void addRequest(int faceId, boolean withWalk) {
		// A face already requested is left to complete; requesting it again would replace it.
		if (hasRequested(faceId)) {
			return;
		}
		// A request for the battle file alone completes the cached face, which has its walk set.
		Face face = !withWalk && faceTable.containsKey(new Integer(faceId)) ? (Face) faceTable.get(new Integer(faceId)) : new Face();
		face.id = faceId;
		// The requestTable entry marks the face as pending, so getFace and addRequest start no
		// second load for it.
		requestTable.put(new Integer(faceId), face);
		if (withWalk) {
			requestNameTable.put(getWalkName(faceId), face);
		}
		requestNameTable.put(getBattleName(faceId), face);
		if (withWalk) {
			// Name entries are registered before the requests go out, so recvAnimate can match
			// each file when its load reports back.
			World.resourceCache.requestPipAnimateSet(getWalkName(faceId), World.worldScale, World.worldScaleSize);
		}
		World.resourceCache.requestPipAnimateSet(getBattleName(faceId), World.worldScale, World.worldScaleSize);
	}
	
	/**
	 * 返回这个脸的行走和战斗动画是否已经请求过
	 * @param faceId - face id
	 * @return true为请求过，反之false
	 */
	private boolean hasRequested(int faceId) {
		return requestTable.containsKey(new Integer(faceId));
	}
	
	/**
	 * 返回脸的行走动画资源文件名
	 * @param faceId - face id
	 * @return 资源文件名
	 */
	private String getWalkName(int faceId) {
		// Face 4 gives "walkA4.ctn" and face 7 gives "walkB7.ctn".
		return (faceId&1)==0 ? "walkA"+faceId+".ctn" : "walkB"+faceId+".ctn";
	}
	
	/**
	 * 返回脸的战斗动画资源文件名
	 * @param faceId - face id
	 * @return 资源文件名
	 */
	private String getBattleName(int faceId) {
		// Face 4 gives "bmale4.ctn" and face 7 gives "bfmale7.ctn".
		return (faceId&1)==0 ? "bmale"+faceId+".ctn" : "bfmale"+faceId+".ctn";
	}
}
