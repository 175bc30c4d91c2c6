/*
 * A base map sprite whose identity lives in a scripting VM: creation, destruction, name,
 * attributes and the death test go through World.getVM() callbacks while the VM is locked.
 * Position, facing, animation frame, waypoint path and overhead labels are kept in Java fields.
 * Each tick, cycle advances the frame and copies the world's name and title flags. draw renders
 * the body, then drawTitle stacks name lines, battle marker, VIP icon and emoticon upward, then
 * head icons above them. addWayPoint builds a path that goWithWayPoint walks through wpMoveTo, go
 * and setDirect; addRef and release keep a reference count that frees the script object.
 */
package com.tordetix.sprite;

import com.tordetix.engine.ImageSet;
import com.tordetix.engine.PipAnimateSet;
import com.tordetix.fit.GameEvent;
import com.tordetix.fit.GameState;
import com.tordetix.fit.ImageUtil;
import com.tordetix.fit.World;
import com.tordetix.ui.GlobalVar;
import com.tordetix.ui.VM;
import com.tordetix.util.StaticUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

	static public final byte TYPE_PLAYER = 0;
	static public final byte TYPE_MONSTER = 1;
	static public final byte TYPE_NET_PLAYER = 2;
	static public final byte TYPE_PLAYER_PET = 3;
	static public final byte TYPE_MONSTER_PET = 4;
	static public final byte TYPE_NPC = 5;
	public static final byte UP = 0;
	public static final byte DOWN = 1;
	public static final byte LEFT = 2;
	public static final byte RIGHT = 3;
	public static final byte ATTR_STR = 0;
	public static final byte ATTR_AGI = 1;
	public static final byte ATTR_VIT = 2;
	public static final byte ATTR_INT = 3;
	public static final byte ATTR_PMIN = 4;
	public static final byte ATTR_PMAX = 5;
	public static final byte ATTR_PDEF = 6;
	public static final byte ATTR_MMIN = 7;
	public static final byte ATTR_MMAX = 8;
	public static final byte ATTR_MDEF = 9;
	public static final byte ATTR_PHIT = 10;
	public static final byte ATTR_MHIT = 11;
	public static final byte ATTR_FLEE = 12;
	public static final byte ATTR_PCRI = 13;
	public static final byte ATTR_MCRI = 14;
	public static final byte ATTR_HPMAX = 15;
	public static final byte ATTR_MPMAX = 16;
	public static final byte ATTR_HP = 17;
	public static final byte ATTR_MP = 18;
	public static final byte ATTR_LEVEL = 19;
	public static final byte ATTR_PET_TYPE = 20;
	public static final byte ATTR_BAG_SIZE = 21;
	public static final byte ATTR_EXP = 22;
	public static final byte ATTR_UPEXP = 23;
	public static final byte ATTR_CREDIT = 24;
	/**
	 * Default name color, used by drawTitle whenever nameColor is zero.
	 */
	public static final int CLR_NAME = 0xFFFF00;

	public byte frameSequence[];
	private int sequenceIndex;
	public int bsType;
	public int impl;
	public short x; // 坐标
	public short y;
	public short w; // 宽
	public short h; // 高
	public byte state; // 状态
	public byte wpType; // 移动路径点
	public byte wpDir;
	public Vector wpList;
	public int wpPointer;
	/**
	 * Allocated with six slots, but only slots 0 to 2 are read here; setWayPointEnd replaces it
	 * with a fresh zeroed array.
	 */
	public short nextMapWay[]; // 下一个地图的索引／X坐标／Y坐标
	public short phizIndex; // 表情index
	public byte direct;
	public byte frame;
	public int index;
	public boolean turn;
	public PipAnimateSet animate;
	public ImageSet imageSet;
	public String title;
	public String subTitle;
	public int nameColor;
	public boolean specialTitle;
	/**
	 * Both flags hold -100 until the first syncFlag copies the world's values.
	 */
	protected short nameFlag = -100;
	protected short titleFlag = -100;
	public int phizFrame;
	protected boolean showLeader = false;
	public byte headImg[];
	public short headFrame[];
	/**
	 * Reference count, set to 1 by the constructor, raised by addRef and lowered by release.
	 */
	protected int ref;
	public int battleFrame;
	/**
	 * Shared by all sprites and loaded by the first constructor that finds it null; frames 73 to
	 * 77 serve VIP levels 1 to 5.
	 */
	public static ImageSet imageVIP;// VIP图标
	public final static byte CALL_BACK_VIP_LEVEL = 0;
    public int levelOfVIP;

	/**
	 * impl is the script-side handle that every later callback passes back to the VM.
	 */
	protected Sprite(byte bsType, Object resource) {
		nextMapWay = new short[6];// 下一个地图的索引／X坐标／Y坐标
		wpList = null;
		moveStep = 50;
		this.bsType = bsType;
		showAnimate = true;
		phizIndex = 0;

		VM vm = World.getVM();
		synchronized (vm) {
			impl = vm.callback("BattleSprite_Create",
					new int[] { VM.makeTempObject(this), bsType,
							VM.makeTempObject(resource) });
		}
		this.ref = 1;
		this.battleFrame = 0;
		
		// If loading throws, imageVIP stays null and the next constructed sprite tries again.
		if(imageVIP == null){
		try {
			imageVIP = ImageSet.createImageSet("phiztitle.pip");
		} catch (IOException e) {
			e.printStackTrace();
		}}
		
	}

	public Sprite addRef() {
		this.ref++;
		return this;
	}

	/**
	 * The script object is destroyed once the count falls to zero or below.
	 */
	public void release() {
		this.ref--;
		if (this.ref <= 0) {
			VM vm = World.getVM();
			synchronized (vm) {
				vm.callback("BaseSprite_Destory", new int[] { impl });
			}
		}
	}

	public int getShowAttribute(int type) {
		VM vm = World.getVM();
		synchronized (vm) {
			return vm.callback("Sprite_GetShowAttribute", new int[] { impl, type });
		}
	}

	/**
	 * True only when the script returns exactly 1.
	 */
	public boolean testDie() {
		VM vm = World.getVM();
		synchronized (vm) {
			return vm.callback("Sprite_TestDie", new int[] { impl }) == 1;
		}
	}

	/**
	 * Called by setDirect after every direction update, so subclasses can pick the animation index
	 * for the new facing.
	 */
	public abstract void getRealIndex();

	/**
	 * With an animation, the frame advances on every call and wraps at that animation's length.
	 * With an image set, it advances only on every third world tick, either in order or through
	 * frameSequence. Example: sequence {0,2,1} yields frames 2, 1, 0 on successive steps.
	 */
	public void cycle() {
		syncFlag(false);

		if (animate != null) {
			frame++;
			if (frame >= animate.getAnimateLength(index)) {
				frame = 0;
			}
		} else if (imageSet != null) {
			if (frameSequence == null) {
				if (World.tick % 3 == 0) {
					frame++;
				}
			} else {
				if (World.tick % 3 == 0) {
					sequenceIndex++;
					if (sequenceIndex == frameSequence.length) {
						sequenceIndex = 0;
					}
					frame = frameSequence[sequenceIndex];
				}
			}
			// Wraps both image-set paths, including sequence entries beyond the set's frame count.
			if (frame >= imageSet.getFrameCount())
				frame = 0;
		}
	}

	public void syncFlag(boolean lineMove) {
		nameFlag = World.nameFlag;
		titleFlag = World.titleFlag;
	}

	/**
	 * Players move moveStep units per step and other types move moveStep/10, so the default of 50
	 * gives 5.
	 */
	public int moveStep = 50;

	/**
	 * World coordinates become screen coordinates by subtracting the view origin; labels are then
	 * stacked upward from the sprite's top.
	 */
	public void draw(Graphics g) {
		int tx = x - World.viewX;
		int ty = y - World.viewY;

		if (showAnimate) {
			if (animate != null) {
				animate.drawAnimateFrame(g, index, frame, tx, ty);
			} else if (imageSet != null) {
				imageSet.drawFrame(g, frame, tx, ty, Graphics.BOTTOM
						| Graphics.VCENTER);
			}
		}

		ty -= h;
		ty -= drawTitle(g, tx, ty);

		if (showAnimate && ImageUtil.headAnimate != null && headImg != null
				&& headImg.length > 0) {
			int box[] = ImageUtil.headAnimate.getAnimateBox(0);
			// Centers the icon row on tx. Example: three icons 16 wide start 24 pixels left of the
			// center.
			tx = tx - box[2] * headImg.length / 2;
			for (int i = 0; i < headImg.length; i++) {
				ImageUtil.headAnimate
						.drawAnimateFrame(g, headImg[i], headFrame[i], tx, ty);
				// Head icons animate at draw rate; headFrame must match headImg in length, which
				// setHeadImg ensures.
				headFrame[i]++;
				if (headFrame[i] >= ImageUtil.headAnimate
						.getAnimateLength(headImg[i]))
					headFrame[i] = 0;

				tx += box[2];
			}

			ty -= box[3];
		}
	}

	public boolean showAnimate;

	/**
	 * Returns the total height drawn above ty, so the caller can stack more on top; returns 0 when
	 * the title is null or empty.
	 */
	protected int drawTitle(Graphics g, int tx, int ty) {
		int rtn = 0;

		if (title != null && title.length() > 0) {
			g.setFont(GameState.font);
			String[] list = StaticUtils.splitString(title);
			int tmpColor = 0;
			if(nameColor == 0)
				tmpColor = CLR_NAME;
			else
				tmpColor = nameColor;

			for (int i = 0; i < list.length; i++) {
				int fw = GameState.font.stringWidth(list[i]);
				// Keeps each line on screen, with its left edge at least 2 and its right edge at
				// most viewWidth.
				int tx2 = tx - fw / 2;
				if (tx2 < 2){
					tx2 = 2;
				}
				else if (tx2 + fw > World.viewWidth){
					tx2 = World.viewWidth - fw;
				}
				if (specialTitle) {
					World.draw3DString(g, list[i], tx2, ty - rtn,
							Graphics.BOTTOM | Graphics.LEFT, 0,
							tmpColor, true);
				} else {
					World.draw3DString(g, list[i], tx2, ty - rtn,
							Graphics.BOTTOM | Graphics.LEFT,
							tmpColor);
				}
				
				// The team-leader icon sits just left of the first line, vertically centered on
				// it.
				if (i == 0 && showLeader) {
					int tmpy = (ImageUtil.teamImg.getHeight(0) - GameState.font
							.getHeight())
							/ 2
							+ ty - GameState.font.getHeight();
					ImageUtil.teamImg.drawFrame(g, 0, tx2 - 1, tmpy,
							Graphics.TOP | Graphics.RIGHT);
				}
				rtn += GameState.font.getHeight();
			}

			boolean drawFlag = false;
			// netPlayerList maps a net player's first title line to a battle state; 1 shows the
			// crossed-swords style marker, and a missing entry resets its frame.
			if (World.gameMainVM != null && bsType == Sprite.TYPE_NET_PLAYER
					&& ImageUtil.battleAnimate != null) {
				Hashtable ht = (Hashtable) World.gameMainVM
						.followPointer(GlobalVar
								.getGlobalInt("netPlayerList"));
				Object ob = ht.get(list[0]);
				int tmpBattleState = 0;
				if (ob != null) {
					tmpBattleState = ((Integer) ob).intValue();
				} else {
					battleFrame = 0;
				}

				if (tmpBattleState == 1) {
					int box[] = ImageUtil.battleAnimate.getAnimateBox(0);
					int tmpX = tx - box[0] - box[2] / 2;
					int tmpY = ty - rtn - box[1] - box[3];
					ImageUtil.battleAnimate.drawAnimateFrame(g, 0, battleFrame,
							tmpX, tmpY);
					battleFrame++;
					if (battleFrame >= ImageUtil.battleAnimate
							.getAnimateLength(0)) {
						battleFrame = 0;
					}
					rtn += box[3];
					drawFlag = true;
				}
			}
			
			// VIP头衔
				if(levelOfVIP > 0 && levelOfVIP<=5){
					int imageVipX = tx - imageVIP.getWidth(73) / 2;
					int imageVipY = ty - rtn - imageVIP.getHeight(73);
					drawImageTitleOfVIP(g, imageVipX, imageVipY);
					rtn += imageVIP.getHeight(73);
				}
				

			// The emoticon is skipped whenever the battle marker was drawn; phizIndex is 1-based
			// and 0 means none, so 3 selects animation 2.
			if (!drawFlag && World.showPhizTitle
					&& World.gameMainVM != null
					&& ImageUtil.phizTitleAnimate != null) {

				int tmpPhizIndex = -1;
				if (phizIndex > 0) {
					tmpPhizIndex = phizIndex - 1;
				}
				if (tmpPhizIndex >= 0
						&& tmpPhizIndex < ImageUtil.phizTitleAnimate
								.getAnimateCount()) {
					int aniBox[] = ImageUtil.phizTitleAnimate
							.getAnimateBox(tmpPhizIndex);
					int tmpX = tx - aniBox[0] - aniBox[2] / 2;
					int tmpY = ty - rtn - aniBox[1] - aniBox[3];
					ImageUtil.phizTitleAnimate.drawAnimateFrame(g,
							tmpPhizIndex, phizFrame, tmpX, tmpY);
					phizFrame++;
					if (phizFrame >= ImageUtil.phizTitleAnimate
							.getAnimateLength(tmpPhizIndex)) {
						phizFrame = 0;
					}
					rtn += aniBox[3];
				}
			}

		}
		return rtn;
	}

		/**
		 * Levels 1 to 5 map to frames 73 to 77; any other level draws nothing.
		 */
		private void drawImageTitleOfVIP(Graphics g, int imageVipX, int imageVipY) {
			switch(this.levelOfVIP) {
			case 1:
				imageVIP.drawFrame(g, 73, imageVipX, imageVipY);
				break;
			case 2:
				imageVIP.drawFrame(g, 74, imageVipX, imageVipY);
				break;
			case 3:
				imageVIP.drawFrame(g, 75, imageVipX, imageVipY);
				break;
			case 4:
				imageVIP.drawFrame(g, 76, imageVipX, imageVipY);
				break;
			case 5:
				imageVIP.drawFrame(g, 77, imageVipX, imageVipY);
				break;
			default:
				break;
			}
		}

	/**
	 * Requires a non-null wpList. Each waypoint is packed with x in the high 16 bits and y in the
	 * low 16 bits, so (40,25) is stored as 2621465.
	 */
	public void goWithWayPoint() {
		int npcX = x;
		int npcY = y;

		if (wpPointer >= wpList.size())
			wpPointer = 0;

		int dest = ((Integer) wpList.elementAt(wpPointer)).intValue();
		int destx = dest >> 16;
		int desty = dest & 0xFFFF;
		int diffx = destx - npcX;
		int diffy = desty - npcY;

		// On arrival the pointer moves by wpDir, which is +1 forward or -1 backward.
		if (diffx == 0 && diffy == 0) {
			wpPointer += wpDir;
			if (wpPointer == wpList.size()) {
				// wpType 2 ends in a map change; for monsters, type 0 loops to index 1 (index 0 is
				// the start point) and other types reverse. Example: size 4 reverses from index 4
				// to 2 going backward, and reaching -1 turns forward at 1.
				if (wpType != 2) {
					if (bsType == TYPE_MONSTER){
						if (wpType == 0)
							wpPointer = 1;
						else {
							wpPointer -= 2;
							wpDir = -1;
						}
					} else if (bsType == TYPE_NET_PLAYER) {
						setWayPointEnd();
					} else {
						setWayPointEnd();
					}
				} else {
					wpList = null;
					// Target coordinates are rescaled by 100/worldScaleSize, so 300 at scale size
					// 50 becomes 600.
					if (World.worldScale) {
						short tmpX = (short) (nextMapWay[1] * 100 / World.worldScaleSize);
						short tmpY = (short) (nextMapWay[2] * 100 / World.worldScaleSize);
						GameEvent.gotoMap(nextMapWay[0], tmpX, tmpY, true);
					} else {
						GameEvent.gotoMap(nextMapWay[0], nextMapWay[1],
								nextMapWay[2], true);
					}
					World.player.setState((byte) 0);
				}
			} else if (wpPointer == -1 && wpType == 1) {
				wpPointer = 1;
				wpDir = 1;
			}
		} else {
			wpMoveTo(destx, desty);
		}
	}

	/**
	 * Tile coordinates are converted to pixels by the tile size.
	 */
	public void addWayPoint(byte x, byte y) {
		short rx = (short) (World.tileWidth * x);
		short ry = (short) (World.tileHeight * y);
		addWayPoint(rx, ry);
	}

	/**
	 * A point equal to the current position is ignored; the first add seeds index 0 with the
	 * current position and starts forward at index 1.
	 */
	public void addWayPoint(short x, short y) {
		if (x != this.x || y != this.y) {
			if (wpList == null) {
				wpList = new Vector();
				wpList.addElement(new Integer(this.x << 16
						| this.y));
				wpPointer = 1;
				wpDir = 1;
			}

			wpList.addElement(new Integer(x << 16 | y));
		}
	}

	/**
	 * Takes one step toward the destination and returns true only if it was already there, in
	 * which case it does not move.
	 */
	public boolean wpMoveTo(int destx, int desty) {
		int npcX = x;
		int npcY = y;
		int diffx = Math.abs(destx - npcX);
		int diffy = Math.abs(desty - npcY);
		boolean rtn = false;

		if (diffx == 0 && diffy == 0) {
			rtn = true;
		} else {
			int dx, dy;
			int tmpStep = 0;
			if (bsType == TYPE_PLAYER) {
				tmpStep = moveStep;
			} else {
				tmpStep = moveStep / 10;
			}

			// When the step rounds to 0 (non-players with moveStep under 10), the sprite moves 1
			// unit, but only on every tenth tick.
			if (tmpStep < 1 && World.tick % 10 == 0) {
				tmpStep = 1;
			}

			dx = tmpStep;
			dy = dx;
			// The major axis gets the full step and the minor axis a proportional share in fixed
			// point ×10000. Example: diff (30,10), step 5 gives v=1666 and a move of (5,1).
			if (diffx >= diffy && diffx != 0) {
				int v = dx * 10000 / Math.abs(diffx);
				dy = diffy * v / 10000;
			}
			if (diffx < diffy && diffy != 0) {
				int v = dy * 10000 / Math.abs(diffy);
				dx = diffx * v / 10000;
			}

			// Clamping stops the sprite from overshooting the target.
			if (Math.abs(diffx) < dx)
				dx = Math.abs(diffx);
			if (Math.abs(diffy) < dy)
				dy = Math.abs(diffy);

			if (destx - npcX < 0)
				dx = -dx;
			if (desty - npcY < 0)
				dy = -dy;

			go(dx, dy);

			// These shadow the fields. Facing right sets turn; the dominant axis picks the
			// direction, and ties go vertical.
			int x = destx - npcX;
			int y = desty - npcY;
			byte dir = direct;
			if (x > 0 && y >= 0)
				turn = true;
			else if (x > 0 && y <= 0)
				turn = true;
			else if (x <= 0 && y >= 0)
				turn = false;
			else if (x <= 0 && y <= 0)
				turn = false;

			if (Math.abs(x) > Math.abs(y)) {
				if (x > 0) {
					dir = RIGHT;
				} else if (x < 0) {
					dir = LEFT;
				}
			} else {
				if (y > 0) {
					dir = DOWN;
				} else if (y < 0) {
					dir = UP;
				}
			}

			// The frame restarts only when the facing actually changes.
			if (dir != direct) {
				setDirect(dir);
				frame = 0;
			}
		}
		return rtn;
	}

	public void go(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Size is refreshed only when an animation exists and the direction differs; getRealIndex runs
	 * in either case.
	 */
	public void setDirect(byte direct) {
		if (animate != null && this.direct != direct) {
			int box[] = animate.getAnimateBox(frame);
			this.w = (short) box[2];
			this.h = (short) box[3];
		}
		this.direct = direct;
		this.getRealIndex();
	}

	/**
	 * image must be non-null; index 0 is raised to 1.
	 */
	public void setImageSet(ImageSet image) {
		imageSet = image;
		frame = 0;
		this.w = (short) imageSet.getWidth(frame);
		this.h = (short) imageSet.getHeight(frame);
		if (index == 0)
			index = 1;
	}

	public void setAnimate() {
		this.frame = 0;

		VM vm = World.getVM();
		synchronized (vm) {
			PipAnimateSet animate = (PipAnimateSet) vm
					.followPointer(vm.callback("BattleSprite_GetAnimate",
							new int[] { impl }));
			setAnimate(animate);
		}
	}

	/**
	 * animate must be non-null; w and h come from the box of frame 0.
	 */
	public void setAnimate(PipAnimateSet animate) {
		this.animate = animate;
		this.frame = 0;
		int box[] = this.animate.getAnimateBox(this.frame);
		this.w = (short) box[2];
		this.h = (short) box[3];
	}

	/**
	 * Clears the path; the fresh array zeroes the next-map destination.
	 */
	public void setWayPointEnd() {
		wpList = null;
		nextMapWay = new short[6];
	}

	/**
	 * Returns a point behind the sprite relative to its facing. Example: facing LEFT with w 20
	 * moves x by +22.
	 */
	public int[] getBackXY() {
		int ret[] = { x, y };

		switch (direct) {
		case UP:
			ret[0] += w / 2;
			ret[1] += h / 2;
			break;
		case DOWN:
			ret[0] += w / 2;
			ret[1] -= h / 2;
			break;
		case LEFT:
			ret[0] += w + 2;
			break;
		case RIGHT:
			ret[0] -= w + 2;
			break;
		}

		return ret;
	}

	/**
	 * The pet is placed beside the owner, then pulled inside if it lands within 15 pixels of the
	 * left edge or the bottom.
	 */
	public int[] getPetBackXY(PetSprite petCurrent) {
		int ret[] = { x, y + petCurrent.h / 2 };

		switch (direct) {
		case UP:
		case DOWN:
			ret[0] += petCurrent.w;
			break;
		case LEFT:
		case RIGHT:
			ret[0] -= petCurrent.w;
			break;
		}

		if (ret[0] - World.viewX < 2 + 13)
			ret[0] = x + petCurrent.w;
		if (ret[1] - World.viewY > World.viewHeight - 2 - 13)
			ret[1] = y - h;
		return ret;
	}

	/**
	 * Squared distances avoid a square root. Beyond one view width (for example 240), the pet
	 * jumps straight to the spot; otherwise it takes one step and animates.
	 */
	public void setPetPosition(PetSprite petCurrent) {
		int xy[] = getPetBackXY(petCurrent);
		int dx = petCurrent.x - xy[0];
		dx = dx * dx;
		int dy = petCurrent.y - xy[1];
		dy = dy * dy;
		if (dx + dy > World.viewWidth * World.viewWidth) {
			petCurrent.x = (short) xy[0];
			petCurrent.y = (short) xy[1];
		} else {
			petCurrent.wpMoveTo(xy[0], xy[1]);
			petCurrent.cycle();
		}
	}

	/**
	 * Frame counters start at zero for each new icon list.
	 */
	public void setHeadImg(byte[] headImg) {
		this.headImg = headImg;
		if (headImg != null)
			headFrame = new short[headImg.length];
	}

	public String getName() {
		VM vm = World.getVM();
		int point;
		synchronized (vm) {
			point = vm.callback("BattleSprite_GetName", new int[] { impl });
		}
		return (String) World.getVM().followPointer(point);
	}

	public void setName(String name) {
		VM vm = World.getVM();
		synchronized (vm) {
			vm.callback("BattleSprite_SetName", new int[] { impl,
					VM.makeTempObject(name) });
		}
	}

	/**
	 * The emoticon animation restarts only when the index actually changes.
	 */
	public void setPhizIndex(short phiz) {
		if (phizIndex != phiz) {
			phizIndex = phiz;
			phizFrame = 0;
		}
	}
}
