/*
 * Enumerates the two app stores, Google Play and Amazon.
 */
package com.dalrilin.libgetonapps;

public enum EStoreType
{
	GOOGLEPLAY, AMAZON
}
