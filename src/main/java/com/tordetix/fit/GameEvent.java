/*
 * Static bridge from game code into the script VM. Each method builds an int array and calls a
 * named callback on the VM from World.getVM(), holding that VM's lock for the whole call. Non-int
 * values such as strings, arrays and image sets are first wrapped with VM.makeTempObject. Before
 * the callback, several methods reset the player with setState((byte)0). getEventBlockType is the
 * only method that reads a result back; it returns EVENT_BLOCK_NONE without calling the VM when
 * World.gameMainVM is null.
 */
package com.tordetix.fit;

import com.tordetix.engine.ImageSet;
import com.tordetix.sprite.NpcSprite;
import com.tordetix.ui.VM;

public class GameEvent
{

    /**
     * Stops the player, with the extra true flag, and drops its wpList. It then passes effectTime,
     * mapId, x, y and the wrapped reason, in that order, to the script.
     */
    public static void showDieConfirm(int effectTime, int mapId, int x, int y, String reason)
    {
        World.player.setState((byte)0, true);
        World.player.wpList = null;
        VM vm = World.getVM();
        // The VM lock keeps makeTempObject and callback together, so other code that locks the
        // same VM cannot run between them.
        synchronized (vm)
        {
            vm.callback("createDieConfirmEvent", new int[] {
                effectTime, mapId, x, y, VM.makeTempObject(reason)
            });
        }
    }

    /**
     * The text sent to the script is built in two steps. A non-null questionName replaces the
     * given content. A usable title is then prefixed as '$' plus the title plus a newline; for
     * example, title "Guard" and content "Hi" give "$Guard\nHi".
     */
    public static void showNpcConfirm(NpcSprite npc, String content)
    {
        int touch[] = World.getTouchUnitBox(npc);
        if(npc.questionName != null)
            content = npc.questionName;
        // A title that is null, empty or the literal text "null" counts as missing and adds no
        // prefix.
        if(npc.title != null && npc.title.length() > 0 && !npc.title.equals("null"))
            content = '$' + npc.title + '\n' + content;
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createNPCConfirmEvent", new int[] {
                npc.npcType, npc.id, VM.makeTempObject(content), VM.makeTempObject(touch), VM.makeTempObject(npc.imageSet)
            });
        }
    }

    public static void showTaskConfirm(short taskID)
    {
        World.player.setState((byte)0);
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createTaskConfirmEvent", new int[] {
                taskID
            });
        }
    }

    /**
     * npcID 0, or an id with no unit, sends the text unchanged with a null image set and null
     * touch box. Otherwise the text gets the NPC's name and " : \n" as a prefix, and the touch box
     * is filled only when flag is 0.
     */
    public static void showChat(int npcID, String text, int flag)
    {
        World.player.setState((byte)0);
        ImageSet imageSet = null;
        int touch[] = null;
        if(npcID != 0)
        {
            NpcSprite npc = World.getUnit(npcID);
            if(npc != null)
            {
                imageSet = npc.imageSet;
                text = npc.getName() + " : \n" + text;
                if(flag == 0)
                    touch = World.getTouchUnitBox(npc);
            }
        }
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createChatEvent", new int[] {
                VM.makeTempObject(text), VM.makeTempObject(imageSet), VM.makeTempObject(touch)
            });
        }
    }

    /**
     * The int-only argument array cannot hold a boolean, so xy goes in as 1 or 0.
     */
    public static void gotoMap(short mapId, short x, short y, boolean xy)
    {
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createGotoMapEvent", new int[] {
                mapId, x, y, xy ? 1 : 0
            });
        }
    }

    public static void showMessage(String text, byte flag)
    {
        World.player.setState((byte)0);
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createMessageEvent", new int[] {
                VM.makeTempObject(text), flag
            });
        }
    }

    /**
     * The third argument is always the constant 1.
     */
    public static void showQuestion(String content, int taskID)
    {
        World.player.setState((byte)0);
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createQuestionEvent", new int[] {
                VM.makeTempObject(content), taskID, 1
            });
        }
    }

    public static final byte EVENT_BLOCK_NONE = 0;
    public static final byte EVENT_BLOCK_CYCLE = 1;

    /**
     * Narrows the callback's int result to a byte. When no main VM exists, the script is never
     * asked and the result is EVENT_BLOCK_NONE.
     */
    public static byte getEventBlockType()
    {
        byte eventBlockType = EVENT_BLOCK_NONE;
        if(World.gameMainVM != null)
        {
            VM vm = World.getVM();
            synchronized (vm)
            {
                eventBlockType = (byte)vm.callback("getEventBlockType", new int[0]);
            }
        }
        return eventBlockType;
    }

    /**
     * resIdx must be a valid index into World.mapResource, or the array access throws before any
     * callback is made.
     */
    public static void showResourceConfirm(int resIdx)
    {
        int res[] = World.mapResource[resIdx];
        int box[] = World.getTouchResourceBox(resIdx);
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createResourceConfirmEvent", new int[] {
                VM.makeTempObject(res), VM.makeTempObject(box)
            });
        }
    }

    public static void battle(int id)
    {
        VM vm = World.getVM();
        synchronized (vm)
        {
            vm.callback("createBattleEvent", new int[] {
                id
            });
        }
    }
}
