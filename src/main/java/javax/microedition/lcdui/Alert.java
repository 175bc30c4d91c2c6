/*
 * Shows a title and text as an Android dialog whose buttons call the command listener with the
 * chosen command.
 */
package javax.microedition.lcdui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tordetix.droid.GameActivity;

public class Alert extends Displayable {
	private final String title;
	private final String text;

	/**
	 * The image and alert type are ignored.
	 */
	public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
		this.title = title;
		this.text = alertText;
	}

	void show(GameActivity activity) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(text);
		// An AlertDialog has only positive, negative and neutral buttons, so commands past the
		// third are dropped.
		for (int i = 0; i < commands.size() && i < 3; i++) {
			final Command c = commands.elementAt(i);
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The listener is read at click time, so one set after show still gets the
					// click.
					if (listener != null) {
						listener.commandAction(c, Alert.this);
					}
				}
			};
			if (i == 0) {
				b.setPositiveButton(c.getLabel(), l);
			} else if (i == 1) {
				b.setNegativeButton(c.getLabel(), l);
			} else {
				b.setNeutralButton(c.getLabel(), l);
			}
		}
		b.show();
	}
}
