/*
 * Reports the type of the active network connection, as ConnectivityManager gives it.
 */
package org.eclipse.paho.android.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

	public static int getConnectedType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns -1 when there is no active network or it is not connected; otherwise it returns
		// a ConnectivityManager type constant.
		if (null == info || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}
}
