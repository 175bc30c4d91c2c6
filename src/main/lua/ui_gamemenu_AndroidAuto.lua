-- ui_gamemenu: the game menu over the map: continue, create a team (when in none), or exit the
-- game back to the main menu. While it shows, the back key may ask to quit (canExit).
libs = { "lib_common" }

function onInit()
	ui.transparent = true
	J.VMUIManager.canExit = true
	local W, GS = J.World, J.GameState
	local items = { "继续游戏", "退出游戏" }
	if not W.teamMode then table.insert(items, 2, "创建队伍") end
	ui:createMenu("游戏菜单", items, -1, -1, 1, true, 0, 0)
	local r = coroutine.yield()
	local item = r == 1 and items[ui.selectedMenuIndex + 1]
	ui.closed = true
	if item == "创建队伍" then
		W:sendRequest(GS.CONN_TEAM_CREATE, {}, false)
	elseif item == "退出游戏" then
		GS:exitGame(nil, true)
		J.VMUIManager:loadUI("ui_mainmenu", true)
	end
end

function onDestroy()
	J.VMUIManager.canExit = false
end
