/*
 * Keeps the device awake while a service started from a receiver does its work.
 * startWakefulService takes a partial wake lock and stores it in one static field, and
 * completeWakefulIntent releases whatever lock that field holds.
 */
package org.eclipse.paho.android.service.dm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.eclipse.paho.android.service.utils.PushLog;

public abstract class MqttWakefulBroadcastReceiver extends BroadcastReceiver {

	static private PowerManager.WakeLock currentWakeLock = null;

	public static synchronized ComponentName startWakefulService(
			Context context, Intent intent) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				context.getPackageName());
		// Because the lock is not reference-counted, one release frees it. The 20-second timeout
		// frees it if completion never comes.
		wl.setReferenceCounted(false);
		// 20s
		wl.acquire(20000);
		PushLog.e("startWakefulService:" + wl.toString());
		// In case run out of wake up time, we don't wake it forever
		ComponentName comp = context.startService(intent);
		// A null component means no service started, so nothing will call completeWakefulIntent
		// later; the lock is released here instead.
		if (comp == null) {
			wl.release();
			return null;
		}
		currentWakeLock = wl;
		return comp;
	}

	public static synchronized boolean completeWakefulIntent() {
		if (currentWakeLock != null && currentWakeLock.isHeld()) {
			currentWakeLock.release();
			PushLog.e("completeWakefulIntent:" + currentWakeLock.toString());
		} else {
			PushLog.e("No active wake lock");
		}
		return true;
	}
}
