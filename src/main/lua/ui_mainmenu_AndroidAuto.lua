-- ui_mainmenu: the daemon UI shown at start. Enter the game: connect to the app property
-- Game-Server-URL, send the sync-version segment and the login request (the login OK makes
-- GameState load ui_loading); quit: end the MIDlet and the activity.
libs = { "lib_common" }

local function midlet() return J["com.tordetix.fit.iTimesMIDlet"].instance end

function onCycle()
	if ui.menu ~= nil or ui.message ~= nil then return end
	ui:createMenu("主菜单", { "进入游戏", "退出游戏" }, -1, -1, 1, true, 0, 0)
	if coroutine.yield() ~= 1 or ui.selectedMenuIndex < 0 then return end -- cancelled
	if ui.selectedMenuIndex == 1 then
		midlet():destroyApp(true)
		midlet():notifyDestroyed()
		return
	end
	ui:showMessage("正在连接服务器...", false, false, false)
	J.ResourceLoader:create(J.ResourceLoader.RESOURCE_UWAP_CONNECTION, midlet():getAppProperty("Game-Server-URL"), vm):startRun()
	if coroutine.yield() ~= 1 then
		ui:showMessage("无法连接服务器，请稍候重试。", true, false, false)
		return
	end
	J.GameState:sendRequest(J.World.resourceCache:getSyncVersionSegment())
	J.World:sendRequest(J.GameState.CONN_PALYER_LOGIN, { "勇者" }, false)
	ui:showMessage("正在登录...", false, false, false)
end

function onPacket()
	local q, GS = J.World.nextPacket, J.GameState
	if q.type == GS.CONN_CHECK_VERSION_OK then
		-- the files the server has newer: download them
		q.handled = true
		for i = 1, q:readInt() do
			J.StaticUtils:sendGetFile(q:readString())
			q:readInt()
		end
	elseif q.type == GS.CONN_PALYER_LOGIN_OK then
		ui.message = nil
		ui.closed = true
	elseif q.type == GS.CONN_BROKEN then
		-- a lost connection, or the message the game left when it ended
		q.handled = true
		local s = q:readString()
		ui.message = nil
		if s ~= "#" then ui:showMessage(s, true, false, false) end
	end
end
