package com.dalrilin.libgetonapps;

/**
 * Invoked by Info.load() on its background thread, not the UI thread.
 */
public interface IInfo 
{
	/*
	 * The String infoFile can be an empty string
	 * if no info file is available.
	 */
	public void onInfoLoaded(String infoFile);
}
