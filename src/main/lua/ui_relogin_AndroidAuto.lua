-- ui_relogin: shown when the connection broke. Reconnect and send the relogin request (the
-- result 0 closes it and GameState restores the game), or leave the game to the main menu.
libs = { "lib_common" }

local waiting = false

function onInit()
	ui.transparent = true
end

function onCycle()
	if waiting or ui.menu ~= nil or ui.message ~= nil then return end
	local W, GS = J.World, J.GameState
	ui:createMenu("网络连接已断开", { "重新连接", "退出游戏" }, -1, -1, 1, true, 0, 0)
	if coroutine.yield() ~= 1 or ui.selectedMenuIndex < 0 then return end
	if ui.selectedMenuIndex == 1 then
		GS:exitGame(nil, false)
		J.VMUIManager:loadUI("ui_mainmenu", true)
		return
	end
	ui:showMessage("正在重新连接...", false, false, false)
	local url = J["com.tordetix.fit.iTimesMIDlet"].instance:getAppProperty("Game-Server-URL")
	J.ResourceLoader:create(J.ResourceLoader.RESOURCE_UWAP_CONNECTION, url, vm):startRun()
	if coroutine.yield() ~= 1 then
		ui:showMessage("无法连接服务器，请稍候重试。", true, false, false)
		return
	end
	waiting = true
	W:sendRequest(GS.CONN_RELOGIN, { W.player:getName() }, false)
end

function onPacket()
	local q, GS = J.World.nextPacket, J.GameState
	if q.type == GS.CONN_BROKEN then
		q.handled = true
		waiting = false
		ui.message = nil
	elseif q.type == GS.CONN_RELOGIN_RESULT then
		waiting = false
		if q:readByte() == 0 then
			ui.closed = true
		else
			ui:showMessage("重新登录失败。", true, false, false)
		end
	end
end
