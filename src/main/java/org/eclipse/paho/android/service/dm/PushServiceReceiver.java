/*
 * Broadcast receiver that re-arms the one-minute check alarm on every broadcast. System events and
 * the push check actions start MqttConnectionService under a wake lock when Push reports no
 * connection. These checks are limited to one per second by a stored timestamp.
 * push.action.PROCESS either saves the settings that Push.saveConfig broadcast, or passes the
 * intent to the NotificationListener on a new thread.
 */
package org.eclipse.paho.android.service.dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.eclipse.paho.android.service.utils.MQTTConfig;
import org.eclipse.paho.android.service.utils.PushLog;
import org.eclipse.paho.android.service.utils.PushTimeUtil;

public class PushServiceReceiver extends MqttWakefulBroadcastReceiver {

	/**
	 * Milliseconds: a check that comes this soon or sooner after the last one is dropped.
	 */
	public static final long MIN_CHECK_INTERVAL = 1000;

	public static final String KEY_SAVE_CONFIG = ".KEY_SAVE_CONFIG";

	public static final String KEY_LAST_CHECK_TIME = "KEY_LAST_CHECK_TIME";

	private static final String SHARED_PREFERENCES_NAME = "MQTT_LAST_CHECK_TIME";

	private SharedPreferences mSharedPreferences;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// reset the alarm for next check
		PushTimeUtil.scheduleNextAlarm(context,
				Push.DEFAULT_ALARM_INTERVAL);
		try {
			String action = intent.getAction();
			switch (action) {
			case Intent.ACTION_BOOT_COMPLETED:
			case Intent.ACTION_USER_PRESENT:
			case Intent.ACTION_MEDIA_MOUNTED:
			case Intent.ACTION_POWER_CONNECTED:
			case Intent.ACTION_POWER_DISCONNECTED:
			case "push.action.CHECK_CONNECTION":
			case "push.action.DM":
				// Repeated triggers inside the interval are ignored, so each check starts
				// MqttConnectionService at most once.
				if (isFastDoubleCheck(context)) {
					return;
				}

				PushLog.d("Trigger action:" + action);
				boolean isConnected = Push.getInstance(context).isConnected();
				if (isConnected) {
					PushLog.d("mqtt is connected");
				} else {
					PushLog.d("mqtt not connected, start to connect");
					startWakefulService(context, new Intent(context, MqttConnectionService.class));
				}
				break;
			case "push.action.PROCESS":
				String packageName = context.getPackageName();
				if (intent.hasExtra(packageName + KEY_SAVE_CONFIG)) {
					MQTTConfig.saveConfig(context, intent.getStringExtra(packageName + ".KEY_SERVER_URI"),
							intent.getStringExtra(packageName + ".KEY_DEVICE_TOKEN"),
							intent.getStringArrayExtra(packageName + ".KEY_TOPICS"));
				} else {
					// The listener runs off the main thread. It is null when setPushListener was
					// never called in this process.
					new Thread() {
						@Override
						public void run() {
							// Work in Other process
							NotificationListener listener = Push.getInstance(context).getPushListener();
							if (null != listener) {
								listener.doInRemoteProcess(context, intent);
							}
						}
					}.start();
				}
				break;
			default:
				PushLog.e("Unknown action:" + action);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			PushLog.e("Exception when check connection:" + e.getMessage());
			// The alarm is scheduled again so a failure here does not stop the periodic checks.
			PushTimeUtil.scheduleNextAlarm(context,
					Push.DEFAULT_ALARM_INTERVAL);
		}
	}

	private boolean isFastDoubleCheck(Context context) {
		// The last check time lives in SharedPreferences, so it carries across receiver instances.
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(
					SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
		long lastCheckTime = mSharedPreferences.getLong(KEY_LAST_CHECK_TIME, 0);
		long now = System.currentTimeMillis();
		// For example, with a last check at 10,000 ms: at 10,800 the gap is 800, which is not
		// above 1000, so the check is skipped. At 11,500 the gap is 1500, so the time is stored
		// and the check goes ahead.
		boolean checkIsDue = (now - lastCheckTime) > MIN_CHECK_INTERVAL;
		if (!checkIsDue) {
			return true;
		} else {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putLong(KEY_LAST_CHECK_TIME, now);
			editor.apply();
			return false;
		}
	}
}
