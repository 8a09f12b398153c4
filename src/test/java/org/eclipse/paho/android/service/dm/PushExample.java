package org.eclipse.paho.android.service.dm;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app that connects, subscribes and prints what
 * arrives, run under Robolectric. The default test run leaves it out:
 * mvn -B test -Dtest=PushExample -Dhost=127.0.0.1 -Dport=1883 -DclientId=example -Dtopics=example/news -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	@Test
	public void run() throws Exception {
		// the host's part: Android binds Paho's MqttService and runs the main looper
		PushHost.bindMqttService();

		Context context = RuntimeEnvironment.getApplication();
		Push push = Push.getInstance(context);
		// Only prints the callbacks; doInRemoteProcess does nothing here.
		push.setPushListener(new NotificationListener() {
			@Override
			public void onSuccess(Context context, String token, String[] topics) {
				System.out.println("onSuccess " + token + " " + Arrays.toString(topics));
			}

			@Override
			public void messageArrived(Context context, String topic, String msg) {
				System.out.println("messageArrived " + topic + ": " + msg);
			}

			@Override
			public void doInRemoteProcess(Context context, Intent intent) {
			}
		});
		// Topics come comma-separated, e.g. -Dtopics=a/x,b/y subscribes to both.
		push.connect(System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", 1883),
				System.getProperty("clientId", "example"), System.getProperty("topics", "example/news").split(","), false);
		// The condition never holds, so this runs the full time. 60 seconds give 60000 ms,
		// multiplied as a long.
		PushHost.runUntil(() -> false, Integer.getInteger("seconds", 60) * 1000L);
	}
}
