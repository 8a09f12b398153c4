/*
 * Checks Push.connect against a local mosquitto broker. It covers subscribing and the onSuccess
 * callback, the saved config and both alarms, UTF-8 payload decoding, and refusal of bad
 * parameters or a missing network. It also checks how the listener judges foreground state.
 * PushHost gives each test a fresh Push bound to MqttService and pumps the main looper while
 * waiting.
 */
package org.eclipse.paho.android.service.dm;

import static org.eclipse.paho.android.service.dm.PushHost.HOST;
import static org.eclipse.paho.android.service.dm.PushHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.paho.android.service.utils.MQTTConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private final PushHost.RecordingListener listener = new PushHost.RecordingListener();

	@Test
	public void connectSubscribesSavesConfigAndArmsAlarms() throws Exception {
		int port = PushHost.startBroker();
		Push push = PushHost.newPush(listener);
		// The array form of connect, with two topics; below, the single-topic form is called
		// again.
		push.connect(HOST, port, "config", new String[] { "config/a", "config/b" }, false);

		assertTrue(runUntil(() -> !listener.successes.isEmpty(), 10000));
		// already connected: nothing new
		push.connect(HOST, port, "config", "config/c", false);
		// The 300 ms pause gives a second onSuccess time to appear, so the list check below proves
		// none did.
		runUntil(() -> false, 300);
		assertEquals(Arrays.asList("config [config/a, config/b]"), listener.successes);
		// saved through the push.action.PROCESS broadcast that PushServiceReceiver stores
		Map<String, Object> config = MQTTConfig.getConfig(app);
		String key = app.getPackageName();
		assertEquals("tcp://" + HOST + ":" + port, config.get(key + ".KEY_SERVER_URI"));
		assertEquals("config", config.get(key + ".KEY_DEVICE_TOKEN"));
		// Topics are stored as a set, so only membership is compared, not order.
		assertEquals(new HashSet<>(Arrays.asList("config/a", "config/b")), config.get(key + ".KEY_TOPICS"));
		// The check alarm is expected at exactly now + 60000, which holds only while the clock has
		// not moved since the alarm was armed.
		long now = SystemClock.elapsedRealtime();
		boolean check = false;
		boolean dm = false;
		for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			String action = shadowOf(alarm.operation).getSavedIntent().getAction();
			// |= keeps a match found on any alarm. The check alarm is matched by its trigger time
			// and the DM alarm by its repeat interval of 600000 ms.
			check |= action.equals("push.action.CHECK_CONNECTION") && alarm.getTriggerAtMs() == now + 60000;
			dm |= action.equals("push.action.DM") && alarm.getIntervalMs() == 600000;
		}
		assertTrue(check && dm);
	}

	@Test
	public void pushesArriveAsUtf8() throws Exception {
		int port = PushHost.startBroker();
		PushHost.newPush(listener).connect(HOST, port, "utf8", "utf8/news", false);
		assertTrue(runUntil(() -> !listener.successes.isEmpty(), 10000));

		PushHost.publish("utf8/news", "grüße");
		assertTrue(runUntil(() -> !listener.messages.isEmpty(), 10000));
		assertEquals(Arrays.asList("utf8/news grüße"), listener.messages);
	}

	@Test
	public void connectRefusesInvalidParamsAndNoNetwork() throws Exception {
		Push push = PushHost.newPush(listener);
		// An empty client id; the next call passes an empty topic array. Each should be logged
		// once as invalid.
		push.connect(HOST, "", "topic", false);
		push.connect(HOST, "client", new String[0], false);
		// With no active network, the third call passes the parameter check and fails on the
		// network instead.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		push.connect(HOST, "client", "topic", false);
		runUntil(() -> false, 200);

		// Nothing was saved and no service was started for any of the three calls.
		assertTrue(MQTTConfig.getConfig(app).isEmpty());
		assertEquals(0, shadowOf(app).getAllStartedServices().size());
		// The exact counts show which check refused each call. They work because Robolectric
		// resets ShadowLog between tests.
		assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("Invalid params, return")).count());
		assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("no available network, return")).count());
	}

	@Test
	public void foregroundIsFalseWhileLockedElseFromProcessList() {
		// Restricted input mode stands for a locked screen, which must report not in foreground.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		assertFalse(listener.isMainProcessInForeground(app));

		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
		boolean listed = false;
		// The expected value comes from the same process list, so the test holds whether or not
		// this process is listed as foreground.
		for (AndroidAppProcess process : ProcessManager.getRunningForegroundApps(app)) {
			listed |= process.getPackageName().equals(app.getPackageName()) && process.foreground;
		}
		assertEquals(listed, listener.isMainProcessInForeground(app));
	}
}
