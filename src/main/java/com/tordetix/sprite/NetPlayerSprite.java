/*
 * Shows another networked player on the current map as a sprite, using named callbacks into the
 * shared World VM for its animation, info values and title text. Each callback runs while holding
 * the VM's lock. The game loop calls cycle, which skips players on other maps and the local
 * player, flips the dimmed state when dimID moves onto or off this id, then walks the waypoint
 * list and keeps the pet behind the player. draw builds the animation on first use, and init
 * applies either a full update or a position-only one.
 */
package com.tordetix.sprite;

import com.tordetix.engine.PipAnimateSet;
import com.tordetix.fit.World;
import com.tordetix.ui.VM;

import javax.microedition.lcdui.Graphics;

public class NetPlayerSprite extends Sprite
{

    public static final byte TEAM_ROLE_NONE = 0;
    public static final byte TEAM_ROLE_LEADER = 1;
    public static final byte TEAM_ROLE_MEMBER = 2;
    public int id;
    public boolean followMode;
    public byte relives; //转生层数 0为未转生
    private boolean dimed;
    private boolean needSync;
    public short face;
    public byte teamRole;
    public short mapId;

    public byte protectMode = 0;

    public byte[][] frameSequence;
    public byte[] moveRange;

    public short userLevel;

    public boolean needWholeUpdate;

    public static int dimID = 0;

    public static final byte STATE_STAND = 0;
    public static final byte STATE_MOVING = 1;

    public PetSprite petCurrent;

    public boolean inBattle = false;

    public NetPlayerSprite()
    {
        super(TYPE_NET_PLAYER, null);
        // Scales the step by a percentage with integer division, e.g. a step of 4 at
        // worldScaleSize 150 becomes 6.
        if (World.worldScale)
            moveStep = moveStep * World.worldScaleSize / 100;
        // Only this constructor calls setAnimate() itself; the Object-based constructor does not.
        setAnimate();
    }

    public NetPlayerSprite(Object obj)
    {
        super(TYPE_NET_PLAYER, obj);
        if (World.worldScale)
            moveStep = moveStep * World.worldScaleSize / 100;
    }

    public void initAnimate()
    {
        VM vm = World.getVM();
        synchronized (vm)
        {
            // The callback returns an int for impl, which followPointer turns into the
            // PipAnimateSet that is installed.
            setAnimate((PipAnimateSet) vm.followPointer(vm.callback("BattleSprite_GetAnimate", new int[]
                    {
                        impl
                    })));
        }
        if (petCurrent != null)
        {
            // Puts the pet at the owner's back point before setPetPosition, so it starts behind
            // the player instead of at its old coordinates.
            int xy[] = getBackXY();
            petCurrent.x = (short) xy[0];
            petCurrent.y = (short) xy[1];
            setPetPosition(petCurrent);
        }
    }

    public void draw(Graphics g)
    {
        // The VIP level is read from the VM on every draw, so a change there shows on the next
        // frame without an update call.
        levelOfVIP = getNetPlayerInfo(CALL_BACK_VIP_LEVEL);

        if (animate == null)
        {
            initAnimate();
        }
        super.draw(g);
        // The dimmed player never shows the leader mark, even while it leads a team.
        if (teamRole == TEAM_ROLE_LEADER && id != dimID)
            showLeader = true;
        else
            showLeader = false;
    }

    /**
     * The parameter id hides the field: it is the info key sent to the VM (e.g.
     * CALL_BACK_VIP_LEVEL), not the player id.
     */
    public int getNetPlayerInfo(int id)
    {
        VM vm = World.getVM();
        synchronized (vm)
        {
            return vm.callback("Sprite_GetNetPlayerInfo", new int[]
                    {
                        impl, id
                    });
        }
    }

    public void cycle(long t, World world)
    {
        if (mapId != World.currMapId || id == World.player.playerID)
        {
            return;
        }
        // Runs only when dimID and dimed disagree. If dimID becomes this id while dimed is false,
        // dimed turns true, and needSync makes syncFlag(false) pass so the title is fetched again
        // with dim flag 1. The reverse happens when dimID moves away.
        if (id == dimID && !dimed || id != dimID && dimed)
        {
            dimed = !dimed;
            needSync = true;
            syncFlag(false);
        }
        super.cycle();
        getRealIndex();
        // A waypoint list means the player is walking. The state follows it, so getRealIndex picks
        // the walking row.
        if (wpList != null)
        {
            if (state == NetPlayerSprite.STATE_STAND)
            {
                state = NetPlayerSprite.STATE_MOVING;
            }
            goWithWayPoint();
        }
        else if (state == NetPlayerSprite.STATE_MOVING)
        {
            state = NetPlayerSprite.STATE_STAND;
        }

        if (petCurrent != null)
        {
            setPetPosition(petCurrent);
            petCurrent.cycle();
        }
    }

    public void getRealIndex()
    {
        {
            // Standing uses row direct and moving uses direct + 4, e.g. direction 2 while moving
            // gives row 6. The frame resets only when the row changes, so a running animation is
            // not restarted every cycle.
            int tmp = direct;
            if (state != STATE_STAND)
                tmp += 4;
            if (tmp != index)
            {
                index = tmp;
                frame = 0;
            }
        }
    }

    public byte getTX()
    {
        // Pixel position divided by tile size, e.g. x 100 with tileWidth 16 gives tile 6.
        return (byte) (x / World.tileWidth);
    }

    public byte getTY()
    {
        return (byte) (y / World.tileHeight);
    }

    public void init(boolean needWholeUpdate, int id, short mapId, short x, short y, byte face, short userLevel, byte teamRole, byte relives, PetSprite petCurrent, int nameColor)
    {
        this.needWholeUpdate = needWholeUpdate;
        this.id = id;
        this.mapId = mapId;
        this.x = x;
        this.y = y;
        if (needWholeUpdate)
        {
            this.face = face;
            this.userLevel = userLevel;
            this.teamRole = teamRole;
            this.relives = relives;
            this.nameColor = nameColor;
            wpList = null;
            this.petCurrent = petCurrent;
        }
        else
        {
            // A partial update sets only id, map and position. If no known player has this id, the
            // other fields fall back to defaults and the sprite is marked for a full update.
            NetPlayerSprite nps = World.findInNetPlayers(id);
            if (nps == null)
            {
                this.needWholeUpdate = true;
                this.face = 0;
                this.userLevel = 1;
                this.teamRole = TEAM_ROLE_NONE;
                this.relives = 0;
                wpList = null;
                this.petCurrent = null;
            }
        }
        // Facing is reset to DOWN on every init, whichever branch ran.
        setDirect(DOWN);
    }

    public void syncFlag(boolean force)
    {
        // Fetches the title again when the global name or title flags differ from this sprite's,
        // when a dim toggle asked for it, or when forced. needSync is cleared so the toggle is
        // served only once.
        if (titleFlag != World.titleFlag || nameFlag != World.nameFlag || needSync || force)
        {
            super.syncFlag(force);
            needSync = false;
            VM vm = World.getVM();
            synchronized (vm)
            {
                vm.callback("NetPlayerSprite_GetTitle", new int[]
                        {
                            impl, nameFlag, titleFlag, dimed ? 1 : 0
                        });
            }
        }
    }
}
