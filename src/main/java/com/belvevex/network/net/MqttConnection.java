/*
 * Wraps one Paho Android MQTT client over TLS, either the local-network link (type 0) or the
 * server link (any other type), and turns broker traffic into EventBus events. createConnection
 * builds the client, its options and a socket factory that trusts the supplied PEM certificate,
 * then doConnect starts an asynchronous connect whose listener subscribes to the app-UUID wildcard
 * topic and posts a TypeHolder. Outgoing data goes through publish, which after an idle gap first
 * sends a /GetAccountInfo request and parks the real message until messageArrived sees the reply.
 * publishRaw records each message id, and a RetryHandler on the main looper checks after 7 s
 * whether deliveryComplete removed it; the same handler drives connect retries while state is not
 * STATE_NOT_CONNECT.
 */
package com.belvevex.network.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.event.ErrorInfo;
import com.belvevex.network.event.Marker;
import com.belvevex.network.event.Spare;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

class MqttConnection {

    /**
     * MqttManager writes this before releasing a connection; while state holds it, failed connects
     * and lost connections schedule no retry. The field starts at 0, so a fresh connection retries
     * until this value is set.
     */
    static final int STATE_NOT_CONNECT = -1;
    static final int STATE_CONNECTED = 2;

    /**
     * Set to STATE_CONNECTED by connectCallback and to STATE_NOT_CONNECT by MqttManager, whose
     * disconnectLocal switches on it.
     */
    public int state;

    private String host;
    private int type;
    /**
     * Log prefix picked from type in the constructor.
     */
    private String TAG;
    /**
     * Time of the last publish() call that reached a connected client; a gap over five minutes
     * makes the next non-cached publish request account info first.
     */
    private long lastPublishTime;
    /**
     * pendingTopic and pendingPayload form a single slot for the message deferred by
     * publishAccountInfo; a second deferral before the reply overwrites the first.
     */
    private String pendingTopic;
    private byte[] pendingPayload;

    private MqttConnectOptions connectOptions;
    private MqttAndroidClient client;
    private RetryHandler retryHandler;
    /**
     * Ids published by publishRaw and not yet confirmed by deliveryComplete; RetryHandler inspects
     * it 7 s after each send.
     */
    private Set<Integer> pendingMessageIds = new HashSet<>();

    /**
     * Type 0 selects the local-link settings everywhere in this class; every other value selects
     * the server-link settings.
     */
    MqttConnection(int type) {
        this.type = type;
        if (type == 0) {
            TAG = "local mqtt ";
        } else {
            TAG = "server mqtt ";
        }
    }

