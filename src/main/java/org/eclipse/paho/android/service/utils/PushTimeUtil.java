/*
 * Arms the wakeup alarms that broadcast the connection-check and DM actions to this app. They are
 * timed on elapsed realtime, so they wake the device and ignore wall-clock changes.
 */
package org.eclipse.paho.android.service.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class PushTimeUtil {

	// one alarm, replaced at each call
	public static void scheduleNextAlarm(Context context, long ms) {
		getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + ms,
				getBroadcast(context, "push.action.CHECK_CONNECTION"));
	}

	/**
	 * The alarm first fires ms from now, then again every ms.
	 */
	public static void initDMChecker(Context context, long ms) {
		getAlarmManager(context).setRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + ms, ms,
				getBroadcast(context, "push.action.DM"));
	}

	private static PendingIntent getBroadcast(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		// Both actions use request code 0 with FLAG_UPDATE_CURRENT, and the differing action keeps
		// their PendingIntents apart. The same action yields the same PendingIntent again, so a
		// new alarm for it replaces the armed one.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
