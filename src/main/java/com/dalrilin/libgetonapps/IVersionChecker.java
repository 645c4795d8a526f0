/*
 * Callback for an available new version, passing whether OK was pressed.
 */
package com.dalrilin.libgetonapps;

public interface IVersionChecker 
{
	public void onNewVersionAvailable(boolean pressedOK);
}
