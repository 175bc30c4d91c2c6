-- ui_loading: reads the player data of the login (LoginPlayerData), then loads the map at
-- NextMapID/NextX/NextY, showing its progress, then asks for the server's time and tests the
-- net speed (the send time) and closes. On an error the game ends back at the main menu.
libs = { "lib_common" }

local step, loader = 0, nil
local texts = { "正在读取角色数据...", "正在载入地图..." }

local function load(type, info, data)
	loader = J.ResourceLoader:create(type, info, nil)
	loader.loadData = data
	loader:startRun()
end

function onInit()
	load(J.ResourceLoader.RESOURCE_PLAYER_DATA, "", J.GlobalVar:getGlobalValue("LoginPlayerData"))
end

function onCycle()
	local s, RL = loader:getLoadState(), J.ResourceLoader
	if s == RL.STATE_RUNNING or s == RL.STATE_STANDBY then return end
	if s == RL.STATE_ERROR then
		J.GameState:exitGame("载入错误，请稍候重试。", false)
		J.VMUIManager:loadUI("ui_mainmenu", true)
		return
	end
	step = step + 1
	if step == 1 then
		local G = J.GlobalVar
		load(J.ResourceLoader.RESOURCE_MAP, G:getGlobalInt("NextMapID") .. "#" .. G:getGlobalInt("NextX") .. "#" .. G:getGlobalInt("NextY")
			.. "#" .. G:getGlobalInt("IsMapXY") .. "#0#", nil)
	else
		local GS = J.GameState
		J.World:sendRequest(GS.CONN_SYNCTIME, {}, false)
		request(GS.CONN_NETSPEED_TEST, function(q) q:writeLong(GS:getCurrentTimeMillis()) end)
		ui.closed = true
	end
end

function onDraw(g)
	local W, GS = J.World, J.GameState
	local w, y = W.viewWidth - 40, math.floor(W.viewHeight / 2)
	GS:drawShadowString(g, texts[step + 1] or "", 20, y - GS.LINE_HEIGHT - 4, 0xFFFFFF)
	g:setColor(0xFFFFFF)
	g:drawRect(20, y, w, 8)
	g:setColor(0xFFFF00)
	g:fillRect(21, y + 1, math.floor((w - 1) * step / 2), 7)
end
