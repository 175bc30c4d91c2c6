/*
 * Makes a pet sprite that follows an owner sprite. PetSprite_Create picks the player-pet or
 * monster-pet type from the owner's bsType. On first draw the animation is fetched from the VM,
 * and the pet is placed at the owner's back point, facing the owner's direction. Player pets are
 * drawn only when the VM says they can follow. The animation row comes from the level that the VM
 * reports.
 */
package com.tordetix.sprite;

import com.tordetix.engine.PipAnimateSet;
import com.tordetix.fit.World;
import com.tordetix.ui.VM;

import javax.microedition.lcdui.Graphics;

public class PetSprite extends Sprite
{

    /**
     * Gives the position and facing copied in initAnimate.
     */
    Sprite owner;

    private PetSprite(Sprite owner, byte bsType)
    {
        super(bsType, null);
        if (World.worldScale)
            moveStep = moveStep * World.worldScaleSize / 100;
        this.owner = owner;
    }

    public void initAnimate()
    {
        VM vm = World.getVM();
        synchronized (vm)
        {
            setAnimate((PipAnimateSet) vm.followPointer(vm.callback("BattleSprite_GetAnimate", new int[]
                    {
                        impl
                    })));
        }
        int xyPet[] = owner.getBackXY();
        x = (short) xyPet[0];
        y = (short) xyPet[1];

        setDirect(owner.direct);
    }

    public static PetSprite PetSprite_Create(Sprite sprite)
    {
        return sprite.bsType == TYPE_PLAYER ? new PetSprite(sprite, TYPE_PLAYER_PET) : new PetSprite(sprite, TYPE_MONSTER_PET);
    }

    public void draw(Graphics g)
    {
        if (animate == null)
        {
            initAnimate();
        }

        // initAnimate runs even if the pet is then hidden. Monster pets are always drawn; player
        // pets are hidden when canFollow is false.
        if (!canFollow() && bsType == TYPE_PLAYER_PET)
        {
            return;
        }
        super.draw(g);
    }

    public boolean canFollow()
    {
        VM vm = World.getVM();
        synchronized (vm)
        {
            // Only a return of 1 counts as true; any other value is false.
            return vm.callback("PetSprite_CanFollow", new int[]
                    {
                        impl
                    }) == 1;
        }
    }

    public void getRealIndex()
    {
        {
            VM vm = World.getVM();
            int level;
            synchronized (vm)
            {
                level = vm.callback("Sprite_GetShowAttribute", new int[]
                        {
                            impl, ATTR_LEVEL
                        });
            }
            int tmp;
            // Level below 20 gives row 0, 20 to 59 gives row 1, and 60 or more gives row 2. Facing
            // LEFT adds 9, e.g. level 45 facing left gives row 10.
            if (level < 20)
            {
                tmp = 0;
            }
            else
            {
                if (level < 60)
                {
                    tmp = 1;
                }
                else
                {
                    tmp = 2;
                }
            }
            if (direct == LEFT)
            {
                tmp += 9;
            }
            if (tmp != index)
            {
                index = tmp;
                frame = 0;
            }
        }
    }

    public void syncFlag(boolean force)
    {
        // Unlike the player and NPC versions there is no needSync, so only a change in the global
        // flags or force triggers a new title fetch.
        if (titleFlag != World.titleFlag || nameFlag != World.nameFlag || force)
        {
            super.syncFlag(force);
            VM vm = World.getVM();
            synchronized (vm)
            {
                vm.callback("PetSprite_GetTitle", new int[]
                        {
                            impl, nameFlag, titleFlag
                        });
            }
        }
    }
}
