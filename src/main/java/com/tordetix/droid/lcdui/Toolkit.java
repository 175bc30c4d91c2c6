/*
 * The Android-side services a UI layer calls: handler, synchronous run, back key, resource ids,
 * views, screen size and typeface.
 */
package com.tordetix.droid.lcdui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public interface Toolkit {
	Handler getHandler();

	void invokeAndWait(Runnable runnable);

	void sendBackKeyDown();

	int getResourceId(String name);

	View getDefaultView();

	int getScreenHeight();

	int getScreenWidth();

	View inflate(int resId);

	void setDefualTypeface(TextView textView);
}
