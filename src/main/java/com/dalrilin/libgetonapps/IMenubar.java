/*
 * Callback receiving the index of a selected menu bar item.
 */
package com.dalrilin.libgetonapps;

public interface IMenubar 
{
	public void onItemSelect(int index);
}
