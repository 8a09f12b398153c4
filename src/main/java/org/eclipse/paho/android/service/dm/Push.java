package org.eclipse.paho.android.service.dm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.utils.MQTTConfig;
import org.eclipse.paho.android.service.utils.NetworkUtil;
import org.eclipse.paho.android.service.utils.PushLog;
import org.eclipse.paho.android.service.utils.PushTimeUtil;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public final class Push {

	public static final int MQTT_PORT_DEFAULT = 1883;

	/**
	 * Seconds, passed to setConnectionTimeout.
	 */
	public static final int MQTT_TIMEOUT = 45;

	/**
	 * Seconds, passed to setKeepAliveInterval.
	 */
	public static final int MQTT_KEEP_ALIVE_SECS = 90;

	/**
	 * One minute in milliseconds. It is the delay before the next check alarm, and ten times it is
	 * the DM checker period.
	 */
	public static final long DEFAULT_ALARM_INTERVAL = 60 * 1000;

	/**
	 * Client id of the latest connection, also saved as the device token.
	 */
	private String deviceToken = null;

	// Device Management server
	private String serverURI;

	// mqtt server port
	private int mqttPort = MQTT_PORT_DEFAULT;

	/**
	 * Topics that the connection listener subscribes after each successful connect.
	 */
	private String[] topics;

	private MqttCallback mMqttCallback = new MqttCallbackHandler();

	private IMqttActionListener connectionListener = new MqttConnectionListener();

	private IMqttActionListener subscriptionListener = new MqttSubscriptionListener();

	// Global Context
	private Context mContext;

	// the mqtt client
	private MqttAndroidClient mqttClient;

	private static final String HEADER_TCP = "tcp://";

	/**
	 * Set when a subscribe is sent and cleared when its result arrives. A second connect success
	 * in between skips subscribing again.
	 */
	private boolean isSubscribing = false;

	private static Push INSTANCE;

	/**
	 * The first caller's Context is kept for the singleton's life; later contexts are ignored.
	 */
	public static synchronized Push getInstance(Context context) {
		init(context);
		return INSTANCE;
	}

	public static synchronized void init(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new Push(context);
		}
	}

	private Push(Context context) {
		initInternal(context);
	}

	private void initInternal(Context context) {
		mContext = context;
		PushLog.init(true, mContext.getPackageName());
	}

	class MqttSubscriptionListener implements IMqttActionListener {
		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
			// The flag is cleared first so a later connect can subscribe again.
			isSubscribing = false;
			try {
				PushLog.e("mqtt subscribe onFailure :"
						+ ((null == exception) ? "null" : exception.getMessage()));
				mqttClient.disconnect();
			} catch (Exception e) {
				PushLog.e(e.getMessage());
			}
			notifyConnectionLost();
		}

		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			try {
				isSubscribing = false;
				PushLog.d("subscribe topic success");
				PushTimeUtil.scheduleNextAlarm(mContext, DEFAULT_ALARM_INTERVAL);
				// dm checker every 10min
				PushTimeUtil.initDMChecker(mContext,
						DEFAULT_ALARM_INTERVAL * 10);
				// The client id is what the listener receives as its token.
				String token = asyncActionToken.getClient().getClientId();
				String[] topics = asyncActionToken.getTopics();
				mPushListener.onSuccess(mContext, token, topics);
			} catch (Exception e) {
				PushLog.e("==========================" + e.getMessage());
			} finally {
				// In a finally block, so the wake lock is released even when the listener throws.
				completeWakefulIntent();
			}
		}
	}

	class MqttConnectionListener implements IMqttActionListener {

		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
			PushLog.e("mqtt connect onFailure : "
					+ (exception == null ? "null" : exception.getCause()));
			notifyConnectionLost();
		}

		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			PushLog.d("Connect to mqtt server success");
			// With no client to subscribe on, this is treated as a lost connection.
			if (null == mqttClient) {
				PushLog.e("Connect success, but null == mqttClient, return");
				notifyConnectionLost();
				return;
			}
			mqttClient.registerResources(mContext);
			try {
				// Only the wake lock is released here; the pending subscribe will report through
				// subscriptionListener.
				if (isSubscribing) {
					PushLog.d("==========================Subscribing....return");
					completeWakefulIntent();
					return;
				}
				PushLog.d("Start to subscribe topic : " + deviceToken);
				isSubscribing = true;

				// One QoS value per topic, so the two arrays line up; for example, topics
				// {"a","b"} give qos {2,2}.
				int[] qos = new int[topics.length];
				Arrays.fill(qos, 2);
				mqttClient.subscribe(topics, qos, "", subscriptionListener);
			} catch (MqttException exception) {
				try {
					PushLog.e("Subscribe:" + deviceToken + " exception:"
							+ exception.getMessage());
					exception.printStackTrace();
					mqttClient.disconnect();
				} catch (Exception e) {
					PushLog.e("==========================" + e.getMessage());
				}
				notifyConnectionLost();
			}
		}
	}

	class MqttCallbackHandler implements MqttCallback {

		@Override
		public void connectionLost(Throwable cause) {
			// A null cause and a real one both end in the same check-connection broadcast.
			if (cause == null) {
				PushLog.e("Connection lost: null");
			} else {
				cause.printStackTrace();
				PushLog.e("Connection lost:" + cause.getMessage());
			}
			notifyConnectionLost();
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			try {
				PushLog.e("=======" + token.getMessage().toString());
			} catch (Exception e) {
				PushLog.e("==========================" + e.getMessage());
			}
		}

		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			try {
				// The payload is decoded as UTF-8 before it reaches the listener. Any exception,
				// including one from the listener, is logged and not rethrown, so it never reaches
				// the MQTT client.
				String msg = new String(message.getPayload(), "UTF-8");
				mPushListener.messageArrived(mContext, topic, msg);
				PushLog.e(topic + ":" + msg);
			} catch (Exception e) {
				PushLog.e("==========================" + e.getMessage());
			}
		}
	}

	public void connect(String host, int port, final String clientId,
			String[] topics, boolean cleanSession) {
		this.serverURI = HEADER_TCP + host + ":" + port;
		this.mqttPort = port;
		connectInternal(serverURI, clientId, topics, cleanSession);
	}

	public void connect(String host, final String clientId, String[] topics,
			boolean cleanSession) {
		this.serverURI = HEADER_TCP + host + ":" + mqttPort;
		connectInternal(serverURI, clientId, topics, cleanSession);
	}

	/**
	 * The single-topic overloads wrap the topic in a one-element array.
	 */
	public void connect(String host, String clientId, String topic,
			boolean cleanSession) {
		this.serverURI = HEADER_TCP + host + ":" + mqttPort;
		connectInternal(serverURI, clientId, new String[] { topic },
				cleanSession);
	}

	public void connect(String host, int port, final String clientId,
			String topic, boolean cleanSession) {
		this.serverURI = HEADER_TCP + host + ":" + port;
		this.mqttPort = port;
		connectInternal(serverURI, clientId, new String[] { topic },
				cleanSession);
	}

	private NotificationListener mPushListener;

	public void setPushListener(NotificationListener listener) {
		mPushListener = listener;
	}

	NotificationListener getPushListener() {
		return mPushListener;
	}

	/**
	 * The order matters. It checks the input, skips when already connected or offline, and
	 * releases the old client before mqttClient is overwritten. The settings are broadcast before
	 * connecting, so reconnect can rebuild them even if this attempt fails.
	 */
	void connectInternal(String uri, String clientId, String[] topics,
			boolean cleanSession) {
		try {
			if (null == topics || topics.length == 0
					|| TextUtils.isEmpty(clientId)) {
				PushLog.e("Invalid params, return");
				completeWakefulIntent();
				return;
			}

			if (isConnected()) {
				PushLog.e("Mqtt is connected already, return");
				completeWakefulIntent();
				return;
			}

			int type = NetworkUtil.getConnectedType(mContext);
			// As the log text shows, -1 means there is no network.
			if (type == -1) {
				PushLog.e("no available network, return");
				completeWakefulIntent();
				return;
			}

			if (null != mqttClient) {
				PushLog.d("Release resources");
				release();
			}

			// Stored before connecting because the connection listener reads topics when it
			// subscribes.
			this.topics = topics;
			this.deviceToken = clientId;

			// use an in-memory persistence
			MqttClientPersistence persistence = new MemoryPersistence();

			PushLog.d("Create a new connection");
			saveConfig(uri, clientId, topics);
			mqttClient = new MqttAndroidClient(mContext.getApplicationContext(),
					uri, clientId, persistence);
			mqttClient.setCallback(mMqttCallback);

			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanSession);
			options.setConnectionTimeout(MQTT_TIMEOUT);
			options.setKeepAliveInterval(MQTT_KEEP_ALIVE_SECS);
			/*
			 * Use this if we need to do something after connect
			 */
			Object userContext = "";
			// The call is asynchronous: its result arrives at connectionListener.
			mqttClient.connect(options, userContext, connectionListener);
			mqttClient.setTraceEnabled(false);
		} catch (Exception e) {
			// Any failure drops the partial client and sends the check broadcast, which also
			// releases the wake lock.
			PushLog.e("==========================" + e.getMessage());
			release();
			notifyConnectionLost();
		}
	}

	/**
	 * Rebuilds a connection from the values MQTTConfig holds under package-prefixed keys, the same
	 * keys saveConfig broadcasts. It uses cleanSession false. The topics come back from a HashSet,
	 * so their order can differ from the array that was saved.
	 */
	void reconnect() {
		String packageName = mContext.getPackageName();
		Map<String, Object> config = MQTTConfig.getConfig(mContext);
		serverURI = (String) config.get(packageName + ".KEY_SERVER_URI");
		deviceToken = (String) config.get(packageName + ".KEY_DEVICE_TOKEN");
		HashSet<String> topicSet = (HashSet<String>) config
				.get(packageName + ".KEY_TOPICS");
		// A missing URI, token or topic set means nothing has been saved yet, so only the wake
		// lock is released.
		if (TextUtils.isEmpty(serverURI) || TextUtils.isEmpty(deviceToken)
				|| null == topicSet) {
			completeWakefulIntent();
			PushLog.e("config is empty");
		} else {
			topics = new String[topicSet.size()];
			topics = topicSet.toArray(topics);
			connectInternal(serverURI, deviceToken, topics, false);
		}
	}

	/**
	 * Writes no storage itself. It broadcasts push.action.PROCESS to this package with the save
	 * flag, and PushServiceReceiver stores the values through MQTTConfig.saveConfig.
	 */
	private void saveConfig(String uri, String clientId, String[] topics) {
		String packageName = mContext.getPackageName();
		Intent intent = new Intent("push.action.PROCESS");
		intent.putExtra(packageName + PushServiceReceiver.KEY_SAVE_CONFIG, true);
		intent.putExtra(packageName + ".KEY_SERVER_URI", uri);// KEY_SERVER_URI
		intent.putExtra(packageName + ".KEY_DEVICE_TOKEN", clientId);// KEY_DEVICE_TOKEN
		intent.putExtra(packageName + ".KEY_TOPICS", topics);// KEY_TOPICS
		intent.setPackage(packageName);
		mContext.sendBroadcast(intent);
	}

	private void notifyConnectionLost() {
		// PushServiceReceiver handles this action by starting MqttConnectionService when Push
		// reports no connection.
		Intent lostIntent = new Intent("push.action.CHECK_CONNECTION");
		mContext.sendBroadcast(lostIntent);
		completeWakefulIntent();
		PushLog.e("......notifyConnectionLost......");
	}

	private void release() {
		// Errors are swallowed, a null client among them, so callers can release without checking
		// first.
		try {
			mqttClient.unregisterResources();
			mqttClient.close();
			// MqttService keeps the closed connection under this client's handle and
			// hands it to the next client: disconnect removes it
			mqttClient.disconnect();
		} catch (Exception e) {

		}
	}

	boolean isConnected() {
		// A null client or any error counts as not connected.
		try {
			return mqttClient.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	private void completeWakefulIntent() {
		PushServiceReceiver.completeWakefulIntent();
	}
}