    /**
     * Exceptions from disconnect are logged and swallowed, so MqttManager can drop its reference
     * right after calling this.
     */
    void release() {
        try {
            disconnect();
        } catch (Exception e) {
            LogUtils.error("release exception...");
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no client exists or when the client's own connection query throws.
     */
    boolean isConnected() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Does nothing while MeshApplication.reconnecting is set, which logoutAccount sets. Cached
     * sends go out directly; otherwise, with lastPublishTime at 0 s and a call at 301 s, the gap
     * exceeds 300000 ms so the payload is deferred behind an account request, while a call at 200
     * s goes straight out.
     */
    void publish(String topicName, byte[] payload, boolean isCache) {
        if (MeshApplication.reconnecting) return;
        try {
            if (client == null || !client.isConnected()) {
                LogUtils.error(TAG + "publish fail : net error");
            } else {
                if (isCache) {
                    publishRaw(topicName, payload);
                } else if (System.currentTimeMillis() - lastPublishTime > 300000L) {
                    // 要求数据需重新获取
                    publishAccountInfo(topicName, payload);
                } else {
                    publishRaw(topicName, payload);
                }
                // Updated even when the payload was only deferred, so only the first publish after
                // an idle gap triggers the account request, and the resend from messageArrived
                // goes out directly.
                lastPublishTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the real message, then publishes {AppId, Timeout 0, ErrorCode 0, Data:{AccountInfo}}
     * to /GetAccountInfo. The reply arrives on <uuid>/GetAccountInfo through the wildcard
     * subscription, and messageArrived calls publish with the stored topic and payload.
     */
    private void publishAccountInfo(String topicName, byte[] payload) {
        if (MeshApplication.reconnecting) return;
        pendingPayload = payload;
        pendingTopic = topicName;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject dataObjects = new JSONObject();
            dataObjects.put("AccountInfo", MeshApplication.currentSsidText);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(MeshApplication.getContext()));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", dataObjects);
            publishRaw("/GetAccountInfo", jsonObject.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets reconnecting before sending, so from here on publish, publishAccountInfo and further
     * logouts return early while the flag stays set. The body matches the account request plus a
     * Timestamp in whole seconds.
     */
    void logoutAccount() {
        if (MeshApplication.reconnecting) return;
        MeshApplication.reconnecting = true;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject dataObjects = new JSONObject();
            dataObjects.put("AccountInfo", MeshApplication.currentSsidText);
            jsonObject.put("AppId", MeshStorage.getOrCreateUuid(MeshApplication.getContext()));
            jsonObject.put("Timeout", 0);
            jsonObject.put("ErrorCode", 0);
            jsonObject.put("Data", dataObjects);
            jsonObject.put("Timestamp", System.currentTimeMillis() / 1000);
            publishRaw("/DelAccountInfo", jsonObject.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Milliseconds modulo 1,000,000, so ids run from 0 to 999999; a clock of 1700001234567 ms
     * gives 234567.
     */
    private int generateMessageId() {
        return (int) (System.currentTimeMillis() % 1000000);
    }

    /**
     * Restores currentSsidText from the stored "user" config when it is empty, because it is part
     * of every topic built below.
     */
    private void publishRaw(String topicName, byte[] payload) {
        if (TextUtils.isEmpty(MeshApplication.currentSsidText)) {
            MeshApplication.currentSsidText = MeshStorage.getConfig(MeshApplication.getContext(), "user");
        }
        LogUtils.error("------------------------------------------------------------");
        LogUtils.error("publish by " + TAG);
        int messageId = generateMessageId();
        // Not added to pendingMessageIds, so the delivery check scheduled below finds nothing for
        // these requests and never triggers a local disconnect.
        if (!"/GetRssiLevel".equals(topicName)) {
            pendingMessageIds.add(messageId);
            LogUtils.warn("put\uff1a" + messageId + "," + topicName);
        }
        org.eclipse.paho.client.mqttv3.MqttMessage message = new org.eclipse.paho.client.mqttv3.MqttMessage(payload);
        // QoS 2 means deliveryComplete fires only after the full exactly-once handshake, which is
        // what the pending-id check waits for.
        message.setQos(2);
        message.setId(messageId);
        try {
            if (type == 0) {
                // Local topics are meshId/ssid + topicName; meshId "m1", ssid "u" and "/GetX" give
                // "m1/u/GetX".
                String topic = MeshApplication.getCurrentMeshId() + "/" + MeshApplication.currentSsidText + topicName;
                if (client != null && client.isConnected()) {
                    client.publish(topic, message);
                }
                LogUtils.error(TAG + "publish topicName : " + topic);
            } else {
                // Server topics are the same path behind an extra fixed leading segment.
                String topic = "dazoo/" + MeshApplication.getCurrentMeshId() + "/" + MeshApplication.currentSsidText + topicName;
                if (client != null && client.isConnected()) {
                    client.publish(topic, message);
                }
                LogUtils.error(TAG + "publish topicName : " + topic);
            }
            LogUtils.error(TAG + "publish message : " + message);
        } catch (MqttException e) {
            LogUtils.error(TAG + "publish error : " + e.toString());
        }
        // Scheduled even when the send was skipped; the handler is created here if needed.
        if (retryHandler == null) {
            retryHandler = new RetryHandler(this);
        }
        Message handleMsg = Message.obtain();
        handleMsg.what = RetryHandler.MSG_CHECK_MESSAGE;
        handleMsg.obj = messageId;
        retryHandler.sendMessageDelayed(handleMsg, 7000L);
    }

    /**
     * Skips topics the shared MqttManager set already holds, and records a topic only after
     * client.subscribe returns without an exception, so a topic that failed or was skipped because
     * the client was down is tried again on the next call.
     */
    private synchronized void subscribe(String topic) {
        if (MqttManager.getInstance().isSubscribed(topic)) return;
        try {
            if (client != null && client.isConnected()) {
                client.subscribe(topic, 2);
                MqttManager.getInstance().addSubscribedTopic(topic);
                LogUtils.error(TAG + "subscribe topic : " + topic);
            }
        } catch (MqttException e) {
            LogUtils.error(TAG + "subscribe error : " + e.toString());
        }
    }

    /**
     * Clearing every handler message stops queued delivery checks and connect retries for this
     * connection; the handler is recreated lazily by publishRaw or the callbacks if needed.
     */
    private void disconnect() {
        LogUtils.warn(TAG + "disConnect");
        try {
            if (client != null) {
                client.disconnect();
                client = null;
            }
            if (retryHandler != null) {
                retryHandler.removeCallbacksAndMessages(null);
                retryHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void createConnection(String host, int port, String userName, String password, String clientId, String serverCer) {
        this.host = host;
        String serverUri = "ssl://" + host + ":" + port;
        try {
            client = new MqttAndroidClient(MeshApplication.getContext(),
                    serverUri, clientId);
            client.setCallback(callback);
            connectOptions = new MqttConnectOptions();
            // A non-clean session keeps the broker-side session, including subscriptions and
            // queued QoS 2 messages, across reconnects.
            connectOptions.setCleanSession(false);
            if (type == 0) {
                connectOptions.setConnectionTimeout(60);
            } else {
                connectOptions.setConnectionTimeout(10);
            }
            if (type == 0) {
                connectOptions.setKeepAliveInterval(60);
            } else {
                connectOptions.setKeepAliveInterval(10);
            }
            // Paho's own reconnect is off; RetryHandler performs reconnection instead.
            connectOptions.setAutomaticReconnect(false);
            if (password != null) {
                connectOptions.setPassword(password.toCharArray());
            }
            if (userName != null) {
                connectOptions.setUserName(userName);
            }
            // The PEM text is turned into an InputStream through an okio Buffer; if building the
            // factory fails it returns null and the client's default socket factory stays in
            // place.
            SocketFactory socketFactory = createSocketFactory(new okio.Buffer()
                    .writeUtf8(serverCer)
                    .inputStream());
            if (socketFactory != null) {
                connectOptions.setSocketFactory(socketFactory);
            }
            doConnect();
        } catch (Exception e) {
            LogUtils.error(TAG + "createConnect error : " + e.toString());
        }
    }

    /**
     * Parses each stream as an X.509 certificate, stores it under aliases "0", "1" and so on in an
     * empty BKS keystore, and builds trust managers from it, so the TLS handshake accepts server
     * chains that lead to those certificates. No key managers are passed, so no client certificate
     * is offered. Any failure returns null.
     */
    private SocketFactory createSocketFactory(InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // Loading with null initializes an empty keystore, which must happen before entries
            // can be set.
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));
                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            SSLContext sslContext = SSLContext.getInstance("SSL");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when the asynchronous connect was issued, not when it succeeded; the outcome
     * arrives in connectCallback. Returns false when there is no client or connect throws.
     */
    public boolean doConnect() {
        boolean success = false;
        LogUtils.warn(TAG + "doConnect");
        try {
            if (client != null) {
                client.connect(connectOptions, null, connectCallback);
                success = true;
            }
        } catch (Exception e) {
            LogUtils.error(TAG + "doConnect fail:" + e.toString());
        }
        return success;
    }

    private org.eclipse.paho.client.mqttv3.IMqttActionListener connectCallback = new org.eclipse.paho.client.mqttv3.IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            LogUtils.error(TAG + "connect success");
            state = STATE_CONNECTED;
            // MqttManager's topic set is shared with the other connection; clearing it first keeps
            // isSubscribed from skipping the subscription this new session needs.
            MqttManager.getInstance().clearSubscribedTopics();
            // The <uuid>/+ wildcard receives every reply addressed to this app, including
            // <uuid>/GetAccountInfo and <uuid>/GetExistNode.
            subscribe(MeshStorage.getOrCreateUuid(MeshApplication.getContext()) + "/+");
            EventBus.getDefault().post(new TypeHolder(type));
            // Only the local link resets lastUpdateTime to -1, so Spare is posted once until
            // something sets the value again.
            if (type == 0 && MeshApplication.lastUpdateTime != -1) {
                MeshApplication.lastUpdateTime = -1;
                EventBus.getDefault().post(new Spare());
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            exception.printStackTrace();
            LogUtils.warn(TAG + "connect fail:" + exception.toString());
            // Retries 3000 ms later unless MqttManager already marked this connection released.
            if (state != MqttConnection.STATE_NOT_CONNECT) {
                if (retryHandler == null) {
                    retryHandler = new RetryHandler(MqttConnection.this);
                }
                retryHandler.sendEmptyMessageDelayed(RetryHandler.MSG_RETRY_CONNECT, 3000L);
            }
        }
    };

    private MqttCallback callback = new MqttCallback() {

        @Override
        public void connectionLost(Throwable exception) {
            // Unlike a failed connect, a lost connection retries at once; TypeHolder is posted in
            // either case so listeners can recheck link status.
            LogUtils.error(TAG + "connection lost...");
            if (state != MqttConnection.STATE_NOT_CONNECT) {
                if (retryHandler == null) {
                    retryHandler = new RetryHandler(MqttConnection.this);
                }
                retryHandler.sendEmptyMessage(RetryHandler.MSG_RETRY_CONNECT);
            }
            EventBus.getDefault().post(new TypeHolder(type));
        }

        @Override
        public void messageArrived(final String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
            LogUtils.error("new message : " + topic + "----" + message);
            LogUtils.error("------------------------------------------------------------");
            // The payload is decoded as JSON; a missing ErrorCode reads as 0, and a payload that
            // is not JSON is logged and dropped.
            String result = new String(message.getPayload());
            try {
                JSONObject object = new JSONObject(result);
                int errorCode = object.optInt("ErrorCode");
                if (errorCode == 0) {
                    // The reply to an account request is consumed here and only triggers the
                    // resend of the deferred message; other code-0 replies are forwarded as
                    // MqttMessage.
                    if ((MeshStorage.getOrCreateUuid(MeshApplication.getContext()) + "/GetAccountInfo").equals(topic)) {
                        publish(pendingTopic, pendingPayload, false);
                    } else {
                        EventBus.getDefault().post(new MqttMessage(topic, result, type));
                    }
                } else if (errorCode == 5) {
                    JSONObject jsonObject = object.optJSONObject("Data");
                    String localAccount = jsonObject.optString("LocalAccount");
                    EventBus.getDefault().post(new ErrorInfo(type, errorCode, localAccount));
                } else if (errorCode == 618) {
                    EventBus.getDefault().post(new ErrorInfo(type, errorCode, ""));
                } else if (errorCode == 619) {
                    EventBus.getDefault().post(new ErrorInfo(type, errorCode, ""));
                } else if (errorCode == 620) {
                    // Code 620 on a GetExistNode reply is forwarded as a normal message, while on
                    // any other topic it becomes an ErrorInfo.
                    if ((MeshStorage.getOrCreateUuid(MeshApplication.getContext()) + "/GetExistNode").equals(topic)) {
                        EventBus.getDefault().post(new MqttMessage(topic, result, type));
                    } else {
                        EventBus.getDefault().post(new ErrorInfo(type, errorCode, ""));
                    }
                } else {
                    // Unlisted error codes are forwarded as ordinary messages for subscribers to
                    // interpret.
                    EventBus.getDefault().post(new MqttMessage(topic, result, type));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            LogUtils.error(TAG + "delivery complete");
            try {
                // Removing the id makes the 7 s check for this message find nothing.
                pendingMessageIds.remove(token.getMessage().getId());
                LogUtils.warn("remove：" + token.getMessage().getId());
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the main looper and holds its connection through a SoftReference. MSG_CHECK_MESSAGE
     * drops an id that is still pending and, for the local link only, force-disconnects it and
     * posts Marker; the server link just forgets the id. Any other message is a connect retry that
     * runs only while the app is in the foreground, otherwise it reschedules itself every 3000 ms
     * until the app returns.
     */
    static class RetryHandler extends Handler {
        static final int MSG_CHECK_MESSAGE = 100;
        static final int MSG_RETRY_CONNECT = 1;
        SoftReference<MqttConnection> connectionRef;

        RetryHandler(MqttConnection connection) {
            super(Looper.getMainLooper());
            connectionRef = new SoftReference<>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            MqttConnection connection = connectionRef.get();
            if (msg.what == MSG_CHECK_MESSAGE) {
                // obj holds the boxed id set in publishRaw; contains and remove compare by value,
                // matching the autoboxed id added there.
                Integer messageId = (Integer) msg.obj;
                if (connection.pendingMessageIds.contains(messageId)) {
                    LogUtils.warn("still alive..." + messageId);
                    connection.pendingMessageIds.remove(messageId);
                    // 超时未收到送达回执，断开局域网连接
                    if (connection.type == 0) {
                        // disconnectLocal(true) releases this connection, which also clears this
                        // handler's queued messages.
                        MqttManager.getInstance().disconnectLocal(true);
                        EventBus.getDefault().post(new Marker());
                    }
                }
            } else {
                if (ActivityStack.isAppInForeground()) {
                    switch (msg.what) {
                        case MSG_RETRY_CONNECT:
                            connection.doConnect();
                            break;
                    }
                } else {
                    sendEmptyMessageDelayed(MSG_RETRY_CONNECT, 3000L);
                }
            }
        }
    }

}
