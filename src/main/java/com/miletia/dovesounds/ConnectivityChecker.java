/*
 * Reports whether the device has a connected active network, through the static application
 * context.
 */
package com.miletia.dovesounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the device is online
public class ConnectivityChecker {
	// Application context, handed over by AudioCacheService.onCreate
	static Context context;

	public static boolean isOnline() {
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// context must be set before the first call. No active network gives false.
		NetworkInfo network = manager.getActiveNetworkInfo();
		return (network != null && network.isConnected());
	}
}
