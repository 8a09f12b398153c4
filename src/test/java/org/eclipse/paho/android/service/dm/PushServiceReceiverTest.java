/*
 * Drives PushServiceReceiver through real broadcasts under Robolectric: connection checks, boot
 * and PROCESS. Where the receiver starts MqttConnectionService, the test finds the recorded start
 * intent and runs that service by hand. Wake lock state and alarm times show how each broadcast
 * was handled, and a local mosquitto broker lets the reconnect path be traced end to end.
 */
package org.eclipse.paho.android.service.dm;

import static org.eclipse.paho.android.service.dm.PushHost.HOST;
import static org.eclipse.paho.android.service.dm.PushHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PushServiceReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * JUnit builds a new test instance for each test, so every test records into a fresh listener.
	 */
	private final PushHost.RecordingListener listener = new PushHost.RecordingListener();

	/** The last start of MqttConnectionService since the previous call, or null. */
	private Intent startedConnectionService() {
		Intent started = null;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (MqttConnectionService.class.getName().equals(intent.getComponent().getClassName())) {
				started = intent;
			}
		}
		// Clearing drops every recorded start, not only this service's, so the next call and later
		// size checks count from empty.
		shadowOf(app).clearStartedServices();
		return started;
	}

	private long checkAlarmAt() {
		// Trigger time in elapsed-realtime milliseconds, compared against the shadow clock plus
		// Push.DEFAULT_ALARM_INTERVAL.
		return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
	}

	@Test
	public void reconnectsAfterConnectionLoss() throws Exception {
		int port = PushHost.startBroker();
		PushHost.newPush(listener).connect(HOST, port, "reconnect", "reconnect/topic", false);
		// Waits for the first onSuccess, polling the looper for up to 10 s.
		assertTrue(runUntil(() -> listener.successes.size() == 1, 10000));

		// connected: a check starts nothing
		app.sendBroadcast(new Intent("push.action.CHECK_CONNECTION"));
		// A 0 ms wait still idles the main looper once, which delivers the broadcast before the
		// assertion.
		runUntil(() -> false, 0);
		assertNull(startedConnectionService());

		// more than 1 s later the broker stops: the library's own check starts the service
		runUntil(() -> false, PushServiceReceiver.MIN_CHECK_INTERVAL + 100);
		PushHost.stopBroker();
		// Waits until any service start is recorded, for up to 10 s.
		assertTrue(runUntil(() -> shadowOf(app).getAllStartedServices().size() > 0, 10000));
		Intent started = startedConnectionService();
		assertNotNull(started);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The start must come with a held wake lock, which the service later releases.
		assertTrue(wakeLock.isHeld());

		// The port stays set after stopBroker, so the broker comes back on the same address that
		// the saved config points to.
		PushHost.startBroker();
		// Robolectric does not run started services on its own, so the service is built from the
		// recorded intent and started with flags 0 and startId 1.
		Robolectric.buildService(MqttConnectionService.class, started).create().startCommand(0, 1);
		assertTrue(runUntil(() -> listener.successes.size() == 2, 10000));
		// The second success carries the same token and topics as the first connect, so the
		// reconnect used the saved settings.
		assertEquals("reconnect [reconnect/topic]", listener.successes.get(1));
		assertFalse(wakeLock.isHeld());

		PushHost.publish("reconnect/topic", "back");
		assertTrue(runUntil(() -> !listener.messages.isEmpty(), 10000));
		// List equality means exactly one message arrived, not merely at least one.
		assertEquals(Arrays.asList("reconnect/topic back"), listener.messages);
	}

	@Test
	public void checksOnlyWhenDueAndStartsServiceThatNeedsConfig() throws Exception {
		PushHost.newPush(listener);
		// Boot is expected to start the service and arm the check alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runUntil(() -> false, 0);
		Intent started = startedConnectionService();
		assertNotNull(started);
		assertEquals(SystemClock.elapsedRealtime() + Push.DEFAULT_ALARM_INTERVAL, checkAlarmAt());

		// less than 1 s later: ignored, but the alarm is armed again
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		app.sendBroadcast(new Intent("push.action.CHECK_CONNECTION"));
		runUntil(() -> false, 0);
		assertNull(startedConnectionService());
		// The rearmed alarm is relative to the advanced clock, 500 ms later than the first one.
		assertEquals(SystemClock.elapsedRealtime() + Push.DEFAULT_ALARM_INTERVAL, checkAlarmAt());

		// no saved config: the service connects nothing and lets the wake lock go
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// a start that fails lets its own lock go and keeps the running one
		assertNull(PushServiceReceiver.startWakefulService(new ContextWrapper(app) {
			@Override
			public ComponentName startService(Intent service) {
				return null;
			}
		}, new Intent()));
		// The latest wake lock is now the one made for the failed start, and it must already be
		// released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(wakeLock.isHeld());
		// This test never connects, so the service finds no saved settings and logs "config is
		// empty".
		Robolectric.buildService(MqttConnectionService.class, started).create().startCommand(0, 1);
		assertTrue(runUntil(() -> !wakeLock.isHeld(), 5000));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("config is empty")));
		// Starts were cleared at the previous check, so an empty list means the service started
		// nothing further.
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
	}

	@Test
	public void processRunsAppWorkOnWorkerThread() throws Exception {
		PushHost.newPush(listener);
		// The extra must reach doInRemoteProcess unchanged.
		app.sendBroadcast(new Intent("push.action.PROCESS").putExtra("work", 7));
		assertTrue(runUntil(() -> listener.remoteIntent != null, 5000));
		assertEquals(7, listener.remoteIntent.getIntExtra("work", 0));
		// The test thread runs the main looper, so a different thread shows the app work ran off
		// it.
		assertNotSame(Thread.currentThread(), listener.remoteThread);
	}
}
