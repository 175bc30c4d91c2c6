package javax.microedition.lcdui;

import com.tordetix.droid.GameActivity;

import java.util.Vector;

public abstract class Displayable {
	Vector<Command> commands = new Vector<Command>();
	CommandListener listener;

	public void addCommand(Command cmd) {
		commands.addElement(cmd);
	}

	public void setCommandListener(CommandListener l) {
		listener = l;
	}

	public Vector<Command> getCommands() {
		return commands;
	}

	public CommandListener getCommandListener() {
		return listener;
	}

	/** Shows this displayable in the activity; runs on the UI thread. */
	abstract void show(GameActivity activity);
}
