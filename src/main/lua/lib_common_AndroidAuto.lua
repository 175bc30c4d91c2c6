-- lib_common: the functions the Java code calls on the game's VMs. Every built-in UI links it
-- with libs = {"lib_common"}; its globals (J, sprites, events, battle, player, Chat_Add...) are
-- then visible behind the UI's own globals.

-- J.<Name> binds a program class on first use, J["pkg.Class"] any other class.
local PKG = { World = "com.tordetix.fit.World", GameState = "com.tordetix.fit.GameState",
	GamePanel = "com.tordetix.fit.GamePanel", GameEvent = "com.tordetix.fit.GameEvent",
	ImageUtil = "com.tordetix.fit.ImageUtil", GlobalVar = "com.tordetix.ui.GlobalVar",
	VMUIManager = "com.tordetix.ui.VMUIManager", StaticUtils = "com.tordetix.util.StaticUtils",
	ResourceLoader = "com.tordetix.util.ResourceLoader", Graphics = "javax.microedition.lcdui.Graphics" }
J = setmetatable({}, { __index = function(t, k)
	local c = luajava.bindClass(PKG[k] or k)
	t[k] = c
	return c
end })


-- Sprite titles look battle state up here by name (Sprite.drawTitle).
J.GlobalVar:setGlobalValue("netPlayerList", luajava.newInstance("java.util.Hashtable"))

-- sends a request of type whose body write(q) writes (a table of fields carries no short, byte
-- or long); returns its serial
function request(type, write)
	local q = luajava.newInstance("com.tordetix.io.UWAPSegment", type)
	write(q)
	q:flush()
	return J.GameState:sendRequest(q)
end

-- the UI that shows events: game_main, else the top UI
function mainUI()
	local v = J.World.gameMainVM or J.VMUIManager:findTopVM()
	return v and v.owner
end

---------------------------------------------------------------- sprites
sprites = {}
local lastSprite = 0

function BattleSprite_Create(hSprite, bsType, hRes)
	lastSprite = lastSprite + 1
	sprites[lastSprite] = { obj = followPointer(hSprite), type = bsType, res = followPointer(hRes),
		name = "", sex = 0, attr = {}, info = {} }
	return lastSprite
end

function BaseSprite_Destory(id) sprites[id] = nil end

function BattleSprite_GetName(id) return makeTempObject(sprites[id].name) end

function BattleSprite_SetName(id, hName) sprites[id].name = followPointer(hName) or "" end

-- players (0) and other players (2) walk with their face's set; others use their resource
function BattleSprite_GetAnimate(id)
	local s = sprites[id]
	if (s.type == 0 or s.type == 2) or s.res == nil then
		local face = (s.type == 0 or s.type == 2) and s.obj.face or 0
		return makeTempObject(J.World.faceManager:getWalk(face, s.sex))
	end
	return makeTempObject(s.res)
end

function Sprite_GetShowAttribute(id, t) return sprites[id].attr[t] or 0 end

-- dead once its HP (attribute 17) was set to 0 or less
function Sprite_TestDie(id)
	local hp = sprites[id].attr[17]
	return (hp ~= nil and hp <= 0) and 1 or 0
end

-- info 0: VIP level
function Sprite_GetNetPlayerInfo(id, k) return sprites[id].info[k] or 0 end

-- title: the name while nameFlag is on, then the sub title while titleFlag is on
local function setTitle(id, nameFlag, titleFlag)
	local s = sprites[id]
	local t = nameFlag ~= 0 and s.name or ""
	local sub = s.obj.subTitle
	if titleFlag ~= 0 and sub ~= nil and sub ~= "" then
		t = t .. "\n" .. sub
	end
	s.obj.title = t
end

function PlayerSprite_GetTitle(id, nameFlag, titleFlag) setTitle(id, nameFlag, titleFlag) end
function NetPlayerSprite_GetTitle(id, nameFlag, titleFlag, dimed) setTitle(id, nameFlag, titleFlag) end
function NpcSprite_GetTitle(id, nameFlag, titleFlag, inArea) setTitle(id, nameFlag, titleFlag) end
function PetSprite_GetTitle(id, nameFlag, titleFlag) setTitle(id, nameFlag, titleFlag) end

function PetSprite_CanFollow(id) return 1 end

---------------------------------------------------------------- events
-- A question event shows a title and options; Menu type 2 drives it (Event_HandleQuestion,
-- GameEvent_Draw, GameEvent_Destroy). Confirms are questions whose answer runs an action.
events = {}
local lastEvent = 0
local pendingAction

