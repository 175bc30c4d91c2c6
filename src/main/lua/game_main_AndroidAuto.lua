-- game_main: the in-game screen over the map. Shows the player's name, team role, map and
-- position; soft1 opens ui_gamemenu; fire meets what is next to the player on the map
-- (World.meet), else asks what to do with another player next to it: PK or invite to the team;
-- asks the server for the players on the map on arrival and every 5 seconds; hands chat lines
-- (72: byte channel 0 chat, 1 news, 2 roar, int id, UTF name, UTF text) on to GamePanel; shows
-- what an NPC says (23: int npc, UTF text, short task it offers or 0, UTF question, byte answer),
-- what was gathered (96, 97: int resource, UTF text) and, after a lost battle (34: int battle,
-- boolean lost, short map, x, y, UTF reason), the revive question; a broken connection opens
-- ui_relogin.
libs = { "lib_common" }

local lastMap, lastRefresh = -1, 0

function onInit()
	ui.modal = false
	ui.transparent = true
end

function onCycle()
	local W, GS = J.World, J.GameState
	if W.npcNeedHint then taskHints() end
	if GS.isMapLoadOk and (W.currMapId ~= lastMap or W.tick - lastRefresh >= 100) then
		lastMap, lastRefresh = W.currMapId, W.tick
		W:sendRequest(GS.CONN_REFRESH, {}, false)
	end
end

local function near(x, y)
	local p, W = J.World.player, J.World
	return math.abs(x - p.x) <= 2 * W.tileWidth and math.abs(y - p.y) <= 2 * W.tileHeight
end

local function fight()
	local W, GS = J.World, J.GameState
	if W:meet(false, 0, 0) then return end
	local list = W.netPlayersVector
	for i = 0, list:size() - 1 do
		local np = list:elementAt(i)
		if np.mapId == W.currMapId and near(np.x, np.y) then
			local id = np.id
			ask(np:getName(), { "PK", "邀请组队" }, function(k)
				if k == 0 then
					W:sendRequest(GS.CONN_PK_REQUEST, { id }, false)
				elseif k == 1 then
					if not W.teamMode then W:sendRequest(GS.CONN_TEAM_CREATE, {}, false) end
					W:sendRequest(GS.CONN_TEAM_INVITE, { id }, false)
				end
			end)
			return
		end
	end
end

function onInput()
	local W = J.World
	if not J.GameState.isMapLoadOk then return end
	if W:isKeyPressed(9, true) then
		J.VMUIManager:loadUI("ui_gamemenu", true)
	elseif W:isKeyPressed(4, true) and W.nowBattle < 0 then
		fight()
	end
end

function onPacket()
	local q, GS = J.World.nextPacket, J.GameState
	if q.type == GS.CONN_BROKEN then
		q.handled = true
		if not J.VMUIManager:hasUI("ui_relogin") then J.VMUIManager:loadUI("ui_relogin", true) end
	elseif q.type == GS.CONN_CHAT_MESSAGE then
		q.handled = true
		local ch = q:readByte()
		q:readInt()
		local name = q:readString()
		local text = name .. "：" .. q:readString()
		if chats[ch] then Chat_Add(ch, text) end
	elseif q.type == GS.CONN_TOUCH_NPC then
		q.handled = true
		local npc, text, task = q:readInt(), q:readString(), q:readShort()
		J.GameEvent:showChat(npc, text, 0)
		if task ~= 0 then Task_Offer(task, q:readString(), q:readByte()) end
	elseif q.type == GS.CONN_GATHER_OK or q.type == GS.CONN_GATHER_RESULT then
		q.handled = true
		q:readInt()
		J.GameEvent:showMessage(q:readString(), 0)
	elseif q.type == GS.CONN_BATTLE_RESULT then
		q.handled = true
		q:readInt()
		if q:readBoolean() then
			local m, x, y = q:readShort(), q:readShort(), q:readShort()
			J.GameEvent:showDieConfirm(0, m, x, y, q:readString())
		end
	end
end

function onDraw(g)
	local W, GS = J.World, J.GameState
	local p = W.player
	J.StaticUtils:beginButtonSetting()
	if p == nil or not GS.isMapLoadOk then return end
	local role = W.teamMode and (W.teamLeader and " [队长]" or " [队员]") or ""
	GS:drawShadowString(g, p:getName() .. role, 4, 4, 0xFFFF00)
	GS:drawShadowString(g, "地图 " .. W.currMapId .. "  " .. p.x .. "," .. p.y, 4, 6 + GS.LINE_HEIGHT, 0xFFFFFF)
	J.ImageUtil:drawButtons(g, J.ImageUtil.BTNTYPE_SOFT_LEFT)
	GS:drawShadowString(g, "菜单", 4, W.viewHeight - GS.LINE_HEIGHT, 0xFFFFFF)
end
