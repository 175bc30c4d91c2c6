-- game_battle: the battle screen, started by a battle (Battle_InitServer: int battle, int
-- monster) or PK (Battle_InitPK: int pk, int from, int to) segment. Both sides are drawn with
-- their HP; fire sends a fight request (int battle, int damage dealt, int damage taken) and the
-- server's round result (the same fields) is applied; when one side falls, World.endBattle.
libs = { "lib_common" }

local id, foe, me, waiting

local function start()
	local W, q = J.World, battle.seg
	q:reset()
	id = q:readInt()
	foe = { hp = 100 }
	me = { hp = 100, name = W.player:getName() }
	if battle.pk then
		local a, b = q:readInt(), q:readInt()
		local np = W:findInNetPlayers(a == W.player.playerID and b or a)
		foe.name = np and np:getName() or "对手"
	else
		local n = W:getUnit(q:readInt())
		foe.name = n and n:getName() or "怪物"
	end
end

function onCycle()
	if id == nil and battle.seg then start() end
end

function onInput()
	local W, GS = J.World, J.GameState
	if id and not waiting and W:isKeyPressed(4, true) then
		waiting = true
		W:sendRequest(battle.pk and GS.CONN_PK_FIGHT or GS.CONN_BATTLE_FIGHT, { id, 35, 10 }, false)
	end
end

function onPacket()
	local W, GS = J.World, J.GameState
	local q = W.nextPacket
	if id == nil or q.type ~= (battle.pk and GS.CONN_PK_ROUND_END or GS.CONN_BATTLE_ROUND_END) then return end
	q.handled = true
	q:readInt()
	foe.hp = math.max(0, foe.hp - q:readInt())
	me.hp = math.max(0, me.hp - q:readInt())
	waiting = false
	if foe.hp == 0 or me.hp == 0 then
		if not battle.pk then W:sendRequest(GS.CONN_BATTLE_ROUND_END, { id }, false) end
		W:endBattle(foe.hp == 0)
		J.GameEvent:showMessage(foe.hp == 0 and "战斗胜利！" or "战斗失败。", 0)
	end
end

local function side(g, s, x, y)
	local GS = J.GameState
	GS:drawShadowString(g, s.name .. "  HP " .. s.hp, x, y, 0xFFFFFF)
	g:setColor(0x400000)
	g:fillRect(x, y + GS.LINE_HEIGHT + 2, 100, 6)
	g:setColor(0xE02020)
	g:fillRect(x, y + GS.LINE_HEIGHT + 2, s.hp, 6)
end

function onDraw(g)
	if id == nil then return end
	local W, GS = J.World, J.GameState
	GS:drawShadowString(g, battle.pk and "PK" or "战斗", 10, 10, 0xFFFF00)
	side(g, foe, W.viewWidth - 120, 40)
	side(g, me, 10, W.viewHeight - 80)
	GS:drawShadowString(g, waiting and "..." or "按确定键攻击", 10, W.viewHeight - 40, 0xFFFFFF)
end
