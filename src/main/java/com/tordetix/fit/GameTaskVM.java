package com.tordetix.fit;

import com.tordetix.ui.VM;

/**
 * World._gtvm: hands task events to the task functions of the game's main script.
 */
public class GameTaskVM {

	public void start() {
		call("Task_Start", new int[0]);
	}

	public void endTaskResult(short taskid, int serial, boolean levelup) {
		call("Task_EndResult", new int[] { taskid, serial, levelup ? 1 : 0 });
	}

	private void call(String name, int[] args) {
		VM vm = World.gameMainVM;
		if (vm != null) {
			synchronized (vm) {
				vm.callback(name, args);
			}
		}
	}
}
