/*
 * Lists the three playback states: stopped, playing or paused.
 */
package com.dalrilin.libgetonapps;

public enum EAppState
{
    Stopped,
    Playing,
    Paused
}
