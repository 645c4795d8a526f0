/*
 * Callbacks each receiving a loaded file name and returning a boolean.
 */
package com.dalrilin.libgetonapps;

public interface IMore 
{
	public boolean onMoreLoaded(String filename);
	public boolean onMoreCategoriesLoaded(String filename);
}
