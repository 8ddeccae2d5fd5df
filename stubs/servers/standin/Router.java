// Stand-in for the mesh router itself (a device): an MQTT client on both brokers, the cloud one
// (topics dazoo/<meshId>/<user>/<Name>) and the router's own local one (<meshId>/<user>/<Name>),
// answering each request on <AppId>/<Name> with {"ErrorCode":..,"Data":..} from a JSON state seeded
// from stubs/servers/standin/router.json: Get answers the state, Set stores it, Add/Del/Mod edit the
// lists, and restart, firmware upgrade, node add, LED blink and speed test step through the sequences
// the screens poll. It also sends the UDP discovery packets (port 52011) with its mesh id and address.
// Its Bluetooth side answers the setup wizard's frames from the same state (host/RouterBle carries them).
// Settings: -Dstandin.discoveryPort, -Dstandin.discoveryHost, -Dstandin.routerIp.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Router implements AutoCloseable {

    /** Get stems answered from another stem's store (older and newer forms of one setting). */
    private static final Map<String, String> SAME_STORE = Map.of(
            "LanInfo", "LanInfoV3", "LanInfoV2", "LanInfoV3",
            "WirelessInfoListV2", "WirelessInfoList", "UpgradeInfoV2", "UpgradeInfo");
    /** Stores read by position (Data[0], Data[1] ...): a Set merges into the same positions. */
    private static final Set<String> POSITIONAL = Set.of("LanInfoV3", "MWanInfo", "SystemState", "TimeZone",
            "UpnpDmz", "IPTVInfo", "GuestInfo", "DdnsInfo", "VpnInfo", "SystemRestartInfo");
    /** Keys that name one node in the node lists. */
    private static final String[] NODE_KEYS = {"NodeSn", "DeviceSn", "Sn", "ConnectSn"};

    private final String meshId;
    private final String cloudPassword;
    private final JsonObject seed;
    private final JsonObject state;
    private final JsonArray devices;
    private final JsonArray pendingNodes;
    private final Map<String, long[]> seedRates = new HashMap<>();
    private final Map<String, Long> joining = new LinkedHashMap<>();
    private final Map<String, JsonObject> grants = new HashMap<>();
    /** App users whose control the owner ended, not told yet. */
    private final Set<String> endedControls = new HashSet<>();
    private final Random random = new Random();
    /** One thread answers every request and runs the timers, so the state needs no locks. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(run -> {
        Thread thread = new Thread(run, "router-standin");
        thread.setDaemon(true);
        return thread;
    });

    private MqttClient cloudClient;
    private MqttClient localClient;
    private DatagramSocket discoverySocket;
    private long restartUntil;
    private boolean rssiStarted;
    private long upgradeStart;
    private JsonArray upgradePlan;
    private boolean upgradeApplied;
    private int netChecks;

    public Router(Path data) throws Exception {
        seed = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        meshId = seed.get("meshId").getAsString();
        cloudPassword = seed.get("cloudPassword").getAsString();
        state = seed.getAsJsonObject("state").deepCopy();
        devices = seed.getAsJsonArray("devices").deepCopy();
        pendingNodes = seed.getAsJsonArray("pendingNodes").deepCopy();
        for (JsonElement d : devices) {
            JsonObject device = d.getAsJsonObject();
            seedRates.put(str(device, "Mac"), new long[]{device.get("UpRate").getAsLong(), device.get("DownRate").getAsLong()});
        }
    }

    public String meshId() {
        return meshId;
    }

    /** One store of the state ("devices": the client devices) as JSON text (what a later Get answers), read on the router's own thread. */
    public String state(String stem) throws Exception {
        return worker.submit(() -> String.valueOf("devices".equals(stem) ? devices : state.get(store(stem)))).get();
    }

    /** Merges JSON into one store of the state, as the device itself would change (lost internet, a new fault). */
    public void change(String stem, String json) throws Exception {
        worker.submit(() -> state.add(stem, state.has(stem) ? mergeInto(stem, state.get(stem), JsonParser.parseString(json))
                : JsonParser.parseString(json))).get();
    }

    /**
     * Lets go of the user who holds the device (LocalControl), as the cloud's stop-control asks the
     * router to; an app user among them is told once, on its next request, that its control ended.
     */
    public void release(String userId) {
        try {
            worker.submit(() -> {
                if (userId.equals(str(state.get("LocalControl"), "LocalAccount"))) state.getAsJsonObject("LocalControl").addProperty("LocalAccount", "");
                endedControls.add(userId);
            }).get();
        } catch (Exception e) {
            System.out.println("[router] release " + userId + ": " + e);
        }
    }

    /** The router's own login on the cloud broker: its mesh id and the device secret from router.json. */
    /** The user carries the node waiting to join: its signal at the mesh becomes this level (dBm). */
    public void moveNewNode(int rssiLevel) {
        pendingNodes.get(0).getAsJsonObject().addProperty("RssiLevel", rssiLevel);
    }

    public boolean cloudLoginValid(String userName, byte[] password) {
        return meshId.equals(userName) && password != null
                && cloudPassword.equals(new String(password, StandardCharsets.UTF_8));
    }

    /** Connects to both brokers, subscribes to the request topics and starts the discovery packets. */
    public void start(String cloudHost, int cloudPort, int localPort) throws Exception {
        SSLContext tls = clientTls();
        cloudClient = connect("ssl://" + cloudHost + ":" + cloudPort, cloudPassword, tls, "dazoo/" + meshId + "/+/+", "cloud");
        localClient = connect("ssl://" + StandIns.ADDRESS + ":" + localPort, DigestOf.md5(meshId), tls, meshId + "/+/+", "local");
        discoverySocket = new DatagramSocket();
        worker.scheduleAtFixedRate(this::sendDiscovery, 0, 1, TimeUnit.SECONDS);
        System.out.println("[router] " + meshId + " up on the cloud broker " + cloudHost + ":" + cloudPort
                + " and the local broker " + StandIns.ADDRESS + ":" + localPort);
    }

    @Override
    public void close() {
        worker.shutdownNow();
        for (MqttClient client : new MqttClient[]{cloudClient, localClient}) {
            try {
                if (client != null && client.isConnected()) client.disconnect();
                if (client != null) client.close();
            } catch (MqttException e) {
                System.out.println("[router] disconnect: " + e);
            }
        }
        if (discoverySocket != null) discoverySocket.close();
    }

    private SSLContext clientTls() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin-ca", CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Tls.get().caPem().getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }

    private MqttClient connect(String uri, String password, SSLContext tls, String requests, String link) throws MqttException {
        MqttClient client = new MqttClient(uri, "router-" + meshId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(meshId);
        options.setPassword(password.toCharArray());
        options.setSocketFactory(tls.getSocketFactory());
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setKeepAliveInterval(30);
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // A clean session loses its subscription, so a reconnect subscribes again.
                if (reconnect) worker.execute(() -> {
                    try {
                        client.subscribe(requests, 2);
                        System.out.println("[router] " + link + " link back");
                    } catch (MqttException e) {
                        System.out.println("[router] " + link + " subscribe: " + e);
                    }
                });
            }

            @Override
            public void connectionLost(Throwable cause) {
                System.out.println("[router] " + link + " link lost: " + cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Answered on the worker thread: Paho must not publish from inside its own callback.
                byte[] payload = message.getPayload();
                worker.execute(() -> onRequest(client, link, topic, payload));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect(options);
        client.subscribe(requests, 2);
        return client;
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    private void onRequest(MqttClient client, String link, String topic, byte[] payload) {
        String name = topic.substring(topic.lastIndexOf('/') + 1);
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            System.out.println("[router] " + topic + ": not JSON, dropped");
            return;
        }
        String appId = str(request, "AppId");
        if (appId.isEmpty()) return;
        if (System.currentTimeMillis() < restartUntil) {
            System.out.println("[router] " + name + " (" + link + "): restarting, no answer");
            return;
        }
        JsonElement data = request.has("Data") ? request.get("Data") : new JsonObject();
        Reply reply;
        try {
            advance();
            String[] path = topic.split("/");
            reply = endedControls.remove(path[path.length - 2]) ? new Reply(618, new JsonObject()) : answer(name, data, request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(1, data);
        }
        if (reply == null) return;
        System.out.println("[router] " + name + " (" + link + ") -> " + reply.code);
        if (reply.delayMs > 0) {
            Reply later = reply;
            worker.schedule(() -> send(client, appId + "/" + name, later), reply.delayMs, TimeUnit.MILLISECONDS);
        } else {
            send(client, appId + "/" + name, reply);
        }
    }

    private void send(MqttClient client, String topic, Reply reply) {
        JsonObject out = new JsonObject();
        out.addProperty("ErrorCode", reply.code);
        out.add("Data", reply.data);
        try {
            MqttMessage message = new MqttMessage(out.toString().getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            client.publish(topic, message);
        } catch (MqttException e) {
            System.out.println("[router] reply on " + topic + " failed: " + e);
        }
    }

    private Reply answer(String name, JsonElement data, JsonObject request) {
        // Once the owner has unbound the device elsewhere, its nodes' bindings name no account:
        // everything but the logout is refused with error 620 (the device is no longer in the account).
        JsonArray bindings = state.has("BindInfo") ? state.getAsJsonArray("BindInfo") : new JsonArray();
        boolean named = false;
        for (JsonElement binding : bindings) named |= !str(binding, "AccountNum").isEmpty();
        if (bindings.size() > 0 && !named && !"DelAccountInfo".equals(name)) {
            return new Reply(620, new JsonObject());
        }
        // While a user signed in on the router's own page holds the device, changes and the
        // account check are refused with error 5, naming that user.
        JsonElement control = state.get("LocalControl");
        if (control != null && !str(control, "LocalAccount").isEmpty() && !"DelAccountInfo".equals(name)
                && (!name.startsWith("Get") || "GetAccountInfo".equals(name))) {
            return new Reply(5, control.deepCopy());
        }
        switch (name) {
            case "GetAccountInfo":
            case "DelAccountInfo":
                return ok(new JsonObject());
            // home screen numbers, computed from the devices and nodes
            case "GetSysConnectInfo":
                return ok(sysConnectInfo());
            case "GetNodeRateInfo":
                return ok(nodeRates());
            case "GetWanRateInfo":
                return ok(wanRates());
            case "GetExistNode":
                return ok(existNodes());
            // the site-survey report: the nodes by model, the phone's own link, the WAN's kind
            case "GetDzooDeviceList":
                return ok(nodesByModel());
            case "GetWirelessConnectInfo":
                return ok(wirelessLink(str(data, "Ip")));
            case "GetConnectType": {
                JsonObject out = new JsonObject();
                out.add("ConnectType", state.getAsJsonArray("MWanInfo").get(0).getAsJsonObject().get("WanProto"));
                return ok(out);
            }
            case "GetServerTimeout": {
                // The ping the router measures to the named server; -1 for one it cannot reach.
                JsonObject out = new JsonObject();
                out.addProperty("Timeout", -1);
                for (JsonElement server : state.getAsJsonArray("ServerTimeout")) {
                    if (str(server, "Server").equals(str(data, "Server"))) out.add("Timeout", server.getAsJsonObject().get("Timeout"));
                }
                return ok(out);
            }
            case "GetNodeDetail": {
                JsonElement detail = stored("NodeDetail", data);
                if (detail.isJsonObject() && detail.getAsJsonObject().has("ClientNum")) {
                    for (JsonElement node : existNodes()) {
                        if (str(node, "NodeSn").equals(str(detail, "NodeSn"))) detail.getAsJsonObject().add("ClientNum", node.getAsJsonObject().get("ClientNum"));
                    }
                }
                return ok(detail);
            }
            case "GetDevListInfo":
                return ok(deviceList(null));
            case "GetDevListGroup":
                return ok(deviceGroups());
            case "GetDevDetail":
                return ok(device(str(data, "Mac")) != null ? shown(device(str(data, "Mac"))) : data);
            case "GetMulDevInfo":
                return ok(multiDevices(data));
            case "GetNodeDevListInfo":
                return ok(deviceList(str(data, "Sn")));
            case "GetNodeDevCountInfo":
                return ok(countBy("NodeList", "MeshNodeName", "MeshNodeName"));
            case "GetBandDevCountInfo":
                return ok(countBy("BandList", "BandName", "Band"));
            case "GetSsidDevCountInfo":
                return ok(countBy("SsidList", "Ssid", "SSID"));
            case "GetSystemTypeCountInfo":
                return ok(countBy("SystemList", "SystemType", "SystemType"));
            case "GetSumOfNetworkFlowDaily":
                return ok(flowRows("Hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, 0));
            case "GetSumOfNetworkFlowMonthly":
                return ok(flowRows("Day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 1));
            case "GetSumOfNetworkFlowTop5Weekly":
            case "GetTop5OfClientNetworkFlowWeekly":
                return ok(top5(false));
            case "GetTop5OfClientOnlineTimeWeekly":
                return ok(top5(true));
            case "GetSystemState":
            case "GetTimeZone":
                return ok(withClock(name.substring(3)));
            case "GetNodeWirelessInfoV2": {
                // One node's own SSIDs: the template names the node in its first entry.
                JsonArray out = new JsonArray();
                String sn = asArray(data).size() > 0 ? str(asArray(data).get(0), "NodeSn") : "";
                for (JsonElement entry : state.getAsJsonArray("NodeWirelessInfoV2")) {
                    if (sn.equals(str(entry, "NodeSn"))) out.add(entry.deepCopy());
                }
                return ok(out);
            }
            case "GetDevGroupList":
                return ok(state.get("DevGroupList").deepCopy());
            case "GetParentManageList":
                return ok(parentManageList());
            case "GetParentManageInfo":
                for (JsonElement list : parentManageList()) {
                    if (str(list, "GroupId").equals(str(data, "GroupId"))) return ok(list);
                }
                return ok(data);
            // node add
            case "SetLedFastBlink":
                // The LED blink is only printed to the console. Nothing changes in the state, and
                // the reply echoes the request.
                System.out.println("[router] node " + str(data, "NodeSn") + " blinks its LED fast");
                return ok(data);
            case "GetNewNodeSN": {
                JsonArray out = new JsonArray();
                JsonObject entry = new JsonObject();
                entry.addProperty("GetNewNode", pendingNodes.size() > 0 ? str(pendingNodes.get(0), "NodeSn") : "");
                out.add(entry);
                return ok(out);
            }
            case "GetNewNodeSnList": {
                JsonArray out = new JsonArray();
                for (JsonElement node : pendingNodes) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("GetNewNode", str(node, "NodeSn"));
                    out.add(entry);
                }
                return ok(out);
            }
            case "SetRssiLevel":
                if (pendingNodes.size() == 0) return new Reply(324, data);
                rssiStarted = true;
                return ok(data);
            case "GetRssiLevel": {
                if (!rssiStarted || pendingNodes.size() == 0) return new Reply(323, data);
                JsonObject node = pendingNodes.get(0).getAsJsonObject();
                JsonObject out = new JsonObject();
                // The reported signal is the stored RssiLevel (which moveNewNode sets) plus a
                // random offset from -3 to +3, not a measured signal; for example, a stored -60
                // gives a value from -63 to -57 on each poll. Hop is returned exactly as stored.
                out.addProperty("RssiLevel", node.get("RssiLevel").getAsInt() + random.nextInt(7) - 3);
                out.addProperty("Hop", node.get("Hop").getAsInt());
                return ok(out);
            }
            case "SetGrantNodeAdd":
                return grantNodeAdd(data);
            case "GetCheckNodeExist": {
                String sn = str(data, "CheckNode");
                JsonObject out = new JsonObject();
                boolean joined = !sn.isEmpty() && findNode(sn) != null;
                out.addProperty("CheckNode", joined ? sn : "");
                return new Reply(joined ? 0 : 321, out);
            }
            case "SetGrantNodeDel":
                removeNode(str(data, "NodeSn"));
                return ok(data);
            case "SetNodeName":
                renameNode(str(data, "NodeSn"), str(data, "name"));
                return ok(data);
            case "SetNodeLed":
                forNodeEntries(str(data, "NodeSn"), entry -> {
                    if (entry.has("Led")) entry.add("Led", data.getAsJsonObject().get("Led"));
                });
                return ok(data);
            // restart
            case "SetSystemRestartNow":
                // During a restart, MQTT requests get no answer and no discovery packets are sent
                // until restartSeconds have passed. Unlike a real reboot, both broker connections
                // stay open and the state is kept as it was.
                restartUntil = System.currentTimeMillis() + seed.get("restartSeconds").getAsLong() * 1000;
                System.out.println("[router] restarting for " + seed.get("restartSeconds").getAsLong() + " s");
                return ok(data);
            // firmware upgrade
            case "GetUpgradeInfo":
                return ok(state.get("UpgradeInfo").deepCopy());
            case "SetSysUpgradePlan":
                upgradePlan = data.isJsonArray() ? data.getAsJsonArray().deepCopy() : new JsonArray();
                upgradeStart = System.currentTimeMillis();
                upgradeApplied = false;
                return ok(data);
            case "GetUpgradeProg":
                return ok(upgradeProgress());
            case "GetDeviceUpgradeStatus":
                return ok(upgradeStatus());
            // speed test
            case "GetMeshNetSpeed":
                return speedTest(data);
            // list edits
            case "AddDevBlacklist":
            case "DelDevBlacklist": {
                JsonObject device = device(str(data, "Mac"));
                if (device == null && name.startsWith("Add") && !str(data, "Mac").isEmpty()) device = newDevice(str(data, "Mac"));
                if (device != null) device.addProperty("Blacklisted", name.startsWith("Add") ? 1 : 0);
                return ok(data);
            }
            case "SetDevNickName": {
                JsonObject device = device(str(data, "Mac"));
                if (device != null) {
                    device.addProperty("NickName", str(data, "Name"));
                    device.addProperty("Remarked", 1);
                }
                return ok(data);
            }
            case "AddDevWhitelist":
            case "DelDevWhitelist":
                editWhitelist(data, name.startsWith("Add"));
                return ok(data);
            case "AddLanStaticIp":
                removeWhere(state.getAsJsonArray("LanStaticIpList"), "Mac", str(data, "Mac"));
                state.getAsJsonArray("LanStaticIpList").add(data.deepCopy());
                return ok(data);
            case "DelLanStaticIp":
                removeWhere(state.getAsJsonArray("LanStaticIpList"), "Mac", str(data, "Mac"));
                return ok(data);
            case "AddVirServerList":
                for (JsonElement rule : asArray(data)) {
                    removeWhere(state.getAsJsonArray("VirServerList"), "Index", str(rule, "Index"));
                    state.getAsJsonArray("VirServerList").add(rule.deepCopy());
                }
                return ok(data);
            case "DelVirServerList":
                for (JsonElement rule : asArray(data)) removeWhere(state.getAsJsonArray("VirServerList"), "Index", str(rule, "Index"));
                return ok(data);
            case "AddDevGroup":
                return addGroups(data);
            case "ModDevGroup":
                for (JsonElement group : asArray(data)) {
                    for (JsonElement g : state.getAsJsonArray("DevGroupList")) {
                        if (str(g, "Id").equals(str(group, "Id"))) merge(g.getAsJsonObject(), group.getAsJsonObject());
                    }
                }
                return ok(data);
            case "DelDevGroup":
                for (JsonElement group : asArray(data)) {
                    removeWhere(state.getAsJsonArray("DevGroupList"), "Id", str(group, "Id"));
                    removeWhere(state.getAsJsonArray("ParentManageInfo"), "GroupId", str(group, "Id"));
                }
                return ok(data);
            case "SetParentManageInfo": {
                JsonArray infos = state.getAsJsonArray("ParentManageInfo");
                removeWhere(infos, "GroupId", str(data, "GroupId"));
                infos.add(data.deepCopy());
                return ok(data);
            }
            case "DelPrivateShare":
                for (JsonElement share : asArray(data)) removeWhere(state.getAsJsonArray("PrivateShare"), "User", str(share, "User"));
                return ok(data);
            case "ModPrivateShare":
                for (JsonElement share : asArray(data)) {
                    // One share per user: the partition's Id is the same for every user's folder on it.
                    removeWhere(state.getAsJsonArray("PrivateShare"), "User", str(share, "User"));
                    state.getAsJsonArray("PrivateShare").add(share.deepCopy());
                }
                return ok(data);
            case "SetLanInfo": {
                // The old form carries only the DHCP range, kept at position 1 of the LAN store.
                JsonArray lan = state.getAsJsonArray("LanInfoV3");
                if (data.isJsonArray() && data.getAsJsonArray().size() > 0) {
                    merge(lan.get(1).getAsJsonObject(), data.getAsJsonArray().get(0).getAsJsonObject());
                }
                return ok(data);
            }
            case "SetIPTVInfo": {
                JsonArray iptv = state.getAsJsonArray("IPTVInfo");
                if (data.isJsonObject()) {
                    // The LAN screens' form: {IgmpProxy,IgmpSnooping}, the first entry of the IPTV store.
                    JsonObject igmp = iptv.get(0).getAsJsonObject();
                    JsonObject in = data.getAsJsonObject();
                    if (in.has("IgmpProxy")) igmp.add("IgmpEnable", in.get("IgmpProxy"));
                    if (in.has("IgmpSnooping")) igmp.add("IgmpSnooping", in.get("IgmpSnooping"));
                } else {
                    state.add("IPTVInfo", mergeInto("IPTVInfo", iptv, data));
                }
                return ok(data);
            }
            case "GetIPTVInfo": {
                // The LAN screens read IgmpProxy/IgmpSnooping from an object; the IPTV screen sends
                // the three-entry array as its template.
                JsonArray iptv = state.getAsJsonArray("IPTVInfo");
                if (data.isJsonArray()) return ok(iptv.deepCopy());
                JsonObject out = new JsonObject();
                out.add("IgmpProxy", iptv.get(0).getAsJsonObject().get("IgmpEnable"));
                out.add("IgmpSnooping", iptv.get(0).getAsJsonObject().get("IgmpSnooping"));
                return ok(out);
            }
            case "GetVisitAddress": {
                // The shares are reached at the router's own LAN address (the app adds the scheme).
                JsonObject out = new JsonObject();
                out.add("Addr", state.getAsJsonArray("LanInfoV3").get(0).getAsJsonObject().get("LanIp"));
                return ok(out);
            }
            case "RejectDisk":
                // The ejected disk leaves the disk list.
                removeWhere(state.getAsJsonArray("DiskInfo"), "DevNode", str(data, "DevNode"));
                return ok(data);
            case "SetGuestLimitedNetInfo":
                state.add("GuestLimitedNetInfo", data.deepCopy());
                return ok(data);
            default:
                break;
        }
        if (name.startsWith("Get")) return ok(stored(name.substring(3), data));
        if (name.startsWith("Set")) {
            String stem = store(name.substring(3));
            state.add(stem, state.has(stem) ? mergeInto(stem, state.get(stem), data) : data.deepCopy());
            return ok(data);
        }
        // other actions (e.g. /RejectDisk): taken as asked
        return ok(data);
    }

    // ---------------------------------------------------------------------------------------------
    // Store

    private static String store(String stem) {
        return SAME_STORE.getOrDefault(stem, stem);
    }

    /** A Get answered from the store, or with the request's own template where the store lacks it. */
    private JsonElement stored(String stem, JsonElement template) {
        JsonElement value = state.get(store(stem));
        if (value == null) return template.deepCopy();
        if (value.isJsonArray() && template.isJsonObject()) {
            // A keyed Get (one node's detail, one group's settings) picks its entry from the list.
            for (String key : new String[]{"NodeSn", "GroupId"}) {
                String wanted = str(template, key);
                if (wanted.isEmpty()) continue;
                for (JsonElement entry : value.getAsJsonArray()) {
                    if (wanted.equals(str(entry, key))) return entry.deepCopy();
                }
                return template.deepCopy();
            }
        }
        return value.deepCopy();
    }

    private JsonElement mergeInto(String stem, JsonElement target, JsonElement src) {
        if (target.isJsonObject() && src.isJsonObject()) {
            merge(target.getAsJsonObject(), src.getAsJsonObject());
            return target;
        }
        if (target.isJsonArray() && src.isJsonArray()) {
            JsonArray to = target.getAsJsonArray();
            JsonArray from = src.getAsJsonArray();
            if (POSITIONAL.contains(stem)) {
                for (int i = 0; i < from.size(); i++) {
                    if (i < to.size() && to.get(i).isJsonObject() && from.get(i).isJsonObject()) {
                        merge(to.get(i).getAsJsonObject(), from.get(i).getAsJsonObject());
                    } else if (i >= to.size()) {
                        to.add(from.get(i).deepCopy());
                    }
                }
                return to;
            }
            return mergeList(to, from);
        }
        return src.deepCopy();
    }

    /** Keys missing from a Set (names, read-only fields) keep their stored values. */
    private static void merge(JsonObject target, JsonObject src) {
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else if (old != null && old.isJsonArray() && e.getValue().isJsonArray()) {
                target.add(e.getKey(), mergeList(old.getAsJsonArray(), e.getValue().getAsJsonArray()));
            } else {
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /** Lists whose entries name a node or a slot are merged entry by entry; other lists are replaced. */
    private static JsonArray mergeList(JsonArray to, JsonArray from) {
        if (from.size() == 0 || !from.get(0).isJsonObject() || entryKey(from.get(0)) == null) return from.deepCopy();
        for (JsonElement entry : from) {
            JsonElement match = null;
            for (JsonElement old : to) {
                if (entryKey(entry).equals(entryKey(old))) match = old;
            }
            if (match != null) merge(match.getAsJsonObject(), entry.getAsJsonObject());
            else to.add(entry.deepCopy());
        }
        return to;
    }

    private static String entryKey(JsonElement entry) {
        if (!entry.isJsonObject()) return null;
        JsonObject o = entry.getAsJsonObject();
        if (!o.has("NodeSn") && !o.has("Index")) return null;
        return str(o, "NodeSn") + "|" + str(o, "Index");
    }

    // ---------------------------------------------------------------------------------------------
    // Nodes

    private JsonObject findNode(String sn) {
        for (JsonElement node : state.getAsJsonArray("ExistNode")) {
            if (sn.equals(str(node, "NodeSn"))) return node.getAsJsonObject();
        }
        return null;
    }

    /** Every list of the state (and one level down) whose entries name nodes. */
    private List<JsonArray> nodeLists() {
        List<JsonArray> lists = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : state.entrySet()) {
            if (e.getValue().isJsonArray()) {
                lists.add(e.getValue().getAsJsonArray());
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    if (!item.isJsonObject()) continue;
                    for (Map.Entry<String, JsonElement> inner : item.getAsJsonObject().entrySet()) {
                        if (inner.getValue().isJsonArray()) lists.add(inner.getValue().getAsJsonArray());
                    }
                }
            } else if (e.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> inner : e.getValue().getAsJsonObject().entrySet()) {
                    if (inner.getValue().isJsonArray()) lists.add(inner.getValue().getAsJsonArray());
                }
            }
        }
        lists.removeIf(list -> list.size() == 0 || !list.get(0).isJsonObject() || nodeOf(list.get(0)) == null);
        return lists;
    }

    private static String nodeOf(JsonElement entry) {
        for (String key : NODE_KEYS) {
            if (entry.getAsJsonObject().has(key) && str(entry, key).matches("[0-9A-Za-z]{16}")) return str(entry, key);
        }
        return null;
    }

    private void forNodeEntries(String sn, java.util.function.Consumer<JsonObject> action) {
        for (JsonArray list : nodeLists()) {
            for (JsonElement entry : list) {
                if (sn.equals(nodeOf(entry))) action.accept(entry.getAsJsonObject());
            }
        }
    }

    private void renameNode(String sn, String name) {
        JsonObject node = findNode(sn);
        if (node == null || name.isEmpty()) return;
        String old = str(node, "NickName");
        forNodeEntries(sn, entry -> {
            for (String key : new String[]{"NickName", "Name", "MeshNodeName", "ConnectName"}) {
                if (entry.has(key)) entry.addProperty(key, name);
            }
        });
        for (JsonElement d : devices) {
            if (sn.equals(str(d, "Sn")) || old.equals(str(d, "MeshNodeName"))) d.getAsJsonObject().addProperty("MeshNodeName", name);
        }
    }

    private void removeNode(String sn) {
        JsonObject node = findNode(sn);
        // The main node goes only when it is the last one: the mesh is then gone.
        if (node == null || "mpp".equals(str(node, "Role")) && state.getAsJsonArray("ExistNode").size() > 1) return;
        for (JsonArray list : nodeLists()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (sn.equals(nodeOf(list.get(i)))) list.remove(i);
            }
        }
        if (state.getAsJsonArray("ExistNode").size() == 0) return;
        // Its clients roam to the main node.
        JsonObject main = state.getAsJsonArray("ExistNode").get(0).getAsJsonObject();
        for (JsonElement d : devices) {
            if (sn.equals(str(d, "Sn"))) {
                d.getAsJsonObject().addProperty("Sn", str(main, "NodeSn"));
                d.getAsJsonObject().addProperty("MeshNodeName", str(main, "NickName"));
            }
        }
    }

    private Reply grantNodeAdd(JsonElement data) {
        for (JsonElement grant : asArray(data)) {
            String sn = str(grant, "SubNodeSn");
            boolean nearby = false;
            for (JsonElement pending : pendingNodes) nearby |= sn.equals(str(pending, "NodeSn"));
            if (!nearby) {
                System.out.println("[router] node " + sn + " is not in range; it will not join");
                continue;
            }
            // A granted node joins on the first request that arrives after joinSeconds have passed
            // (see advance). Nothing happens over the radio: the join only copies entries within
            // the JSON state.
            joining.put(sn, System.currentTimeMillis() + seed.get("joinSeconds").getAsLong() * 1000);
            grants.put(sn, grant.getAsJsonObject());
        }
        return ok(data);
    }

    /** Steps the timed sequences: granted nodes join once their time has come; a finished upgrade applies. */
    private void advance() {
        long now = System.currentTimeMillis();
        for (String sn : new ArrayList<>(joining.keySet())) {
            if (joining.get(sn) <= now) {
                joining.remove(sn);
                joinNode(sn, grants.remove(sn));
            }
        }
        // A finished upgrade downloads and flashes nothing. On the first request after
        // upgradeSeconds, it rewrites the version fields of the planned nodes' entries, and it
        // does this only once per SetSysUpgradePlan.
        if (upgradeStart > 0 && !upgradeApplied && now >= upgradeStart + seed.get("upgradeSeconds").getAsLong() * 1000) {
            upgradeApplied = true;
            for (JsonElement step : upgradePlan) {
                String sn = plannedNode(step);
                String version = str(step, "Version");
                forNodeEntries(sn, entry -> {
                    if (entry.has("NewVersion")) {
                        entry.addProperty("OldVersion", version.isEmpty() ? str(entry, "NewVersion") : version);
                        entry.addProperty("Status", 0);
                    }
                    if (entry.has("Version") && !version.isEmpty()) entry.addProperty("Version", version);
                    if (entry.has("SWVer") && !version.isEmpty()) entry.addProperty("SWVer", version);
                });
            }
        }
    }

    /** The node a step of the upgrade plan names (NodeSn, or SN). */
    private static String plannedNode(JsonElement step) {
        return !str(step, "NodeSn").isEmpty() ? str(step, "NodeSn") : str(step, "SN");
    }

    /** The new node gets an entry in every node list, shaped like the last node's entry there. */
    private void joinNode(String sn, JsonObject grant) {
        JsonObject pending = null;
        for (int i = 0; i < pendingNodes.size(); i++) {
            if (sn.equals(str(pendingNodes.get(i), "NodeSn"))) pending = pendingNodes.remove(i).getAsJsonObject();
        }
        if (pending == null || findNode(sn) != null) return;
        JsonObject last = state.getAsJsonArray("ExistNode").get(state.getAsJsonArray("ExistNode").size() - 1).getAsJsonObject();
        String likeSn = str(last, "NodeSn");
        String likeName = str(last, "NickName");
        String name = str(grant, "NickName").isEmpty() ? sn : str(grant, "NickName");
        for (JsonArray list : nodeLists()) {
            JsonObject like = null;
            for (JsonElement entry : list) {
                if (likeSn.equals(nodeOf(entry))) like = entry.getAsJsonObject();
            }
            if (like == null) continue;
            JsonObject entry = like.deepCopy();
            for (Map.Entry<String, JsonElement> e : new ArrayList<>(entry.entrySet())) {
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString()) continue;
                if (likeSn.equals(e.getValue().getAsString())) entry.addProperty(e.getKey(), sn);
                else if (likeName.equals(e.getValue().getAsString())) entry.addProperty(e.getKey(), name);
            }
            for (String key : new String[]{"Model", "Mac24G"}) {
                if (entry.has(key) && pending.has(key)) entry.add(key, pending.get(key));
            }
            if (entry.has("AddTime")) entry.add("AddTime", grant.has("AddTime") ? grant.get("AddTime") : new JsonPrimitive(System.currentTimeMillis() / 1000));
            if (entry.has("AccountNum")) entry.addProperty("AccountNum", str(grant, "AccountNum"));
            if (entry.has("Uptime")) entry.addProperty("Uptime", 0);
            // a joining node is never the main one, whichever entry it was shaped on
            if (entry.has("Role")) {
                if ("mpp".equals(str(entry, "Role"))) entry.addProperty("Role", "map");
                else if ("0".equals(str(entry, "Role"))) entry.addProperty("Role", 1);
            }
            if (entry.has("LocalConn")) entry.addProperty("LocalConn", 0);
            if (entry.has("RouterType")) entry.addProperty("RouterType", 1);
            if (entry.has("BrState")) {
                for (String key : new String[]{"BrState", "IpAddr", "NetMask", "Gateway", "Dns"}) {
                    if (grant.has(key)) entry.add(key, grant.get(key));
                }
            }
            list.add(entry);
        }
        rssiStarted = false;
        System.out.println("[router] node " + sn + " (" + name + ") joined the mesh");
    }

    private JsonArray existNodes() {
        JsonArray nodes = state.getAsJsonArray("ExistNode").deepCopy();
        for (JsonElement node : nodes) {
            int clients = 0;
            for (JsonElement d : devices) {
                if (str(node, "NodeSn").equals(str(d, "Sn")) && d.getAsJsonObject().get("AliveOnline").getAsInt() == 1) clients++;
            }
            node.getAsJsonObject().addProperty("ClientNum", clients);
        }
        return nodes;
    }

    /** The nodes grouped by model, as the site-survey report lists them: Role 1 is the main node. */
    private JsonArray nodesByModel() {
        Map<String, JsonArray> models = new LinkedHashMap<>();
        for (JsonElement node : existNodes()) {
            JsonObject dev = new JsonObject();
            dev.addProperty("Sn", str(node, "NodeSn"));
            dev.addProperty("Name", str(node, "NickName"));
            dev.add("Online", node.getAsJsonObject().get("OnLine"));
            dev.addProperty("Role", "mpp".equals(str(node, "Role")) ? 1 : 0);
            models.computeIfAbsent(str(node, "Model"), m -> new JsonArray()).add(dev);
        }
        JsonArray out = new JsonArray();
        models.forEach((model, list) -> {
            JsonObject group = new JsonObject();
            group.addProperty("Model", model);
            group.add("DevList", list);
            out.add(group);
        });
        return out;
    }

    /** The node the client with this address is connected to, with the client's signal and link rate. */
    private JsonObject wirelessLink(String ip) {
        JsonObject out = new JsonObject();
        out.addProperty("ConnectName", "");
        out.addProperty("ConnectSn", "");
        out.addProperty("Rssi", 0);
        out.addProperty("ConnectRate", 0);
        for (JsonElement d : devices) {
            if (!ip.equals(str(d, "Ip")) || !online(d)) continue;
            JsonObject node = findNode(str(d, "Sn"));
            out.addProperty("ConnectName", node != null ? str(node, "NickName") : "");
            out.addProperty("ConnectSn", str(d, "Sn"));
            out.add("Rssi", d.getAsJsonObject().get("Rssi"));
            out.add("ConnectRate", d.getAsJsonObject().get("ConnectRate"));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Devices and the numbers the home screen shows

    /** Each online device's rates wander around their seeded values, a new step on each poll. */
    private void moveRates() {
        for (JsonElement d : devices) {
            JsonObject device = d.getAsJsonObject();
            long[] base = seedRates.getOrDefault(str(device, "Mac"), new long[]{0, 0});
            boolean online = device.get("AliveOnline").getAsInt() == 1 && !isBlacklisted(device);
            // Rates are not measured. Each poll draws a new random rate from 70% to 130% of the
            // device's seeded rate. A blacklisted or offline device gets 0, and a MAC with no
            // seeded rate also gets 0. For example, a seeded UpRate of 1000 gives 700 to 1300.
            long up = online ? Math.round(base[0] * (0.7 + 0.6 * random.nextDouble())) : 0;
            long down = online ? Math.round(base[1] * (0.7 + 0.6 * random.nextDouble())) : 0;
            device.addProperty("UpRate", up);
            device.addProperty("DownRate", down);
            // The byte counters grow by rate × 2048 on each poll, and ConnTime grows by 2,
            // whatever time has passed between polls. The totals therefore depend on how often the
            // screens call GetNodeRateInfo, GetWanRateInfo or GetMulDevInfo.
            device.addProperty("UpBytes", device.get("UpBytes").getAsLong() + up * 2048);
            device.addProperty("DownBytes", device.get("DownBytes").getAsLong() + down * 2048);
            if (online) device.addProperty("ConnTime", device.get("ConnTime").getAsLong() + 2);
            device.addProperty("UpdateTime", System.currentTimeMillis() / 1000);
        }
    }

    private static boolean isBlacklisted(JsonObject device) {
        return device.has("Blacklisted") && device.get("Blacklisted").getAsInt() == 1;
    }

    private boolean online(JsonElement d) {
        return d.getAsJsonObject().get("AliveOnline").getAsInt() == 1 && !isBlacklisted(d.getAsJsonObject());
    }

    private JsonObject sysConnectInfo() {
        JsonObject info = state.getAsJsonObject("SysConnectInfo").deepCopy();
        JsonArray nodes = state.getAsJsonArray("ExistNode");
        int onlineNodes = 0;
        for (JsonElement node : nodes) onlineNodes += node.getAsJsonObject().get("OnLine").getAsInt() == 1 ? 1 : 0;
        int lan = 0, guest = 0;
        for (JsonElement d : devices) {
            if (!online(d)) continue;
            if (d.getAsJsonObject().get("type").getAsInt() == 1) guest++;
            else lan++;
        }
        info.addProperty("OnlineNodeCount", onlineNodes);
        info.addProperty("TotalNodeCount", nodes.size());
        info.addProperty("OnlineDev", lan);
        info.addProperty("OnlineGuestDev", guest);
        info.add("abilityList", state.getAsJsonObject("CapablityInfo").get("abilityList").deepCopy());
        return info;
    }

    private JsonArray nodeRates() {
        moveRates();
        JsonArray out = new JsonArray();
        for (JsonElement node : state.getAsJsonArray("ExistNode")) {
            long rate = 0;
            for (JsonElement d : devices) {
                if (str(node, "NodeSn").equals(str(d, "Sn"))) {
                    rate += d.getAsJsonObject().get("UpRate").getAsLong() + d.getAsJsonObject().get("DownRate").getAsLong();
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("Sn", str(node, "NodeSn"));
            entry.addProperty("MeshNodeName", str(node, "NickName"));
            entry.addProperty("Rate", rate);
            out.add(entry);
        }
        return out;
    }

    private JsonArray wanRates() {
        moveRates();
        long up = 0, down = 0;
        for (JsonElement d : devices) {
            up += d.getAsJsonObject().get("UpRate").getAsLong();
            down += d.getAsJsonObject().get("DownRate").getAsLong();
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("UpRate", up);
        entry.addProperty("DownRate", down);
        JsonArray out = new JsonArray();
        out.add(entry);
        return out;
    }

    private JsonObject device(String mac) {
        for (JsonElement d : devices) {
            if (str(d, "Mac").equalsIgnoreCase(mac)) return d.getAsJsonObject();
        }
        return null;
    }

    /** A MAC typed in that the router has never seen: an offline device of its own, shaped like the last device entry. */
    private JsonObject newDevice(String mac) {
        JsonObject device = devices.get(devices.size() - 1).getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> e : new ArrayList<>(device.entrySet())) {
            if (!e.getValue().isJsonPrimitive()) continue;
            device.add(e.getKey(), e.getValue().getAsJsonPrimitive().isString() ? new JsonPrimitive("") : new JsonPrimitive(0));
        }
        device.addProperty("Mac", mac);
        device.addProperty("GroupType", 4);
        device.addProperty("CreateTime", System.currentTimeMillis() / 1000);
        devices.add(device);
        return device;
    }

    /** A device as the app reads it: its group follows from blacklist, custom groups and remark. */
    private JsonObject shown(JsonObject device) {
        JsonObject out = device.deepCopy();
        String groupId = "", groupName = "";
        int groupType = 4;
        for (JsonElement g : state.getAsJsonArray("DevGroupList")) {
            JsonArray macs = g.getAsJsonObject().has("MacList") ? g.getAsJsonObject().getAsJsonArray("MacList") : new JsonArray();
            for (JsonElement mac : macs) {
                if (mac.getAsString().equalsIgnoreCase(str(device, "Mac"))) {
                    groupId = str(g, "Id");
                    groupName = str(g, "Name");
                    groupType = 3;
                }
            }
        }
        if (groupType == 4 && device.has("Remarked") && device.get("Remarked").getAsInt() == 1) groupType = 2;
        if (isBlacklisted(device)) {
            groupId = "black";
            groupName = "Blacklist";
            groupType = 1;
        }
        out.addProperty("GroupId", groupId);
        out.addProperty("GroupName", groupName);
        out.addProperty("GroupType", groupType);
        if (isBlacklisted(device)) out.addProperty("AliveOnline", 0);
        return out;
    }

    private JsonArray deviceList(String nodeSn) {
        JsonArray out = new JsonArray();
        for (JsonElement d : devices) {
            if (nodeSn == null || nodeSn.equals(str(d, "Sn"))) out.add(shown(d.getAsJsonObject()));
        }
        return out;
    }

    private JsonArray multiDevices(JsonElement data) {
        moveRates();
        JsonArray out = new JsonArray();
        JsonArray macs = data.isJsonObject() && data.getAsJsonObject().has("MacList")
                ? data.getAsJsonObject().getAsJsonArray("MacList") : new JsonArray();
        for (JsonElement mac : macs) {
            JsonObject device = device(mac.isJsonPrimitive() ? mac.getAsString() : str(mac, "Mac"));
            if (device != null) out.add(shown(device));
        }
        return out;
    }

    private JsonArray deviceGroups() {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonElement d : devices) {
            JsonObject device = shown(d.getAsJsonObject());
            String key = device.get("GroupType").getAsInt() + "/" + str(device, "GroupId");
            JsonObject group = groups.computeIfAbsent(key, k -> {
                JsonObject g = new JsonObject();
                g.addProperty("GroupId", str(device, "GroupId"));
                g.addProperty("GroupName", str(device, "GroupName"));
                g.addProperty("GroupType", device.get("GroupType").getAsInt());
                g.add("Devices", new JsonArray());
                return g;
            });
            group.getAsJsonArray("Devices").add(device);
        }
        for (JsonElement g : state.getAsJsonArray("DevGroupList")) {
            groups.computeIfAbsent("3/" + str(g, "Id"), k -> {
                JsonObject group = new JsonObject();
                group.addProperty("GroupId", str(g, "Id"));
                group.addProperty("GroupName", str(g, "Name"));
                group.addProperty("GroupType", 3);
                group.add("Devices", new JsonArray());
                return group;
            });
        }
        JsonArray out = new JsonArray();
        groups.values().forEach(out::add);
        return out;
    }

    private JsonObject countBy(String listName, String nameKey, String deviceKey) {
        Map<String, Long> counts = new LinkedHashMap<>();
        long total = 0;
        for (JsonElement d : devices) {
            if (!online(d)) continue;
            String value = str(d, deviceKey);
            if (value.isEmpty() || "LAN".equals(value)) continue;
            counts.merge(value, 1L, Long::sum);
            total++;
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            JsonObject entry = new JsonObject();
            if ("SystemType".equals(nameKey)) entry.addProperty(nameKey, Integer.parseInt(e.getKey()));
            else entry.addProperty(nameKey, e.getKey());
            entry.addProperty("DevCount", e.getValue());
            list.add(entry);
        }
        JsonObject out = new JsonObject();
        out.addProperty("TotalDevCount", total);
        out.add(listName, list);
        return out;
    }

    /** Traffic per hour of today or per day of this month, scaled from the devices' seeded rates. */
    private JsonArray flowRows(String key, int count, int first) {
        long up = 0, down = 0;
        for (long[] rates : seedRates.values()) {
            up += rates[0];
            down += rates[1];
        }
        int scale = "Hour".equals(key) ? 3600 : 86400;
        // The traffic history is made up from the sum of the seeded rates, not recorded. Each row
        // is 10% to 40% of that sum × 1024 × the seconds in an hour or a day. The random generator
        // is seeded from the row count and the key, so the same count (the same hour of the day or
        // day of the month) always gives the same rows.
        Random rows = new Random(count * 31L + key.hashCode());
        JsonArray out = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject row = new JsonObject();
            row.addProperty(key, i + first);
            row.addProperty("UpBytes", Math.round(up * 1024L * scale * (0.1 + 0.3 * rows.nextDouble())));
            row.addProperty("DownBytes", Math.round(down * 1024L * scale * (0.1 + 0.3 * rows.nextDouble())));
            out.add(row);
        }
        return out;
    }

    private JsonObject top5(boolean onlineTime) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement d : devices) list.add(d.getAsJsonObject());
        java.util.function.ToLongFunction<JsonObject> amount = onlineTime
                ? d -> d.get("ConnTime").getAsLong()
                : d -> d.get("UpBytes").getAsLong() + d.get("DownBytes").getAsLong();
        list.sort((a, b) -> Long.compare(amount.applyAsLong(b), amount.applyAsLong(a)));
        long total = 0;
        JsonArray detail = new JsonArray();
        for (JsonObject d : list) {
            total += amount.applyAsLong(d);
            if (detail.size() < 5) {
                JsonObject entry = new JsonObject();
                entry.addProperty("Alias", str(d, "NickName").isEmpty() ? str(d, "HostName") : str(d, "NickName"));
                entry.addProperty("Total", amount.applyAsLong(d));
                detail.add(entry);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("Total", total);
        out.add("Detail", detail);
        return out;
    }

    private JsonElement withClock(String stem) {
        JsonArray out = state.getAsJsonArray(stem).deepCopy();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (JsonElement entry : out) {
            if (entry.getAsJsonObject().has("SystemDateTime")) entry.getAsJsonObject().addProperty("SystemDateTime", now);
            // The time is the host's clock, and the CPU load is a random 8 to 17 on each Get, not
            // a reading.
            if (entry.getAsJsonObject().has("SystemCpuInfo")) entry.getAsJsonObject().addProperty("SystemCpuInfo", 8 + random.nextInt(10));
        }
        return out;
    }

    private void editWhitelist(JsonElement data, boolean add) {
        JsonObject whitelist = state.getAsJsonObject("DevWhiteListInfo");
        JsonArray list = whitelist.getAsJsonArray("WhiteDevList");
        JsonArray macs = data.isJsonObject() && data.getAsJsonObject().has("WhiteDevList")
                ? data.getAsJsonObject().getAsJsonArray("WhiteDevList") : new JsonArray();
        for (JsonElement item : macs) {
            String mac = item.isJsonPrimitive() ? item.getAsString() : str(item, "Mac");
            removeWhere(list, "Mac", mac);
            if (!add) continue;
            JsonObject device = device(mac);
            JsonObject entry = new JsonObject();
            entry.addProperty("Mac", mac);
            entry.addProperty("NickName", item.isJsonObject() && !str(item, "NickName").isEmpty() ? str(item, "NickName")
                    : device != null ? str(device, "NickName") : "");
            entry.addProperty("HostName", device != null ? str(device, "HostName") : "");
            entry.addProperty("EncodeHostName", device != null ? str(device, "EncodeHostName") : "");
            entry.addProperty("SystemType", device != null ? device.get("SystemType").getAsInt() : 0);
            list.add(entry);
        }
    }

    private Reply addGroups(JsonElement data) {
        JsonArray groups = state.getAsJsonArray("DevGroupList");
        JsonArray out = new JsonArray();
        for (JsonElement item : asArray(data)) {
            int id = 1;
            for (JsonElement g : groups) id = Math.max(id, Integer.parseInt(str(g, "Id")) + 1);
            JsonObject group = new JsonObject();
            group.addProperty("Id", String.valueOf(id));
            group.addProperty("Name", str(item, "Name"));
            group.add("MacList", item.getAsJsonObject().has("MacList") ? item.getAsJsonObject().get("MacList").deepCopy() : new JsonArray());
            groups.add(group);
            JsonObject reply = new JsonObject();
            reply.addProperty("Id", String.valueOf(id));
            reply.addProperty("Name", str(item, "Name"));
            out.add(reply);
        }
        return ok(out);
    }

    private JsonArray parentManageList() {
        JsonArray out = new JsonArray();
        for (JsonElement info : state.getAsJsonArray("ParentManageInfo")) {
            JsonObject entry = info.getAsJsonObject().deepCopy();
            for (JsonElement g : state.getAsJsonArray("DevGroupList")) {
                if (str(g, "Id").equals(str(info, "GroupId")) && !entry.has("MacList")) entry.add("MacList", g.getAsJsonObject().get("MacList").deepCopy());
            }
            out.add(entry);
        }
        // A group added with /AddDevGroup is a list too, with no rules until its first Set.
        for (JsonElement g : state.getAsJsonArray("DevGroupList")) {
            boolean listed = false;
            for (JsonElement info : state.getAsJsonArray("ParentManageInfo")) listed |= str(info, "GroupId").equals(str(g, "Id"));
            if (listed) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("GroupId", str(g, "Id"));
            entry.addProperty("GroupName", str(g, "Name"));
            entry.addProperty("Enable", 1);
            entry.addProperty("Internet", 1);
            entry.add("MacList", g.getAsJsonObject().get("MacList").deepCopy());
            entry.add("TimeList", new JsonArray());
            entry.add("UrlGroupList", new JsonArray());
            out.add(entry);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Firmware upgrade and speed test

    private JsonObject upgradeProgress() {
        JsonObject out = new JsonObject();
        out.addProperty("ErrorCode", 0);
        if (upgradeStart == 0) {
            out.addProperty("DownloadProg", 0);
            out.addProperty("UpgradeProg", 0);
            out.addProperty("UpgradeSucc", 0);
            return out;
        }
        double part = (System.currentTimeMillis() - upgradeStart) / (seed.get("upgradeSeconds").getAsDouble() * 1000);
        // Progress is computed only from elapsed time: the download runs from 0 to 100 over the
        // first half of upgradeSeconds, then the upgrade runs from 0 to 100 over the second half.
        // For example, with 60 s, after 45 s part is 0.75, so DownloadProg is 100, UpgradeProg is
        // 50 and UpgradeSucc is 0.
        out.addProperty("DownloadProg", (int) Math.min(100, part * 200));
        out.addProperty("UpgradeProg", part < 0.5 ? 0 : (int) Math.min(100, (part - 0.5) * 200));
        out.addProperty("UpgradeSucc", part >= 1 ? 1 : 0);
        return out;
    }

    /**
     * Each node in the plan reboots after the upgrade: offline until ten seconds after it ends, then back,
     * and updated (Status 1) once it runs the planned version.
     */
    private JsonObject upgradeStatus() {
        long back = upgradeStart + seed.get("upgradeSeconds").getAsLong() * 1000 + 10_000;
        boolean upgrading = upgradeStart > 0 && System.currentTimeMillis() < back;
        JsonArray status = new JsonArray();
        for (JsonElement step : upgradePlan != null ? upgradePlan : new JsonArray()) {
            String sn = plannedNode(step);
            JsonObject node = findNode(sn);
            String[] version = {""};
            forNodeEntries(sn, entry -> {
                if (entry.has("SWVer")) version[0] = str(entry, "SWVer");
            });
            boolean online = !upgrading && node != null && node.get("OnLine").getAsInt() == 1;
            JsonObject entry = new JsonObject();
            entry.addProperty("DeviceSn", sn);
            entry.addProperty("NodeSn", sn);
            entry.addProperty("NickName", str(node, "NickName"));
            entry.addProperty("Online", online ? 1 : 0);
            entry.addProperty("Status", online && version[0].equals(str(step, "Version")) ? 1 : 0);
            status.add(entry);
        }
        JsonObject out = new JsonObject();
        out.add("UpgradeStatus", status);
        return out;
    }

    /** A node's speed test takes a few seconds; its result is also kept in the test history. */
    private Reply speedTest(JsonElement data) {
        JsonObject in = data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        String sn = str(in, "NodeSn");
        JsonObject node = findNode(sn);
        int mbps = seed.get("speedMbps").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("NodeSn", sn);
        out.addProperty("NickName", node != null ? str(node, "NickName") : str(in, "NickName"));
        // Nothing is measured here. Speed is a random 85% to 115% of speedMbps from router.json,
        // halved for any node that is not the main one. For example, 500 Mbps gives 425 to 575 on
        // the main node and about 212 to 287 on other nodes. Ping is a random 8 to 17, and the
        // reply is held back a fixed 3 s.
        out.addProperty("Speed", (int) (mbps * (0.85 + 0.3 * random.nextDouble())) / ("mpp".equals(node != null ? str(node, "Role") : "") ? 1 : 2));
        int ping = 8 + random.nextInt(10);
        out.addProperty("Ping", String.valueOf(ping));
        out.addProperty("PingMax", String.valueOf(ping + 5 + random.nextInt(10)));
        out.addProperty("TheLastOne", in.has("TheLastOne") ? in.get("TheLastOne").getAsInt() : 1);
        long stamp = in.has("Timestamp") && in.get("Timestamp").getAsLong() > 0 ? in.get("Timestamp").getAsLong()
                : System.currentTimeMillis() / 1000;
        JsonArray history = state.getAsJsonArray("MeshNetSpeedList");
        JsonObject run = null;
        for (JsonElement r : history) {
            if (r.getAsJsonObject().get("timestamp").getAsLong() == stamp) run = r.getAsJsonObject();
        }
        if (run == null) {
            run = new JsonObject();
            run.addProperty("timestamp", stamp);
            run.add("record", new JsonArray());
            history.add(run);
        }
        JsonObject record = new JsonObject();
        record.addProperty("NodeSn", sn);
        record.add("Ping", out.get("Ping"));
        record.add("Speed", out.get("Speed"));
        record.add("NickName", out.get("NickName"));
        run.getAsJsonArray("record").add(record);
        Reply reply = ok(out);
        reply.delayMs = 3000;
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Bluetooth side: the setup wizard's frames "<Name>,<envelope JSON>" (BluetoothProtocol), answered
    // from the same state on the same worker thread; the reply frame goes to the given sink.

    public void bluetooth(String frame, java.util.function.Consumer<String> sink) {
        worker.execute(() -> {
            int comma = frame.indexOf(',');
            if (comma <= 0) return;
            String name = frame.substring(0, comma).trim();
            JsonObject request;
            try {
                request = JsonParser.parseString(frame.substring(comma + 1)).getAsJsonObject();
            } catch (RuntimeException e) {
                System.out.println("[router] bluetooth " + name + ": not JSON, dropped");
                return;
            }
            JsonElement data = request.has("Data") ? request.get("Data") : new JsonObject();
            Reply reply;
            try {
                reply = bluetoothAnswer(name, data, request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Reply(1, data);
            }
            System.out.println("[router] " + name + " (bluetooth) -> " + reply.code);
            JsonObject out = new JsonObject();
            out.addProperty("AppId", str(request, "AppId"));
            out.addProperty("Timeout", 0);
            out.addProperty("ErrorCode", reply.code);
            out.add("Data", reply.data);
            sink.accept(name + "," + out + "\n");
        });
    }

    private Reply bluetoothAnswer(String name, JsonElement data, JsonObject request) {
        JsonObject dev = state.getAsJsonObject("DevInfo");
        switch (name) {
            case "SetDevInfo":
                merge(dev, data.getAsJsonObject());
                renameNode(str(dev, "Sn"), str(data, "NickName"));
                return ok(data);
            case "DoWizardNetCheck":
                netChecks = 0;
                return ok(data);
            case "GetWizardNetCheck": {
                // The check takes two polls: the line is probed, then the result is known.
                boolean done = ++netChecks >= 2;
                JsonObject wan1 = new JsonObject();
                wan1.addProperty("Wan1StepCode", done ? 3 : 2);
                wan1.addProperty("Wan1StatusCode", done ? 3 : 2);
                // The result comes only from the Line and MWanInfo stores, which tests set through
                // set or change. No line is probed, and the answer arrives on the second poll
                // after DoWizardNetCheck.
                wan1.addProperty("Wan1ResultCode", done ? netCheckResult() : 0);
                JsonArray out = new JsonArray();
                out.add(wan1);
                out.add(new JsonObject());
                return ok(out);
            }
            case "SetWizardWan":
                state.add("MWanInfo", mergeInto("MWanInfo", state.get("MWanInfo"), data));
                return ok(data);
            case "SetWizardBrIpInfo":
                state.add("AdvancedBrIpInfo", mergeList(state.getAsJsonArray("AdvancedBrIpInfo"), asArray(data)));
                return ok(data);
            case "SetWizardWireless":
                for (String list : new String[]{"WirelessInfoList", "NodeWirelessInfoV2"}) {
                    for (JsonElement entry : state.getAsJsonArray(list)) {
                        if (!"0".equals(str(entry, "Index"))) continue;
                        entry.getAsJsonObject().addProperty("Ssid", str(data, "Ssid"));
                        entry.getAsJsonObject().addProperty("Password", str(data, "Password"));
                    }
                }
                return ok(data);
            case "SetMeshInitByBt":
                dev.addProperty("RestartFlag", 1);
                return ok(data);
            case "SetWizardSkipNetSet":
                // The internet setup is left for later; the router keeps the skip.
                state.add("WizardSkipNetSet", data.deepCopy());
                return ok(data);
            default:
                return answer(name, data, request);
        }
    }

    /**
     * 2 online (or a bridge behind the existing router); 1 no line; 3 the line asks for PPPoE and the WAN lacks its account; 5 the line has a
     * fixed address and the WAN is not set to it (static, with the line's gateway), or the line hands
     * out addresses and the WAN is not set to take one; 4 the line hands out addresses but has none left
     * (Fault "NoLease") for the WAN that asks for one. The line's Fault also gives 8 no cable in the WAN
     * port ("Unplugged"), 9 a modem that does not answer ("ModemSilent"), 10 a line too slow to answer
     * in time ("Slow").
     */
    private int netCheckResult() {
        JsonObject wan = state.getAsJsonArray("MWanInfo").get(0).getAsJsonObject();
        JsonObject line = state.getAsJsonObject("Line");
        String fault = str(line, "Fault");
        if (fault.equals("Unplugged")) return 8;
        if (fault.equals("ModemSilent")) return 9;
        if (fault.equals("Slow")) return 10;
        if (line.get("Up").getAsInt() == 0) return 1;
        // A bridge sits behind a router that already has the line.
        if (wan.get("WanProto").getAsInt() == 3) return 2;
        if (line.get("WanProto").getAsInt() == 2) {
            boolean account = wan.get("WanProto").getAsInt() == 2 && str(wan, "PppoeUser").equals(str(line, "PppoeUser"))
                    && str(wan, "PppoePass").equals(str(line, "PppoePass"));
            if (!account) return 3;
        }
        if (line.get("WanProto").getAsInt() == 0 && wan.get("WanProto").getAsInt() != 0) return 5;
        if (line.get("WanProto").getAsInt() == 1 && (wan.get("WanProto").getAsInt() != 1
                || !str(wan, "WanGateway").equals(str(line, "WanGateway")))) return 5;
        if (line.get("WanProto").getAsInt() == 0 && fault.equals("NoLease")) return 4;
        return 2;
    }

    /** Merges JSON into one client device (by its Mac), as the world changes it (the phone walks to another node). */
    public void changeDevice(String mac, String json) throws Exception {
        worker.submit(() -> merge(device(mac), JsonParser.parseString(json).getAsJsonObject())).get();
    }

    /** Changes one store of the state, as a test's setting of the world (a line down, another ISP). */
    public void set(String stem, String json) throws Exception {
        worker.submit(() -> state.add(stem, JsonParser.parseString(json))).get();
    }

    // ---------------------------------------------------------------------------------------------
    // Discovery

    /** 20 bytes, the AA BB CC DD header, then TLV fields: 0C mesh id, 04 address (little-endian), 06 net flag. */
    private void sendDiscovery() {
        if (System.currentTimeMillis() < restartUntil) return;
        try {
            byte[] address = InetAddress.getByName(System.getProperty("standin.routerIp", StandIns.ADDRESS)).getAddress();
            byte[] id = meshId.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(new byte[20]);
            packet.write(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, 0, 0, 0, 0, 0, 0, 0, 0});
            packet.write(0x0C);
            packet.write(id.length);
            packet.write(id);
            packet.write(0x04);
            packet.write(4);
            for (int i = 3; i >= 0; i--) packet.write(address[i]);
            packet.write(0x06);
            packet.write(1);
            packet.write(state.getAsJsonObject("SysConnectInfo").get("Internet").getAsInt() == 1 ? 0x03 : 0x00);
            packet.write(0x00);
            byte[] bytes = packet.toByteArray();
            discoverySocket.send(new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName(System.getProperty("standin.discoveryHost", StandIns.ADDRESS)),
                    Integer.getInteger("standin.discoveryPort", 52011)));
        } catch (Exception e) {
            System.out.println("[router] discovery packet: " + e);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static final class Reply {
        final int code;
        final JsonElement data;
        long delayMs;

        Reply(int code, JsonElement data) {
            this.code = code;
            this.data = data == null ? new JsonObject() : data;
        }
    }

    private static Reply ok(JsonElement data) {
        return new Reply(0, data);
    }

    private static JsonArray asArray(JsonElement data) {
        if (data.isJsonArray()) return data.getAsJsonArray();
        JsonArray one = new JsonArray();
        one.add(data);
        return one;
    }

    private static void removeWhere(JsonArray list, String key, String value) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isJsonObject() && value.equals(str(list.get(i), key))) list.remove(i);
        }
    }

    private static String str(JsonElement o, String key) {
        if (o == null || !o.isJsonObject()) return "";
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** The local broker password the app sends: MD5 of the mesh id in hex, as util/DigestUtils makes it. */
    private static final class DigestOf {
        static String md5(String text) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b & 0xFF));
                }
                return hex.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
