package com.dalrilin.libgetonapps;

/**
 * tiny class to decide which store software is to be built for
 * 
 *
 */
public class StoreDecider {
	/**
	 * Always returns GOOGLEPLAY; there is no choice at runtime.
	 */
	public static EStoreType getStoreType() {
		EStoreType store = EStoreType.GOOGLEPLAY;
				
		return(store);
	}
}
