/*
 * Shows a map NPC at tile coordinates: its image frame, its title, an animated task-hint icon
 * above the title, and an optional speech bubble from World.npcPaoTable. cycle checks whether the
 * local player is within 50 pixels of the NPC's foot point. Crossing that edge flips inArea and
 * marks the title for a new fetch, which syncFlag passes to the VM. cycle also steps the hint
 * animation. setTaskHint only raises the hint level and clearHint resets it. Nothing is drawn or
 * cycled while visible is false or inYorder is 0.
 */
package com.tordetix.sprite;

import com.tordetix.fit.GameState;
import com.tordetix.fit.ImageUtil;
import com.tordetix.fit.PaoData;
import com.tordetix.fit.World;
import com.tordetix.ui.VM;
import com.tordetix.util.StaticUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class NpcSprite extends Sprite
{

    public static final byte NPC_HINT_NONE = 0;
    public static final byte NPC_HINT_HAS_TASK = 1;
    public static final byte NPC_HINT_DOING_TASK = 2;
    public static final byte NPC_HINT_FINISH_TASK = 3;
    public static final byte NPC_HINT_SPECIAL = 4;
    public static final int CLR_NPCNAME = 0xcccccc;
    public int id;
    public short imageID;		//形象文件编号
    /**
     * These hold tile coordinates, not pixels; draw, cycle and getCollisionBox multiply them by
     * the tile size.
     */
    public int x, y;
    public byte tx, ty;
    public short refreshTime;		//刷新时间
    public byte npcType;			//NPC在游戏中的功能类型
    public boolean hide;
    public boolean serverRefresh;	//是否由服务器刷新
    public boolean visible;			//是否可显示
    public int hintStatus = NPC_HINT_NONE;	//任务提示的状态
    public byte taskHintFrame;			//显示任务提示的帧号
    public boolean inBattle = false;
    public int color;
    public byte teamRole;
    public byte protectMode = 0;
    public boolean followMode;
    public boolean needWholeUpdate;
    public static int dimId = -1;
    private boolean needSync;
    public byte flag;
    public short inYorder;
    public String questionName;
    public byte[][] frameSequence;
    public byte frameIndex = 0;
    /**
     * Row hintStatus - 1 (has task, doing task, finished, special) lists taskHintImg frames, one
     * per cycle. Repeated entries hold a frame longer: the doing-task row shows frames 2 to 5 for
     * three cycles each.
     */
    public static final byte[][] TASK_HINT_FRAME = new byte[][]
            {
                new byte[]
                {
                    0, 0, 0, 0, 1, 1, 1, 1
                },
                new byte[]
                {
                    6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9
                },
                new byte[]
                {
                    2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5
                },
                new byte[]
                {
                    10, 10, 10, 10, 11, 11, 11, 11
                }
            };
    /**
     * True while the player is within 50 pixels; sent to the title callback as 1 or 0.
     */
    private boolean inArea;

    public NpcSprite(DataInputStream dis)
    {
        super(TYPE_NPC, dis);
        nameColor = CLR_NPCNAME;
    }

    public void init(int id, short imageID, byte x, byte y, short refreshTime, byte npcType, boolean serverRefresh, boolean visible, boolean hide, String questionName)
    {
        this.id = id;
        this.imageID = imageID;
        this.x = x;
        this.y = y;
        this.refreshTime = refreshTime;
        this.npcType = npcType;
        this.serverRefresh = serverRefresh;
        this.visible = visible;
        this.hide = hide;
        this.questionName = questionName;
    }

    /**
     * Same as init, but also stores a subtitle.
     */
    public void init2(int id, short imageID, byte x, byte y, short refreshTime, byte npcType, boolean serverRefresh, boolean visible, boolean hide, String questionName, String title)
    {
        this.id = id;
        this.imageID = imageID;
        this.x = x;
        this.y = y;
        this.refreshTime = refreshTime;
        this.npcType = npcType;
        this.serverRefresh = serverRefresh;
        this.visible = visible;
        this.hide = hide;
        this.questionName = questionName;
        this.subTitle = title;
    }

    public void draw(Graphics g)
    {
        if (!visible || inYorder == 0)
        {
            return;
        }
        // y + 1 gives the bottom edge of the tile, because the frame is anchored at BOTTOM. E.g.
        // tile row 5 with tileHeight 16 anchors at 96 minus viewY.
        int x0 = x * World.tileWidth - World.viewX;
        int y0 = (y + 1) * World.tileHeight - World.viewY;
        imageSet.drawFrame(g, frame, x0, y0, Graphics.BOTTOM | Graphics.LEFT);
        drawTitle(g, x0 + w / 2, y0 - h);
        if (hintStatus != NPC_HINT_NONE)
        {
            // hintStatus 1 to 4 selects rows 0 to 3. cycle keeps taskHintFrame inside the row, and
            // setTaskHint and clearHint reset it to 0.
            int frame = TASK_HINT_FRAME[hintStatus - 1][taskHintFrame];
            int x = x0 + w / 2;
            int y = y0 - h - 2;
            // Raises the icon above every title line, e.g. two lines at CHAR_HEIGHT 12 move it 24
            // pixels up.
            if (title != null && title.length() > 0)
            {
                String[] list = StaticUtils.splitString(title);
                y -= GameState.CHAR_HEIGHT * list.length;
            }
            ImageUtil.taskHintImg.drawFrame(g, frame, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        PaoData pd = (PaoData) World.npcPaoTable.get(new Integer(id));
        // The bubble is looked up by NPC id. keep 0 draws nothing. A positive keep counts down one
        // per draw, and a negative keep is never decremented, so that bubble stays.
        if (pd == null || pd.keep == 0)
        {
            return;
        }
        int px = x0 + w;
        int py = y0 - h;
        World.drawStringPao(g, pd.text, px + pd.x, py + pd.y, pd.maxWidth, pd.up, px + pd.px, py + pd.py, pd.fontColor, pd.fillColor, pd.borderColor, pd.margin, pd.round);
        if (pd.keep > 0)
        {
            pd.keep--;
            if (pd.keep == 0)
            {
                // On the draw where keep reaches 0, drawStringPao is called once more with null
                // Graphics and zeroed arguments. The entry is then removed under pd.key.
                World.drawStringPao(null, pd.text, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0);
                World.npcPaoTable.remove(new Integer(pd.key));
            }
        }
    }

    public void cycle(long t, World world)
    {
        if (!visible || inYorder == 0)
            return;
        super.cycle();
        int px = World.player.getX();
        int py = World.player.getY();
        // player within 50 pixels of the npc's foot point
        if ((px - (x * World.tileWidth + (imageSet.getWidth(0) / 2))) * (px - (x * World.tileWidth + (imageSet.getWidth(0) / 2))) + (py - (y + 1) * World.tileHeight) * (py - (y + 1) * World.tileHeight) < 2500)
        {
            // Only the crossing into or out of range sets needSync, so the title is not fetched
            // every cycle. E.g. a player 30 pixels across and 30 down from the foot point gives
            // 900 + 900 = 1800, which is below 2500, so inArea becomes true.
            if (!inArea)
            {
                inArea = true;
                needSync = true;
            }
        }
        else
        {
            if (inArea)
            {
                inArea = false;
                needSync = true;
            }
        }
        if (hintStatus != NPC_HINT_NONE)
        {
            // Steps one entry per cycle and wraps to 0 at the end of the current row.
            taskHintFrame++;
            if (taskHintFrame >= TASK_HINT_FRAME[hintStatus - 1].length)
            {
                taskHintFrame = 0;
            }
        }
    }

    /**
     * For TYPE_NPC the tile position becomes pixels. The default box is the sprite width by one
     * tile high. If the current frame has a collision entry {dx, dy, w, h}, it replaces the box,
     * with dy counted from the frame's top, which is the tile top minus the frame height.
     */
    public int[] getCollisionBox()
    {
        int cx = x;
        int cy = y;
        if (bsType == TYPE_NPC)
        {
            cx *= World.tileWidth;
            cy *= World.tileHeight;
        }
        int x0 = cx;
        int y0 = cy;
        int w0 = w;
        int h0 = World.tileHeight;
        if (imageSet.collision != null && imageSet.collision[frame] != null)
        {
            x0 = x0 + imageSet.collision[frame][0];
            y0 = y0 - imageSet.getHeight(frame) + imageSet.collision[frame][1];
            w0 = imageSet.collision[frame][2];
            h0 = imageSet.collision[frame][3];
        }

        return new int[]
        {
            x0, y0, w0, h0
        };
    }

    public void setTaskHint(byte hint)
    {
        // The hint only goes up, e.g. DOING_TASK (2) stays when HAS_TASK (1) arrives. clearHint is
        // the only way to lower it.
        if (hintStatus < hint)
        {
            hintStatus = hint;
            taskHintFrame = 0;
        }
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void clearHint()
    {
        hintStatus = NPC_HINT_NONE;
        taskHintFrame = 0;
    }

    public void setFrameSequence(byte[][] frameSequence)
    {
        this.frameSequence = frameSequence;
        frameIndex = 0;
    }

    /**
     * Left empty, so calling it never changes index or frame for an NPC.
     */
    public void getRealIndex()
    {
    }

    public void syncFlag(boolean force)
    {
        // Same trigger as the other sprites, with inArea standing in for the dim flag.
        if (titleFlag != World.titleFlag || nameFlag != World.nameFlag || needSync || force)
        {
            super.syncFlag(force);
            needSync = false;
            VM vm = World.getVM();
            synchronized (vm)
            {
                vm.callback("NpcSprite_GetTitle", new int[]
                        {
                            impl, nameFlag, titleFlag, inArea ? 1 : 0
                        });
            }
        }
    }
}
