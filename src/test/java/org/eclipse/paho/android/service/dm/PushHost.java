package org.eclipse.paho.android.service.dm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, which Android does on a device and Robolectric does not:
 * binds Paho's MqttService, runs the main looper, and runs a mosquitto broker
 * on 127.0.0.1 for the whole test run.
 */
final class PushHost {

	static final String HOST = "127.0.0.1";

	/** Records what the library hands to the app. */
	static class RecordingListener extends NotificationListener {
		/**
		 * Callbacks may arrive on other threads while the test thread polls, hence the concurrent
		 * lists and volatile fields.
		 */
		final List<String> successes = new CopyOnWriteArrayList<>();
		final List<String> messages = new CopyOnWriteArrayList<>();
		volatile Intent remoteIntent;
		volatile Thread remoteThread;

		@Override
		public void onSuccess(Context context, String token, String[] topics) {
			successes.add(token + " " + Arrays.toString(topics));
		}

		@Override
		public void messageArrived(Context context, String topic, String msg) {
			messages.add(topic + " " + msg);
		}

		@Override
		public void doInRemoteProcess(Context context, Intent intent) {
			remoteThread = Thread.currentThread();
			remoteIntent = intent;
		}
	}

	private static Process broker;

	private static int port;

	/** Push keeps the first Context it is given: each test gets its own Push, the last one released. */
	static Push newPush(NotificationListener listener) throws Exception {
		// Clears the singleton through reflection. release runs first so the previous instance
		// lets go before a new one is made.
		Field instance = Push.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			Method release = Push.class.getDeclaredMethod("release");
			release.setAccessible(true);
			release.invoke(instance.get(null));
			instance.set(null, null);
		}
		// The binder is registered before getInstance, the same order PushExample uses.
		bindMqttService();
		Push push = Push.getInstance(RuntimeEnvironment.getApplication());
		push.setPushListener(listener);
		return push;
	}

	/** Creates Paho's MqttService and hands its binder to MqttAndroidClient's bind. */
	static void bindMqttService() {
		Application app = RuntimeEnvironment.getApplication();
		MqttService service = Robolectric.setupService(MqttService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MqttService.class), service.onBind(new Intent()));
	}

	/** Runs the main looper until done, for at most millis. */
	static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// waited counts only the sleeps, so real time can exceed millis. With millis 0 nothing
		// loops, but the final idle still drains the looper.
		for (long waited = 0; !done.getAsBoolean() && waited < millis; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Publishes text to the broker as another client would. */
	static void publish(String topic, String text) throws Exception {
		MqttClient publisher = new MqttClient("tcp://" + HOST + ":" + port, "publisher", new MemoryPersistence());
		publisher.connect();
		// QoS 1 and not retained: only clients subscribed at this moment get the text.
		publisher.publish(topic, text.getBytes("UTF-8"), 1, false);
		publisher.disconnect();
	}

	static synchronized int startBroker() throws Exception {
		if (broker == null) {
			// The port is chosen once and kept, so a restarted broker listens where clients last
			// connected. The shutdown hook is added only that once.
			if (port == 0) {
				try (ServerSocket socket = new ServerSocket(0)) {
					port = socket.getLocalPort();
				}
				Runtime.getRuntime().addShutdownHook(new Thread(PushHost::stopBroker));
			}
			File conf = File.createTempFile("mosquitto", ".conf");
			conf.deleteOnExit();
			Files.write(conf.toPath(), ("listener " + port + " " + HOST
					+ "\nallow_anonymous true\n").getBytes());
			broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Waits up to 100 × 50 ms = 5 s for the listener to accept.
			for (int i = 0; i < 100; i++) {
				try (Socket socket = new Socket(HOST, port)) {
					return port;
				} catch (IOException e) {
					Thread.sleep(50);
				}
			}
			throw new IOException("mosquitto did not start on port " + port);
		}
		return port;
	}

	static synchronized void stopBroker() {
		if (broker != null) {
			broker.destroy();
			try {
				// Waits for exit so the port is free before a restart. The interrupt flag is
				// restored.
				broker.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			broker = null;
		}
	}
}
