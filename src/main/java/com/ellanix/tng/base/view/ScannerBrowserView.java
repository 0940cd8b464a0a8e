/*
 * Adds scanner pause, resume, on/off switching and camera focus to a WVJB browser view.
 */
package com.ellanix.tng.base.view;

public interface ScannerBrowserView extends WVJBBrowserView
{
	public void pauseScanner();
	public void resumeScanner();
	public void turnOffScanner();
	void turnOnScanner(boolean fromStartup);
	void cameraFocus();
}
