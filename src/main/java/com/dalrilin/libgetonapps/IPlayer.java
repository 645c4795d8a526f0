/*
 * Callbacks for a counter increase, passing an int, and for session end.
 */
package com.dalrilin.libgetonapps;

public interface IPlayer 
{
	public void onCounterIncreased(int dispcnt);
	public void onSessionEnd();
}
