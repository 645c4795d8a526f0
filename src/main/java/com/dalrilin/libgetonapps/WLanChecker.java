package com.dalrilin.libgetonapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WLanChecker 
{
	// ***********************************************************************
	// *** CheckWLan()
	// ***********************************************************************
	public static boolean CheckWLan(Context context, EAppType application)
	{
		boolean result = true;
		ConnectivityManager connManager;
		NetworkInfo mWifi;

		// On the emulator no check is made and true is returned. On a device the result is whether
		// Wi-Fi is connected, whatever application is.
		if (!FileUtils.RunningOnEmulator())
		{
			connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (mWifi.isConnected())
			{
				LogFile.getInstance(context).WriteToLog("Found a valid wifi connection");
			}
			else
			{
				LogFile.getInstance(context).WriteToLog("Did not find a valid wifi connection");
			}

			result = mWifi.isConnected();
		}

		return result;
	}
}
