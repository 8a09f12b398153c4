/*
 * Contract the app implements to receive pushed messages, subscription results and intents handed
 * to another process. It also has a helper that tells whether the app's own process is in the
 * foreground.
 */
package org.eclipse.paho.android.service.dm;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.Iterator;
import java.util.List;

import org.eclipse.paho.android.service.utils.PushLog;

public abstract class NotificationListener {

	public abstract void messageArrived(Context context, String topic,
			String msg);

	public abstract void onSuccess(Context context, String token,
			String[] topics);

	public abstract void doInRemoteProcess(Context context, Intent intent);

	public boolean isMainProcessInForeground(Context context) {
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// A locked screen counts as background, whatever processes are running.
		if (km.inKeyguardRestrictedInputMode()) {
			PushLog.e("screen is locked, app in background");
			return false;
		}
		boolean isForeground = false;
		List<AndroidAppProcess> appProcesses = ProcessManager
				.getRunningForegroundApps(context);
		// Takes the foreground flag of the first listed process whose package matches this app. A
		// null or empty list, or no match, leaves the result false.
		if (null != appProcesses && !appProcesses.isEmpty()) {
			String packageName = context.getPackageName();
			Iterator<AndroidAppProcess> it = appProcesses.iterator();
			while (it.hasNext()) {
				AndroidAppProcess proc = it.next();
				if (packageName.equals(proc.getPackageName())) {
					isForeground = proc.foreground;
					break;
				}
			}
		}
		return isForeground;
	}
}