local function split(s)
	local t = {}
	for line in (s .. "\n"):gmatch("(.-)\n") do t[#t + 1] = line end
	return t
end

-- shows text with options on the main UI as a type 2 menu; action(i) runs on the answer
function ask(text, options, action)
	pendingAction = action
	mainUI():createMenu(text, options, -1, -1, 2, false, 0, 0)
	pendingAction = nil
end

-- kind 0: text is the title and one line per item (Menu type 2); kind 1: a task question
-- (title, then options) for task n
function createQuestionEvent(hText, n, kind)
	local lines = split(followPointer(hText) or "")
	local title = table.remove(lines, 1)
	if kind == 1 then
		local ui = mainUI()
		ask(title, lines, function(i) ui.vm:callback("Task_Answer", { n, i }) end)
		return 0
	end
	lastEvent = lastEvent + 1
	events[lastEvent] = { title = title, items = lines, focus = 0, action = pendingAction }
	return lastEvent
end

local function answer(e, i)
	if e.action then e.action(i) end
	return i
end

-- -1 until answered; the focused option on fire, soft1 or its button (2000+i); -2 on soft2
function Event_HandleQuestion(ev)
	local e = events[ev]
	local W = J.World
	local b = J.StaticUtils:getPressedButton()
	if b >= 2000 and b < 2000 + #e.items then
		e.focus = b - 2000
		return answer(e, e.focus)
	end
	if W:isKeyPressed(0, true) then
		e.focus = (e.focus - 1) % #e.items
	elseif W:isKeyPressed(1, true) then
		e.focus = (e.focus + 1) % #e.items
	elseif W:isKeyPressed(4, true) or W:isKeyPressed(9, true) then
		return answer(e, e.focus)
	elseif W:isKeyPressed(10, true) then
		return answer(e, -2)
	end
	return -1
end

function GameEvent_Draw(ev, hG)
	local e = events[ev]
	local g = followPointer(hG)
	local W, GS = J.World, J.GameState
	local lh = GS.LINE_HEIGHT + 4
	local w = W.viewWidth - 20
	local text = J.StaticUtils:formatText(e.title or "", w - 12, GS.font)
	local h = (text.length + #e.items) * lh + 8
	local x, y = 10, W.viewHeight - h - 10
	J.ImageUtil:drawAlphaBox(g, 0xC0000000 - 0x100000000, x, y, w, h)
	y = y + 4
	for i = 1, text.length do
		GS:drawShadowString(g, text[i], x + 6, y, 0xFFFFFF)
		y = y + lh
	end
	for i, s in ipairs(e.items) do
		local f = (i - 1 == e.focus)
		GS:drawShadowString(g, (f and "> " or "  ") .. s, x + 6, y, f and 0xFFFF00 or 0xFFFFFF)
		J.StaticUtils:addButton({ 2000 + i - 1, x, y, w, lh })
		y = y + lh
	end
end

function GameEvent_Destroy(ev) events[ev] = nil end

-- 1 (the world waits) while a question is open
function getEventBlockType() return next(events) and 1 or 0 end

function createMessageEvent(hText, flag)
	mainUI():showMessage(followPointer(hText), true, false, false)
end

function createChatEvent(hText, hImageSet, hTouch)
	mainUI():showMessage(followPointer(hText), true, false, false)
end

-- the content may start with a title line marked with '$': it goes ahead of the content
function createNPCConfirmEvent(npcType, npcId, hContent, hTouch, hImageSet)
	ask((followPointer(hContent):gsub("^%$(.-)\n", "%1：")), { "确定", "离开" }, function(i)
		if i == 0 then J.World:sendRequest(J.GameState.CONN_TOUCH_NPC, { npcId }, false) end
	end)
end

function createDieConfirmEvent(effectTime, mapId, x, y, hReason)
	ask(followPointer(hReason) or "", { "复活" }, function(i)
		createGotoMapEvent(mapId, x, y, 1)
	end)
end

function createTaskConfirmEvent(taskID)
	ask("任务 " .. taskID, { "接受", "放弃" }, function(i)
		if i == 0 then J.World._gtvm:start() end
	end)
end

function createResourceConfirmEvent(hRes, hBox)
	local res = followPointer(hRes)
	ask("采集", { "采集", "离开" }, function(i)
		if i == 0 then J.World:sendRequest(J.GameState.CONN_GATHER, { res[1] }, false) end
	end)
end

function createBattleEvent(id)
	J.World:sendRequest(J.GameState.CONN_BATTLE_JOIN, { id }, false)
end

-- asks the server to go to map mapId at x, y (server units); its CONN_GOTO reply loads the map
function createGotoMapEvent(mapId, x, y, xy)
	local G = J.GlobalVar
	G:setGlobalValue("NextMapID", mapId)
	G:setGlobalValue("NextX", x)
	G:setGlobalValue("NextY", y)
	G:setGlobalValue("IsMapXY", xy)
	request(J.GameState.CONN_GOTO, function(q)
		q:writeShort(mapId)
		q:writeShort(x)
		q:writeShort(y)
	end)
end

---------------------------------------------------------------- menus
local function drawItems(hG, hTitle, hItems, x, y, start, focus, hot, count)
	local g = followPointer(hG)
	local title, items = followPointer(hTitle), followPointer(hItems)
	local W, GS = J.World, J.GameState
	local lh = GS.LINE_HEIGHT + 7
	local n = math.min(count, items.length - start)
	local w = W.viewWidth - 20
	local h = (n + (title and 1 or 0)) * lh + 8
	if x < 0 then x = 10 end
	if y < 0 then y = math.floor((W.viewHeight - h) / 2) end
	J.ImageUtil:drawAlphaBox(g, 0xC0000000 - 0x100000000, x, y, w, h)
	y = y + 4
	if title then
		GS:drawShadowString(g, title, x + 6, y, 0xFFFF00)
		y = y + lh
	end
	for i = start, start + n - 1 do
		local label = tostring(items[i + 1])
		if hot == 1 then label = ((i - start + 1) % 10) .. "." .. label end
		local f = (i == focus)
		GS:drawShadowString(g, (f and "> " or "  ") .. label, x + 6, y, f and 0xFFFF00 or 0xFFFFFF)
		J.StaticUtils:addButton({ 2000 + i, x, y, w, lh })
		y = y + lh
	end
end

function drawMenu(hG, hTitle, hItems, x, y, start, focus, hot, subType)
	drawItems(hG, hTitle, hItems, x, y, start, focus, hot, 9)
end

function drawMenuOpt(hG, hTitle, hItems, x, y, start, focus, hot, subType, count)
	drawItems(hG, hTitle, hItems, x, y, start, focus, hot, count)
end

---------------------------------------------------------------- chat, news, roar
-- Chat_Add(0, text, color) chat, (1, text) news, (2, text, color, x, y) roar; the panel asks for
-- the next line with getNetChatMessage, getNewMessage and getRoarMessage.
chats = { [0] = {}, {}, {} }

function Chat_Add(channel, text, color, x, y)
	local q = chats[channel]
	q[#q + 1] = { text = text, color = color or 0xFFFFFF, x = x or 0, y = y or 25 }
end

local function lines(text)
	return J.StaticUtils:formatText(text, J.World.viewWidth - 10, J.GameState.font)
end

function getNetChatMessage()
	local m = table.remove(chats[0], 1)
	if m then J.GamePanel:showScrollChat(lines(m.text), m.color, nil, 0) end
end

function getNewMessage()
	local m = table.remove(chats[1], 1)
	if m then
		J.GamePanel.newsPageStart = J.GameState:getCurrentTimeMillis()
		J.GamePanel.currSysNews = m.text
	end
end

function getRoarMessage()
	local m = table.remove(chats[2], 1)
	if m then J.GamePanel:showScrollRoar(lines(m.text), m.color, m.x, m.y) end
end

---------------------------------------------------------------- player and battle
player = {}

-- the logged-in player's name, backup data and skills (GameState.readPlayerData)
function readPlayer(hName, hBackup, hSkill)
	player.name, player.backup, player.skill = followPointer(hName), followPointer(hBackup), followPointer(hSkill)
	J.World.player:setName(player.name)
end

function readPlayerCamp(camp) player.camp = camp end

function PlayerSprite_InitSkillTable(id) sprites[id].skill = player.skill end

-- task hooks (GameTaskVM, task questions); called on the main UI, which may define its own.
-- tasks[id] = { question (title, then options, a line each), answer (the right option) } as the
-- NPC that offers it told; done[id] once completed.
tasks, done = {}, {}
local offer -- the task offered last and the event of its confirm

-- the task hint over each NPC whose task (World.npcTasks) is open; again each time GamePanel
-- cleared the hints (World.npcNeedHint)
function taskHints()
	local W = J.World
	local list, t = W.npcs, W.npcTasks
	for i = 1, list and list.length or 0 do
		if t[i] ~= 0 and not done[t[i]] then list[i]:setTaskHint(1) else list[i]:clearHint() end
	end
end

-- an NPC offers task id (its CONN_TOUCH_NPC reply): the player may accept it
function Task_Offer(id, question, answer)
	tasks[id] = { question = question, answer = answer }
	J.GameEvent:showTaskConfirm(id)
	offer = { id = id, event = lastEvent }
end

-- after each map load, and when the player accepts a task: its confirm is still open then
function Task_Start()
	taskHints()
	local o = offer
	if o and events[o.event] then
		offer = nil
		J.GameEvent:showQuestion(tasks[o.id].question, o.id)
	end
end

-- -2: cancelled, the task stays open
function Task_Answer(taskID, i)
	if i == tasks[taskID].answer then
		request(J.GameState.CONN_TASK_COMPLETED, function(q) q:writeShort(taskID) end)
	elseif i >= 0 then
		J.GameEvent:showMessage("回答错误，任务还没有完成。", 0)
	end
end

function Task_EndResult(taskID, serial, levelUp)
	done[taskID] = true
	taskHints()
	J.GameEvent:showMessage("任务完成！" .. (levelUp == 1 and "你升级了！" or ""), 0)
end

-- battle.seg: the segment that started the battle, for the battle UI; battle.pet: a pet fights
battle = {}

function Battle_InitServer(hSeg) battle = { seg = followPointer(hSeg), pk = false } end

function Battle_InitPK(hSeg) battle = { seg = followPointer(hSeg), pk = true } end

function PetBattle() return battle.pet and 1 or 0 end

-- battle.monsters[id]: a monster's image set once it arrived
function Battle_ReplaceMonster(id, hImg)
	battle.monsters = battle.monsters or {}
	battle.monsters[id] = followPointer(hImg)
end
