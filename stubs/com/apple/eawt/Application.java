/*
 * Stand-in for macOS's EAWT (com.apple.eawt), which only macOS has. It keeps the listeners that
 * OSXPlatformAdapter registers, so that a test can deliver the application menu's events to them.
 */
package com.apple.eawt;

import java.util.List;
import java.util.Vector;

public class Application {
	public static final List<ApplicationListener> listeners = new Vector<ApplicationListener>();

	public void addApplicationListener(ApplicationListener listener) {
		listeners.add(listener);
	}

	public void setEnabledAboutMenu(boolean enable) {
	}

	public void setEnabledPreferencesMenu(boolean enable) {
	}
}
