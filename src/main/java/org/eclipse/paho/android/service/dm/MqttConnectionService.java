/*
 * Background service that the receiver starts when no connection is up. Each handled intent gets
 * the shared Push instance and asks it to reconnect from the saved settings.
 */
package org.eclipse.paho.android.service.dm;

import android.app.IntentService;
import android.content.Intent;

import org.eclipse.paho.android.service.utils.PushLog;

public class MqttConnectionService extends IntentService {
	public MqttConnectionService() {
		super(MqttConnectionService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Push client = Push.getInstance(this);
		// start to connect server
		PushLog.d("onHandleIntent:mqtt not connected, start to connect");
		client.reconnect();
	}
}
