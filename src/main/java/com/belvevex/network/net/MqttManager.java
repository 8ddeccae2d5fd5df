/*
 * Process-wide singleton that owns one server connection, created once, and at most one local
 * connection, which connectLocal recreates on every call. The publish methods choose which link
 * carries a message from the current mesh id, MeshApplication's state and firstLaunch flag, and
 * which links report connected. It also keeps the set of subscribed topics that both connections
 * read and write through subscribe, and that either connection clears on a successful connect.
 */
package com.belvevex.network.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.MeshEntity;
import com.belvevex.network.util.DigestUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;

import java.util.HashSet;
import java.util.Set;

public class MqttManager {

    /**
     * Double-checked locking; volatile keeps another thread from seeing a partly built instance.
     */
    private volatile static MqttManager instance;

    private MqttConnection serverConnection;
    private MqttConnection localConnection;

    /**
     * Shared by the server and local connections, so a successful connect on either link clears
     * entries recorded by the other.
     */
    private Set<String> subscribedTopics = new HashSet<>();

    private MqttManager() {
        serverConnection = new MqttConnection(1);
    }

    public static MqttManager getInstance() {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reuses the single server connection object; the app UUID is the client id, so the broker
     * sees the same client across reconnects.
     */
    public void connectServer(String host,
                              int port,
                              String userName,
                              String password,
                              String serverCter) {
        String uuid = MeshStorage.getOrCreateUuid(MeshApplication.getContext());
        serverConnection.createConnection(host,
                port,
                userName,
                password,
                uuid,
                serverCter);
    }

    /**
     * Marks any existing local link STATE_NOT_CONNECT before releasing it so its late failure or
     * lost-connection callbacks schedule no retry. Without a mesh id nothing new is created. The
     * new link uses port 25678, the mesh id as user name, its digest as password, and the embedded
     * certificate as the only trust anchor.
     */
    public void connectLocal(String host) {
        if (localConnection != null) {
            localConnection.state = MqttConnection.STATE_NOT_CONNECT;
            localConnection.release();
            localConnection = null;
        }
        String meshId = MeshApplication.getCurrentMeshId();
        if (TextUtils.isEmpty(meshId)) {
            LogUtils.error("create local connect fail : meshId == null");
            return;
        }
        localConnection = new MqttConnection(0);
        localConnection.createConnection(host,
                25678,
                MeshApplication.getCurrentMeshId(),
                DigestUtils.digest(MeshApplication.getCurrentMeshId()),
                MeshStorage.getOrCreateUuid(MeshApplication.getContext()),
                "-----BEGIN CERTIFICATE-----\nMIID8TCCAtmgAwIBAgIJAPB0Pmqr17WhMA0GCSqGSIb3DQEBCwUAMIGOMQswCQYD\nVQQGEwJDTjELMAkGA1UECAwCR0QxCzAJBgNVBAcMAlNaMQ8wDQYDVQQKDAZBSU1N\nSVQxDDAKBgNVBAsMA0lPVDEhMB8GA1UEAwwYd2lmaWxvY2FsLnRhb3Ryb25pY3Mu\nY29tMSMwIQYJKoZIhvcNAQkBFhRkYXpvby5hcHBAaWRhem9vLmNvbTAeFw0yMDA1\nMjAwOTEwMTVaFw0zMDA1MTgwOTEwMTVaMIGOMQswCQYDVQQGEwJDTjELMAkGA1UE\nCAwCR0QxCzAJBgNVBAcMAlNaMQ8wDQYDVQQKDAZBSU1NSVQxDDAKBgNVBAsMA0lP\nVDEhMB8GA1UEAwwYd2lmaWxvY2FsLnRhb3Ryb25pY3MuY29tMSMwIQYJKoZIhvcN\nAQkBFhRkYXpvby5hcHBAaWRhem9vLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEP\nADCCAQoCggEBAJTIoedgrWC53lcbqFhaBtUYIyBGb3cPNDf460TgOdmTjS9/tz0I\nYTNkoUqQEG8XOj8TeIPn3RExT85hk+q9RicKoCB3usEXbfYEBUyw5731bJs1yZw4\nGqHpGuVqEIeCKVU1DZWWKT8EO18X3rQMtYQ+NW2OXgpYxkgjEvG3weCMyzwK8JZ3\nZTGZ+QahDQqVurTSjtAAKHuAXou7aFtdU9mOR2I0wg96MRejOstkvigQv12t2W4r\n4gOBsc0jwhD4HYF0icV8YPZs9dHbj3K3QUfjZR9IiG+/Bt94oabNJfpUl6/8Jvsf\nGzCfJF3IYLsZOB+phI0bboC7t03Dc6BG+6ECAwEAAaNQME4wHQYDVR0OBBYEFC1t\n67U3TmZvaSIZQKhZIqbZQar1MB8GA1UdIwQYMBaAFC1t67U3TmZvaSIZQKhZIqbZ\nQar1MAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAEOrmT8MrVZ+27t6\nCeccSE6PAIUmOGadWIYv/gQbQdLLFQXA9CzMiHkjpxQAUhElNfllCljQT/VX7BCc\nTyxn6EgZ39Ft+Tdr0FVYqTxanzMsMCDRN8y6EEyGk4aYJjJOI6qiD2TXq2tgJU3v\nE2j0P/yIJxc5rQbeCxqnQ8d6okU8k+DXFFC+XfxHAp42Atmo9S+VreGp1lOnTyWJ\nHKY04dj6faJvSPvBUyV4fWhxDJlxISYUokzXIB7gl3QDqpWxdpNuz/cQXy1MlJrQ\nVIJ1OjVQ119ztnCTT6YvKfq11tugKxmJN69IVQeaslf5eliwIOoEazBLP6zlDQaC\nM9IwCGs=\n-----END CERTIFICATE-----");
    }

    /**
     * Without a mesh id the message is dropped after trying to restore the last mesh from storage.
     * Long-running topics, and any topic in states other than 2 and 3, prefer the server during
     * firstLaunch, otherwise local then server. In states 2 and 3 other topics go only over the
     * local link; for example, state 2 with /GetUpgradeInfo, both links up and firstLaunch false,
     * uses the local link.
     */
    public void publish(String topicName, byte[] payload, boolean isCache) {
        String meshId = MeshApplication.getCurrentMeshId();
        if (TextUtils.isEmpty(meshId)) {
            LogUtils.error("publish fail : meshId == null");
            String cacheMesh = MeshStorage.getConfig(MeshApplication.getContext(), "last_mesh");
            if (!TextUtils.isEmpty(cacheMesh)) {
                MeshApplication.setCurrentMesh(new Gson().fromJson(cacheMesh, MeshEntity.class), false);
            }
            return;
        }
        if (MqttUtils.isLongRunningTopic(topicName) || (MeshApplication.getCurrentState() != 2 && MeshApplication.getCurrentState() != 3)) {
            if (isServerConnected()) {
                if (MeshApplication.firstLaunch) {
                    serverConnection.publish(topicName, payload, isCache);
                } else {
                    if (isLocalConnected()) {
                        localConnection.publish(topicName, payload, isCache);
                    } else {
                        serverConnection.publish(topicName, payload, isCache);
                    }
                }
            } else if (isLocalConnected()) {
                localConnection.publish(topicName, payload, isCache);
            } else {
                LogUtils.error("publish fail : connection refused");
            }
        } else {
            if (isLocalConnected()) {
                localConnection.publish(topicName, payload, isCache);
            } else {
                LogUtils.error("publish fail : device not found");
            }
        }
    }

    /**
     * States 2 and 3 allow only the local link; otherwise local is tried first and the server
     * second.
     */
    public void publishRemote(String topicName, byte[] payload, boolean isCache) {
        String meshId = MeshApplication.getCurrentMeshId();
        if (TextUtils.isEmpty(meshId)) {
            LogUtils.error("publish fail : meshId == null");
            String cacheMesh = MeshStorage.getConfig(MeshApplication.getContext(), "last_mesh");
            if (!TextUtils.isEmpty(cacheMesh)) {
                MeshApplication.setCurrentMesh(new Gson().fromJson(cacheMesh, MeshEntity.class), false);
            }
            return;
        }
        if (MeshApplication.getCurrentState() == 2 || MeshApplication.getCurrentState() == 3) {
            if (isLocalConnected()) {
                localConnection.publish(topicName, payload, isCache);
            } else {
                LogUtils.error("publish fail : device not found");
            }
        } else if (isLocalConnected()) {
            localConnection.publish(topicName, payload, isCache);
        } else if (isServerConnected()) {
            serverConnection.publish(topicName, payload, isCache);
        } else {
            LogUtils.error("publish fail : connection refused");
        }
    }

    /**
     * Never falls back to the server link.
     */
    public void publishLocal(String topicName, byte[] payload, boolean isCache) {
        String meshId = MeshApplication.getCurrentMeshId();
        if (TextUtils.isEmpty(meshId)) {
            LogUtils.error("publish fail : meshId == null");
            String cacheMesh = MeshStorage.getConfig(MeshApplication.getContext(), "last_mesh");
            if (!TextUtils.isEmpty(cacheMesh)) {
                MeshApplication.setCurrentMesh(new Gson().fromJson(cacheMesh, MeshEntity.class), false);
            }
            return;
        }
        if (isLocalConnected()) {
            localConnection.publish(topicName, payload, isCache);
        } else {
            LogUtils.error("local publish fail : connection refused");
        }
    }

    /**
     * A connected local link is torn down only when force is true; any other state, including 0
     * for a link that never connected, is always torn down. RetryHandler passes true after a
     * delivery timeout.
     */
    public void disconnectLocal(boolean force) {
        if (localConnection != null) {
            switch (localConnection.state) {
                case MqttConnection.STATE_CONNECTED:
                    if (force) {
                        localConnection.state = MqttConnection.STATE_NOT_CONNECT;
                        localConnection.release();
                        localConnection = null;
                    }
                    break;
                default:
                    localConnection.state = MqttConnection.STATE_NOT_CONNECT;
                    localConnection.release();
                    localConnection = null;
                    break;
            }
        }
    }

    /**
     * Keeps the object and its state, so connectServer can reuse it later.
     */
    public void releaseServer() {
        if (serverConnection != null) {
            serverConnection.release();
        }
    }

    public boolean isAnyConnected() {
        return isServerConnected() || isLocalConnected();
    }

    public boolean isLocalConnected() {
        return localConnection != null && localConnection.isConnected();
    }

    public boolean isServerConnected() {
        return serverConnection != null && serverConnection.isConnected();
    }

    /**
     * Chooses the link in the same order as the non-device branch of publish.
     */
    public void logoutAll(int from) {
        if (isServerConnected()) {
            if (MeshApplication.firstLaunch) {
                serverConnection.logoutAccount();
            } else {
                if (isLocalConnected()) {
                    localConnection.logoutAccount();
                } else {
                    serverConnection.logoutAccount();
                }
            }
        } else if (isLocalConnected()) {
            localConnection.logoutAccount();
        }
    }

    void addSubscribedTopic(String topic) {
        // Empty topics are ignored.
        if (TextUtils.isEmpty(topic) || subscribedTopics == null) return;
        subscribedTopics.add(topic);
    }

    boolean isSubscribed(String topic) {
        return subscribedTopics.contains(topic);
    }

    void clearSubscribedTopics() {
        subscribedTopics.clear();
    }

}
