/*
 * Builds a fresh screen on each show from the midpform layout: a title line, then one button per
 * command that passes its command to the listener.
 */
package javax.microedition.lcdui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.lcdui.Toolkit;

import javax.microedition.midlet.MIDlet;

public class Form extends Displayable {
	private final String title;

	public Form(String title) {
		this.title = title;
	}

	void show(GameActivity activity) {
		Toolkit t = MIDlet.DEFAULT_TOOLKIT;
		// The layout and its LinearLayout are found by resource name through the toolkit, so both
		// must exist among the app's resources.
		View v = t.inflate(t.getResourceId("layout.midpform"));
		LinearLayout l = v.findViewById(t.getResourceId("id.midpform"));
		TextView tv = new TextView(activity);
		tv.setText(title);
		t.setDefualTypeface(tv);
		l.addView(tv);
		for (int i = 0; i < commands.size(); i++) {
			final Command c = commands.elementAt(i);
			Button b = new Button(activity);
			b.setText(c.getLabel());
			t.setDefualTypeface(b);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Read at click time, so a listener set after show is still used.
					if (listener != null) {
						listener.commandAction(c, Form.this);
					}
				}
			});
			l.addView(b);
		}
		activity.setContentView(v);
	}
}
