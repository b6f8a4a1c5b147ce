/*
 * Stand-in for macOS's EAWT (com.apple.eawt): an application menu event, marked handled or not.
 */
package com.apple.eawt;

public class ApplicationEvent {
	private boolean handled;

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public boolean isHandled() {
		return handled;
	}
}
