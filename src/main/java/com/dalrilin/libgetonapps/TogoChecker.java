package com.dalrilin.libgetonapps;

/**
 * isTogo -> returns if available togo type
 *
 */
public class TogoChecker 
{
	/**
	 * returns if EAppType is in list of available togo types
	 * 
	 * @param type
	 * @return true if EAppType is in list of available togo types, else false
	 */
	public static boolean IsTogo (EAppType type)
	{
		boolean result = false;
		
		// Only the five listed types are togo. Any other value, including newly added ones, gives
		// false, and a null type throws NullPointerException.
		switch(type)
		{

		case TOGOHEALTH:
		case TOGOKREBS: 
		case TOGOLOVE:
		case TOGORELAX:
		case TOGOSUCCESS:
			result = true;
			break;
			
		default:
			result = false;
			break;
		}
		
		return(result);
	}
}
