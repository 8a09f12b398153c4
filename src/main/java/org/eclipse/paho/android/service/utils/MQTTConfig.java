/*
 * Stores and reads the push connection settings in one private SharedPreferences file. saveConfig
 * writes the server URI, device token and topics under keys prefixed with the app's package name,
 * and getConfig returns every stored entry under those same keys.
 */
package org.eclipse.paho.android.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public final class MQTTConfig {

	private static final String SHARED_PREFERENCES_NAME = "MQTT_CONFIG";

	public static void saveConfig(Context context, String uri, String token,
			String[] topics) {
		String packageName = context.getPackageName();
		// commit writes synchronously, so a getConfig that follows sees the values. Duplicate
		// topics collapse into one set entry, and their order is not kept.
		getPreferences(context).edit()
				.putString(packageName + ".KEY_SERVER_URI", uri)
				.putString(packageName + ".KEY_DEVICE_TOKEN", token)
				.putStringSet(packageName + ".KEY_TOPICS",
						new HashSet<String>(Arrays.asList(topics)))
				.commit();
	}

	public static Map<String, Object> getConfig(Context context) {
		return (Map<String, Object>) getPreferences(context).getAll();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}
}
