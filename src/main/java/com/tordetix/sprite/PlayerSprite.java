package com.tordetix.sprite;

import com.tordetix.fit.World;
import com.tordetix.ui.VM;

import javax.microedition.lcdui.Graphics;

/**
 * The local player's avatar; like the other sprites its data lives in the script VM (impl).
 */
public class PlayerSprite extends Sprite {

	public int playerID;
	public short face;
	public PetSprite petCurrent;

	public PlayerSprite() {
		super(TYPE_PLAYER, null);
		// Players step moveStep pixels a tick (Sprite.wpMoveTo), the same 5 the others get from 50.
		moveStep = World.worldScale ? 5 * World.worldScaleSize / 100 : 5;
	}

	public void initSkillTable() {
		VM vm = World.getVM();
		synchronized (vm) {
			vm.callback("PlayerSprite_InitSkillTable", new int[] { impl });
		}
	}

	public void setState(byte state) {
		setState(state, false);
	}

	public void setState(byte state, boolean force) {
		if (this.state != state || force) {
			this.state = state;
			getRealIndex();
		}
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void getRealIndex() {
		int tmp = direct;
		if (state != 0)
			tmp += 4;
		if (tmp != index) {
			index = tmp;
			frame = 0;
		}
	}

	public void cycle() {
		super.cycle();
		if (wpList != null) {
			state = 1;
			goWithWayPoint();
		} else {
			state = 0;
		}
		getRealIndex();
		if (petCurrent != null) {
			setPetPosition(petCurrent);
			petCurrent.cycle();
		}
	}

	public void draw(Graphics g) {
		if (animate == null)
			setAnimate();
		showLeader = World.teamMode && World.teamLeader;
		super.draw(g);
	}

	public void syncFlag(boolean force) {
		if (titleFlag != World.titleFlag || nameFlag != World.nameFlag || force) {
			super.syncFlag(force);
			VM vm = World.getVM();
			synchronized (vm) {
				vm.callback("PlayerSprite_GetTitle", new int[] { impl, nameFlag, titleFlag });
			}
		}
	}
}
