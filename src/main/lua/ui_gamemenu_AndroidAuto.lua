-- ui_gamemenu: the game menu over the map: continue, create a team (when in none) or leave it,
-- or exit the game back to the main menu. While it shows, the back key may ask to quit (canExit).
libs = { "lib_common" }

function onInit()
	ui.transparent = true
	J.VMUIManager.canExit = true
	local W, GS = J.World, J.GameState
	local items = { "继续游戏", "退出游戏" }
	table.insert(items, 2, W.teamMode and "离开队伍" or "创建队伍")
	ui:createMenu("游戏菜单", items, -1, -1, 1, true, 0, 0)
	local r = coroutine.yield()
	local item = r == 1 and items[ui.selectedMenuIndex + 1]
	ui.closed = true
	if item == "创建队伍" then
		W:sendRequest(GS.CONN_TEAM_CREATE, {}, false)
	elseif item == "离开队伍" then
		local team = W.teamId
		request(GS.CONN_TEAM_LEAVE, function(q)
			q:writeInt(team)
			q:writeInt(0)
			q:writeByte(2)
		end)
	elseif item == "退出游戏" then
		GS:exitGame(nil, true)
		J.VMUIManager:loadUI("ui_mainmenu", true)
	end
end

function onDestroy()
	J.VMUIManager.canExit = false
end
