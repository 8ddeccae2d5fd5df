/*
 * Sends the app's backend requests over HTTPS through a lazily created singleton: each request
 * method builds a request, enqueues it on an OkHttp client and posts an ApiEvent on the default
 * EventBus with a per-method id, a result code or -1, and a text payload. loginByVerifyCode runs
 * on a one-off client whose jar captures the session cookie into fields and storage. It then swaps
 * in a shared client that replays those fields, and starts auth. Before that swap, getClient
 * builds a shared client that replays the stored cookie. Every client built here uses one TLS
 * setup, and some uploads keep their data locally when the server does not confirm them.
 */
package com.belvevex.network.api;

import android.text.TextUtils;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.MeshStorage;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process, reached through getInstance. Request callbacks run on OkHttp worker
 * threads, so the cookie fields and cookieClient are written from those threads and read by later
 * requests, and every EventBus post below is made from those threads rather than from the thread
 * that called the request method.
 */
public class ApiClient {

    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * reference before the constructor's writes are visible; the first, unsynchronized null test
     * depends on it.
     */
    private static volatile ApiClient instance;
    /**
     * Shared client for every request method except loginByVerifyCode. It starts null and is built
     * on first use by getClient with a storage-backed cookie jar. A successful login replaces it
     * with a client whose jar reads the three fields below.
     */
    private OkHttpClient cookieClient;
    /**
     * Domain, name and value of the first cookie in a login response. Only the jar of
     * buildCookieClient fills them, and the client that loginByVerifyCode installs reads them on
     * every request. They start null because the constructor does not load them from storage;
     * getClient's jar reads storage directly instead.
     */
    private String domain;
    private String name;
    private String value;

    /**
     * Static, yet assigned only in the private constructor, so both stay null until getInstance
     * has run once. Every client builder here reads them, and the same factory and trust manager
     * pair goes to each builder.
     */
    private static X509TrustManager trustManager;
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Builds the TLS pieces once. The trust manager is an anonymous wrapper that puts a leaf
     * validity check in front of the platform's own chain validation.
     */
    private ApiClient() {
        trustManager = new X509TrustManager() {
            // Client chains are accepted without any check; this class only opens outbound
            // connections, where the server chain is what gets verified.
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
            }

            // Checks the server chain in two stages: first the leaf's validity window, then full
            // validation by the platform trust manager. Both must pass for the handshake to go on.
            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // Tests only the first certificate against the current time. Any exception
                    // here becomes one CertificateException with the same message. That includes
                    // an expired or not-yet-valid leaf, and an empty chain that makes the index
                    // fail.
                    chain[0].checkValidity();
                } catch (Exception e) {
                    throw new CertificateException("Certificate not valid or trusted.");
                }
                // The chain must also be trusted by the platform's default trust store
                X509TrustManager systemTrustManager = getSystemTrustManager();
                // A null means the default trust managers could not be loaded, and the chain is
                // then refused rather than accepted on the validity check alone. The lookup runs
                // anew on every handshake, since getSystemTrustManager builds a fresh factory each
                // time.
                if (systemTrustManager == null) {
                    throw new CertificateException("Certificate not valid or trusted.");
                }
                // Path building, signature and trust-anchor checks belong to the platform; any
                // CertificateException it throws propagates and aborts the handshake.
                systemTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // No issuer list is advertised; the server check above never consults this method.
                return new X509Certificate[]{};
            }
        };
        // TlsSocketFactory is created around this trust manager. The same factory and manager are
        // then passed together to each OkHttpClient builder in this class.
        sslSocketFactory = new TlsSocketFactory(trustManager);
    }

    /**
     * Finds the platform default trust manager. It creates a factory for the default algorithm and
     * initializes it with a null KeyStore, which loads the system store. The first
     * X509TrustManager among its managers is returned. Null comes back when none is present or a
     * GeneralSecurityException occurs, such as an unknown algorithm or a key store failure; the
     * exception is only printed.
     */
    private static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Double-checked locking keeps the common path lock-free. The second test inside the lock
     * stops two threads that both saw null from each constructing an instance, which would run the
     * constructor twice and replace the static TLS fields.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    //当前cookie
    private OkHttpClient buildCookieClient() {
        // Creates a fresh client for each login call, with ten-second connect, read and write
        // timeouts. Its jar never sends cookies and copies the first cookie of each response into
        // the fields and into storage, so the login request goes out without any earlier session.
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManager)
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new CacheInterceptor(10 * 1000))
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .cookieJar((new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Only the first cookie counts, and others in the same response are
                        // ignored. A response without cookies leaves the fields and the stored
                        // values as they were, since nothing is written.
                        if (cookies.size() > 0) {
                            Cookie cookie = cookies.get(0);
                            domain = cookie.domain();
                            name = cookie.name();
                            value = cookie.value();
                            // Persisted under the keys domain, name and value, the same keys
                            // getClient's jar reads. A cookie captured here can therefore be
                            // replayed by a shared client built after the app restarts.
                            MeshStorage.saveConfig(MeshApplication.getContext(), "domain", domain);
                            MeshStorage.saveConfig(MeshApplication.getContext(), "name", name);
                            MeshStorage.saveConfig(MeshApplication.getContext(), "value", value);
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Returns an empty list for every URL, so the login call never carries a
                        // cookie.
                        return new ArrayList<>();
                    }
                }))
                .build();
    }

    //历史cookie
    public OkHttpClient getClient() {
        // Runs only while no shared client exists. Once loginByVerifyCode has replaced
        // cookieClient, this branch is skipped and the storage-reading jar below is no longer used
        // in this process.
        if (cookieClient == null) {
            cookieClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new CacheInterceptor(10 * 1000))
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .cookieJar(new CookieJar() {
                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            // Reads the three stored values on every request, so a cookie saved by
                            // a login is picked up without rebuilding this client. If any of them
                            // is null or empty, no cookie is sent.
                            String domain = MeshStorage.getConfig(MeshApplication.getContext(), "domain");
                            String name = MeshStorage.getConfig(MeshApplication.getContext(), "name");
                            String value = MeshStorage.getConfig(MeshApplication.getContext(), "value");
                            if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                                return new ArrayList<>();
                            }
                            List<Cookie> cookies = new ArrayList<>();
                            // Built with domain rather than hostOnlyDomain, so the cookie matches
                            // the stored domain and its subdomains. The path defaults to the root,
                            // so every path on those hosts qualifies.
                            Cookie cookie = new Cookie.Builder()
                                    .name(name)
                                    .domain(domain)
                                    .value(value)
                                    .build();
                            // Cookie.matches compares the request host and path with the cookie.
                            // URLs on other hosts, which requestUrl and getHelpByUrl may be given,
                            // go out without it.
                            if (cookie.matches(url)) {
                                cookies.add(cookie);
                            }
                            return cookies;
                        }

                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        }
                    }).build();
        }
        return cookieClient;
    }

    /**
     * Recovery runs only for a SocketTimeoutException; other IOExceptions change nothing. It acts
     * on whatever getClient returns at that moment. After a login, that is the replacement client,
     * not necessarily the one the timed-out call ran on.
     */
    private void handleNetworkError(IOException e) {
        if (e instanceof SocketTimeoutException) {
            // Cancels every queued and running call on the shared dispatcher, so other pending
            // requests also end in their own onFailure and post their own failure events. It then
            // closes idle pooled connections, so later calls open new sockets.
            getClient().dispatcher().cancelAll();
            getClient().connectionPool().evictAll();
        }
    }

    /**
     * Loads any caller-supplied URL; the shared client's cookie goes only to hosts it matches.
     * Reported under id 46: "data" on code 200, "detail" otherwise, -1 and empty text when nothing
     * could be parsed.
     */
    public void requestUrl(final String url) {
        LogUtils.error("requestURL:" + url);
        // Request.Builder.url throws IllegalArgumentException on the caller's thread for a string
        // that is not an http or https URL. This happens before anything is enqueued, so no event
        // is posted in that case.
        final Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once; onFailure or onResponse runs later on an OkHttp worker thread.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("requestURL onFailure:" + e.toString());
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(46, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body is reported exactly like a transport failure, as -1 with empty
                // text, so subscribers cannot tell the two apart by code.
                if (response.body() != null) {
                    // string() reads the whole body into memory and closes it; it may be called
                    // only once per response.
                    String result = response.body().string();
                    LogUtils.error("requestURL success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        // optInt returns 0 when code is absent or not numeric, so a JSON object
                        // without code is posted as code 0 with its detail, not as -1.
                        int code = resultJson.optInt("code");
                        String status = resultJson.optString("status");
                        String detail = resultJson.optString("detail");
                        if (code == 200) {
                            // optString on data yields the JSON text of a nested object or array,
                            // or an empty string when data is missing. For example, a reply with
                            // code 200 and data {"a":1} posts 46, 200 and the text {"a":1}.
                            EventBus.getDefault().post(new ApiEvent(46, code, resultJson.optString("data")));
                        } else {
                            EventBus.getDefault().post(new ApiEvent(46, code, detail));
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(46, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("requestURL fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(46, -1, ""));
                }
            }
        });
    }

    /**
     * Signs in with a user id and a verification code, reporting under id 0. The request runs on a
     * one-off client so only this call captures a session cookie. A 200 reply stores the user
     * fields, swaps cookieClient and starts auth.
     */
    public void loginByVerifyCode(final String userId, String authCode) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        // org.json's put removes the key for a null value, so a null userId or authCode leaves
        // that field out of the body. A JSONException is only printed, and the body is still sent.
        try {
            json.put("userId", userId);
            json.put("authCode", authCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.error("loginByVertifyCode by url:" + ApiEndpoints.signInUrl);
        // The body goes out as UTF-8 JSON text with the application/json media type.
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.signInUrl)
                .post(body)
                .build();
        // Kept in a final local so the timeout cleanup in onFailure can reach this client;
        // handleNetworkError would act on the shared client instead.
        final OkHttpClient loginClient = buildCookieClient();
        loginClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("loginByVertifyCode onFailure");
                // Same cleanup as handleNetworkError, but on loginClient, which carries only this
                // one call.
                if (e instanceof SocketTimeoutException) {
                    loginClient.dispatcher().cancelAll();
                    loginClient.connectionPool().evictAll();
                }
                EventBus.getDefault().post(new ApiEvent(0, -1, ""));

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("loginByVertifyCode success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String status = resultJson.optString("status");
                        String detail = resultJson.optString("detail");
                        if (code == 200) {
                            // data is read as an object holding nickName, userId and type;
                            // optString gives an empty string for any missing field, and such
                            // empties are stored as they are.
                            JSONObject dataJson = resultJson.optJSONObject("data");
                            String nickName = dataJson.optString("nickName");
                            String userId = dataJson.optString("userId");
                            String type = dataJson.optString("type");
                            // The returned userId and type also go into two MeshApplication
                            // statics for the running process, besides being persisted below.
                            MeshApplication.currentSsidText = userId;
                            MeshApplication.currentMeshIdText = type;
                            // Saved under the keys user, nick and role; in this class only a 200
                            // login reply writes these keys.
                            MeshStorage.saveConfig(MeshApplication.getContext(), "user", userId);
                            MeshStorage.saveConfig(MeshApplication.getContext(), "nick", nickName);
                            MeshStorage.saveConfig(MeshApplication.getContext(), "role", type);
                            //登录成功，更新CookieClient
                            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                                    .sslSocketFactory(sslSocketFactory, trustManager)
                                    .connectTimeout(10, TimeUnit.SECONDS)
                                    .readTimeout(10, TimeUnit.SECONDS)
                                    .addInterceptor(new CacheInterceptor(10 * 1000))
                                    .writeTimeout(10, TimeUnit.SECONDS)
                                    .cookieJar(new CookieJar() {
                                        // Reads the domain, name and value fields on each request.
                                        // The login jar fills them as the response headers arrive,
                                        // before onResponse runs, so they hold this login's cookie
                                        // by the time any request uses the new client.
                                        @Override
                                        public List<Cookie> loadForRequest(HttpUrl url) {
                                            List<Cookie> cookies = new ArrayList<>();
                                            Cookie cookie = new Cookie.Builder()
                                                    .name(name)
                                                    .domain(domain)
                                                    .value(value)
                                                    .build();
                                            // The cookie is attached only when the request URL
                                            // matches its domain and path, the same rule the
                                            // storage-backed jar applies.
                                            if (cookie.matches(url)) {
                                                cookies.add(cookie);
                                            }
                                            return cookies;
                                        }

                                        // Ignores cookies from later responses; the fields change
                                        // only through another login.
                                        @Override
                                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                                        }
                                    });
                            // Replaces the shared client. Calls already enqueued on the old one
                            // finish there, and every later getClient call returns this one.
                            cookieClient = builder.build();
                            // Must come after the assignment above: auth sends through getClient,
                            // so it needs the client that carries the new cookie.
                            auth();
                        }
                        // Posted for every parsed reply, with detail as payload even on 200.
                        // auth's outcome arrives separately under id 1 from its own callback, on
                        // its own thread.
                        EventBus.getDefault().post(new ApiEvent(0, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(0, -1, ""));
                        LogUtils.error("loginByVertifyCode exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    EventBus.getDefault().post(new ApiEvent(0, -1, ""));
                    LogUtils.error("loginByVertifyCode fail,response body = null");
                }
            }
        });
    }

    /**
     * Sends an empty JSON object and, on code 200, opens the broker connection from the returned
     * data. Results post under id 1 and also set MeshApplication.currentMode.
     */
    public void auth() {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.authInfoUrl)
                .post(body)
                .build();
        LogUtils.error("auth by url:" + ApiEndpoints.authInfoUrl + "," + json.toString());
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("auth onFailure");
                handleNetworkError(e);
                // currentMode becomes 0 after a transport failure, a missing body or an unparsable
                // reply. It becomes 1 after a parsed non-200 code and 2 after code 200.
                MeshApplication.currentMode = 0;
                EventBus.getDefault().post(new ApiEvent(1, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("auth success");
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String status = resultJson.optString("status");
                        String detail = resultJson.optString("detail");
                        if (code == 200) {
                            // cert, broker, userName, passWd and port are read from data and
                            // passed straight to connectServer; missing strings arrive as empty
                            // text and a missing port as optInt's 0.
                            JSONObject dataJson = resultJson.optJSONObject("data");
                            String cert = dataJson.optString("cert");
                            String broker = dataJson.optString("broker");
                            String userName = dataJson.optString("userName");
                            String passWd = dataJson.optString("passWd");
                            int port = dataJson.optInt("port");

                            // connectServer runs only when MqttManager reports no live connection.
                            // An existing connection is therefore kept even if the returned
                            // broker, port or credentials differ.
                            if (!MqttManager.getInstance().isServerConnected()) {
                                MqttManager.getInstance().connectServer(broker, port, userName, passWd, cert);
                            }
                        }
                        // Worked cases: code 200 gives mode 2, code 401 gives mode 1, and a reply
                        // without code gives optInt's 0 and so mode 1.
                        MeshApplication.currentMode = code == 200 ? 2 : 1;
                        EventBus.getDefault().post(new ApiEvent(1, code, detail));
                    } catch (JSONException e) {
                        MeshApplication.currentMode = 0;
                        EventBus.getDefault().post(new ApiEvent(1, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("auth fail,response body = null");
                    MeshApplication.currentMode = 0;
                    EventBus.getDefault().post(new ApiEvent(1, -1, ""));
                }
            }
        });
    }

    /**
     * Posts an empty JSON object to the sign-out endpoint and reports under id 3 with the server's
     * detail. Nothing local is touched here: the shared client, the cookie fields and the stored
     * cookie stay as they were.
     */
    public void logout() {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.signOutUrl)
                .post(body)
                .build();
        LogUtils.error("logout by url:" + ApiEndpoints.signOutUrl + "," + json.toString());
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("logout onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(3, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("logout success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        // Posted for every parsed code, 200 included; subscribers must look at the
                        // code to tell success from refusal.
                        EventBus.getDefault().post(new ApiEvent(3, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(3, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    EventBus.getDefault().post(new ApiEvent(3, -1, ""));
                    LogUtils.error("logout fail,response body = null");
                }
            }
        });
    }

    /**
     * Fetches the device list with a GET and reports under id 2. It posts the data field's JSON
     * text on code 200, the detail message on other codes, and -1 with empty text when nothing
     * could be parsed.
     */
    public void getNodeList() {
        LogUtils.error("getNodeList by url:" + ApiEndpoints.deviceListUrl);
        final Request request = new Request.Builder()
                .url(ApiEndpoints.deviceListUrl)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getNodeList onFailure:" + e.toString());
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(2, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getNodeList success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String status = resultJson.optString("status");
                        String detail = resultJson.optString("detail");
                        if (code == 200) {
                            // optString turns an array or object under data into its JSON text, so
                            // subscribers receive one string to parse again. A missing data gives
                            // an empty string even with code 200.
                            String jsonData = resultJson.optString("data");
                            EventBus.getDefault().post(new ApiEvent(2, code, jsonData));
                        } else {
                            EventBus.getDefault().post(new ApiEvent(2, code, detail));
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(2, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getNodeList fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(2, -1, ""));
                }
            }
        });
    }

    /**
     * Posts the caller's JSON text unchanged. Each event under id 4 carries the same devices
     * string instead of server text, so a subscriber can tell which batch a result belongs to.
     * Whenever the server does not confirm with 200, BLE devices are merged into local storage,
     * with bleOrWifi passed through.
     */
    public void bindDevices(final String devices, final boolean isBleDevice, final boolean bleOrWifi) {
        LogUtils.error("bind devices:" + devices);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The devices string is sent as is, so it must already be the JSON the endpoint expects;
        // nothing here checks it.
        RequestBody body = RequestBody.create(JSON, devices);
        LogUtils.error("bindDevices by url:" + ApiEndpoints.addDeviceUrl + "," + devices);
        final Request request = new Request.Builder()
                .url(ApiEndpoints.addDeviceUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("bindDevices onFailure");
                handleNetworkError(e);
                // On failure the event is posted first and the local merge follows, and only when
                // isBleDevice is true.
                EventBus.getDefault().post(new ApiEvent(4, -1, devices));
                if (isBleDevice) {
                    MeshStorage.mergeMesh(MeshApplication.getContext(), devices, bleOrWifi);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("bindDevices success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        // Posted for every parsed reply, 200 included, before the non-200 local
                        // merge below.
                        EventBus.getDefault().post(new ApiEvent(4, code, devices));
                        //上传失败，保存本地
                        if (code != 200) {
                            if (isBleDevice) {
                                MeshStorage.mergeMesh(MeshApplication.getContext(), devices, bleOrWifi);
                            }
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(4, -1, devices));
                        //上传失败，保存本地
                        if (isBleDevice) {
                            MeshStorage.mergeMesh(MeshApplication.getContext(), devices, bleOrWifi);
                        }
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("bindDevices fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(4, -1, devices));
                    if (isBleDevice) {
                        MeshStorage.mergeMesh(MeshApplication.getContext(), devices, bleOrWifi);
                    }
                }
            }
        });
    }

    /**
     * Requests a code for userId and reports under id 5. type 1 to 5 selects signUp, signIn,
     * passwordReset, authority or authorize, and any other type leaves type out of the body. role
     * 0 goes to the SMS endpoint and any other role to the email endpoint, but only role 1 adds
     * lang. So role 2 reaches the email endpoint without lang.
     */
    public void smsByTypeAndRole(final String userId, int type, int role, String lang) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            if (type == 1) {
                json.put("type", "signUp");
            } else if (type == 2) {
                json.put("type", "signIn");
            } else if (type == 3) {
                json.put("type", "passwordReset");
            } else if (type == 4) {
                json.put("type", "authority");
            } else if (type == 5) {
                json.put("type", "authorize");
            }
            if (role == 1) {
                json.put("lang", lang);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request;
        if (role == 0) {
            request = new Request.Builder()
                    .url(ApiEndpoints.SMS)
                    .post(body)
                    .build();
            LogUtils.error("smsByTypeAndRole by userId:" + userId + "," + json.toString() + ",url:" + ApiEndpoints.SMS);
        } else {
            request = new Request.Builder()
                    .url(ApiEndpoints.sendEmailUrl)
                    .post(body)
                    .build();
            LogUtils.error("smsByTypeAndRole by userId:" + userId + "," + json.toString() + ",url:" + ApiEndpoints.sendEmailUrl);
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("sms onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(5, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("sms success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String status = resultJson.optString("status");
                        String detail = resultJson.optString("detail");
                        EventBus.getDefault().post(new ApiEvent(5, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(5, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("sms fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(5, -1, ""));
                }
            }
        });
    }

    //配置设备别名

    public void updateDeviceAlias(String meshId, String alias) {
        // Sets an alias for a mesh by posting meshId and alias. The outcome posts under id 32 with
        // the server's detail, or -1 and empty text when no parsable reply came back.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("meshId", meshId);
            json.put("alias", alias);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.error(json.toString());
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.setAliasUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("updateDeviceAlias onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(32, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("updateDeviceAlias success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        EventBus.getDefault().post(new ApiEvent(32, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(32, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("updateDeviceAlias fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(32, -1, ""));
                }
            }
        });
    }

    //共享、删除共享用户

    public void shareOrRemoveUser(String userId, String meshId, final boolean share, String alias) {
        // share true posts userId, meshId and alias to the share endpoint. share false sends
        // userId and meshId as the body of a DELETE to the removal endpoint and ignores alias. The
        // event id follows the flag: 13 for sharing, 14 for removal.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("meshId", meshId);
            if (share) {
                json.put("alias", alias);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request;
        if (share) {
            request = new Request.Builder()
                    .url(ApiEndpoints.shareDeviceUrl)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(ApiEndpoints.deleteSharedUserUrl)
                    .delete(body)
                    .build();
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("shareOrRemoveUser onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(share ? 13 : 14, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("shareOrRemoveUser success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(share ? 13 : 14, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(share ? 13 : 14, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("shareOrRemoveUser fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(share ? 13 : 14, -1, ""));
                }
            }
        });
    }

    //获取共享用户列表

    public void getShareList(String meshId) {
        // A GET with meshId appended to the query unescaped, so characters such as & or # in it
        // would change the query instead of the value. On code 200 the data text posts under id
        // 15, otherwise the detail.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.sharedUserListUrl + "?meshId=" + meshId)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getShareList onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(15, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getShareList success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        if (code == 200) {
                            String jsonData = resultJson.optString("data");
                            EventBus.getDefault().post(new ApiEvent(15, code, jsonData));
                        } else {
                            EventBus.getDefault().post(new ApiEvent(15, code, detail));
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(15, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getShareList fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(15, -1, ""));
                }
            }
        });
    }

    //添加、删除SI

    public void addOrRemoveSubSI(final boolean add, String userId, String alias) {
        // add true posts type "12" and alias along with userId to the add endpoint; add false
        // posts only userId to the delete endpoint. Both are POSTs, and the event id is 17 for add
        // and 18 for removal.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            if (add) {
                json.put("type", "12");
                json.put("alias", alias);
            }
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request.Builder builder = new Request.Builder();
        if (add) {
            builder.url(ApiEndpoints.addChildUrl);
        } else {
            builder.url(ApiEndpoints.delChildUrl);
        }
        final Request request = builder.post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("addOrRemoveSubSI onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(add ? 17 : 18, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("addOrRemoveSubSI success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(add ? 17 : 18, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(add ? 17 : 18, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("addOrRemoveSubSI fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(add ? 17 : 18, -1, ""));
                }
            }
        });
    }

    //获取SI列表

    public void getSubSIList() {
        // A GET of the child list. id 25 carries the data text on code 200 and the detail message
        // otherwise.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.childListUrl)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getSubSIList onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(25, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getSubSIList success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        if (code == 200) {
                            String jsonData = resultJson.optString("data");
                            EventBus.getDefault().post(new ApiEvent(25, code, jsonData));
                        } else {
                            EventBus.getDefault().post(new ApiEvent(25, code, detail));
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(25, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getSubSIList fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(25, -1, ""));
                }
            }
        });
    }

    //获取消息列表

    public void getMessageList(String userId, int page) {
        // Builds the query from userId, page and the system language tag, each appended unescaped;
        // the tag is looked up a second time for the log line. Results post under id 20.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.messagesUrl + "?userId=" + userId + "&page=" + page + "&lang=" + FormatUtils.getSystemLanguageTag())
                .build();
        LogUtils.error("getMessageList by userId:" + userId + ",page=" + page + ",lang=" + FormatUtils.getSystemLanguageTag());
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getMessageList onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(20, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getMessageList success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        // data is read as a JSON array before the code is checked. On 200 the
                        // array is serialized back to text for the event; other codes post the
                        // detail instead.
                        JSONArray jsonData = resultJson.optJSONArray("data");
                        if (code == 200) {
                            EventBus.getDefault().post(new ApiEvent(20, code, jsonData.toString()));
                        } else {
                            EventBus.getDefault().post(new ApiEvent(20, code, detail));
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(20, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getMessageList fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(20, -1, ""));
                }
            }
        });
    }

    //获取消息数量

    public void getMessageCount() {
        // A GET with the system language tag as query. On code 200 the count inside data is posted
        // as decimal text, so count 7 posts 22, 200 and "7", and a missing count posts "0".
        final Request request = new Request.Builder()
                .url(ApiEndpoints.messageCountsUrl + "?lang=" + FormatUtils.getSystemLanguageTag())
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getMessageCount onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(22, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getMessageCount success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        if (code == 200) {
                            JSONObject jsonData = resultJson.optJSONObject("data");
                            int count = jsonData.optInt("count");
                            EventBus.getDefault().post(new ApiEvent(22, code, count + ""));
                        } else {
                            EventBus.getDefault().post(new ApiEvent(22, code, detail));
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(22, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getMessageCount fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(22, -1, ""));
                }
            }
        });
    }

    //设置消息为已读

    public void readMessage(int msgId) {
        // Marks one message read by posting its numeric msgId. id 24 carries the server's detail.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("msgId", msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.readMessageUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("readMessage onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(24, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("readMessage success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(24, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(24, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("readMessage fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(24, -1, ""));
                }
            }
        });
    }

    //获取帮助数量与内容

    public void getHelpList(String lang) {
        // A GET of help entries for the given language tag, appended unescaped. On code 200, id 26
        // carries the data text; otherwise it carries the detail.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.helpUrl + "?lang=" + lang)
                .build();
        LogUtils.error("getHelpList by lang:" + lang);
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getQuestionsList onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(26, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getQuestionsList success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        if (code == 200) {
                            String jsonData = resultJson.optString("data");
                            EventBus.getDefault().post(new ApiEvent(26, code, jsonData));
                        } else {
                            EventBus.getDefault().post(new ApiEvent(26, code, detail));
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(26, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getQuestionsList fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(26, -1, ""));
                }
            }
        });
    }

    //根据url获取帮助

    public void getHelpByUrl(String url) {
        // Fetches any URL and, when a body is present, posts its raw text under id 38 with code
        // 200, whatever the HTTP status or content. There is no JSON parsing here, so the reply
        // need not be JSON. The shared cookie is attached only when the URL matches its domain.
        final Request request = new Request.Builder()
                .url(url)
                .build();
        LogUtils.error("getHelpByUrl:" + url);
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getHelpByUrl onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(38, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    EventBus.getDefault().post(new ApiEvent(38, 200, result));
                } else {
                    LogUtils.error("getHelpByUrl fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(26, -1, ""));
                }
            }

        });
    }

    //获取用户协议内容

    public void getUserAgreement(String lang) {
        // A GET of the agreement text. Unlike the list calls, the event under id 27 carries the
        // data text for any parsed code, so a non-200 reply without data posts an empty payload.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.userAgreementsUrl + "?lang=" + lang)
                .build();
        LogUtils.error("getUserAgreement,lang=" + lang);
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getUserAgreement onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(27, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getUserAgreement success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(27, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(27, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getUserAgreement fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(27, -1, ""));
                }
            }
        });
    }

    //获取或设置用户协议状态

    public void getOrSetUserAgreementStatus(final boolean get, final int status) {
        // get true sends a GET for the current status and ignores the status argument; get false
        // posts the status number to the set endpoint. Results post under 28 for get and 29 for
        // set, with the data text as payload for any parsed code.
        final Request request;
        if (get) {
            request = new Request.Builder()
                    .url(ApiEndpoints.userAgreementsStatusUrl)
                    .build();
        } else {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject json = new JSONObject();
            try {
                json.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, json.toString());
            request = new Request.Builder()
                    .url(ApiEndpoints.setUserAgreementsStatusUrl)
                    .post(body)
                    .build();
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getOrSetUserAgreementStatus onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(get ? 28 : 29, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getOrSetUserAgreementStatus success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status2 = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(get ? 28 : 29, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(get ? 28 : 29, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getOrSetUserAgreementStatus fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(get ? 28 : 29, -1, ""));
                }
            }
        });
    }

    //从 SI 获取权限

    public void authorityFromSI(String meshId, String userId, String authCode) {
        // Posts meshId, userId and authCode together. The result posts under id 19 with the detail
        // text.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("meshId", meshId);
            json.put("userId", userId);
            json.put("authCode", authCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.authorityUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("authorityFromSI onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(19, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("authorityFromSI success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(19, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(19, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("authorityFromSI fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(19, -1, ""));
                }
            }
        });
    }

    //远程控制请求

    public void requestRemoteManage(String meshId, String authCode) {
        // Posts meshId and authCode to the authorize-requests endpoint. id 33 carries the server's
        // detail.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("meshId", meshId);
            json.put("authCode", authCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.authorizeRequestsUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("requestRemoteManage onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(33, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("requestRemoteManage success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(33, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(33, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("requestRemoteManage fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(33, -1, ""));
                }
            }
        });
    }

    //取消远程控制

    public void stopRemoteManage(String userId, String meshId) {
        // Posts meshId and userId to stop control. id 34 carries the server's detail, or -1 with
        // empty text when nothing parsable came back.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("meshId", meshId);
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.stopControlUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("stopRemoteManage onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(34, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("stopRemoteManage success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(34, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(34, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("stopRemoteManage fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(34, -1, ""));
                }
            }
        });
    }

    //上传测速记录到服务器，失败时保存本地

    public void syncSpeedHistory(final String history, final boolean bleOrWifi) {
        // Posts the caller's history JSON unchanged. Every event under id 31 carries that history
        // instead of server text. Whenever the server does not confirm with 200 and bleOrWifi is
        // true, the same string goes to MeshStorage.addHistory; with bleOrWifi false nothing is
        // kept.
        LogUtils.error("syncSpeedHistory:" + history);
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, history);
        final Request request = new Request.Builder()
                .url(ApiEndpoints.netSpeedSyncUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("syncSpeedHistory onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(31, -1, history));
                if (bleOrWifi) {
                    MeshStorage.addHistory(MeshApplication.getContext(), history);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("syncSpeedHistory success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(31, code, history));
                        // A parsed non-200 code counts as unconfirmed, the same as a transport
                        // failure or an unreadable reply.
                        if (code != 200) {
                            if (bleOrWifi) {
                                MeshStorage.addHistory(MeshApplication.getContext(), history);
                            }
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(31, -1, history));
                        if (bleOrWifi) {
                            MeshStorage.addHistory(MeshApplication.getContext(), history);
                        }
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("syncSpeedHistory fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(31, -1, history));
                    if (bleOrWifi) {
                        MeshStorage.addHistory(MeshApplication.getContext(), history);
                    }
                }
            }
        });
    }

    //移除权限

    public void removePermission(String userId, String meshId) {
        // Wraps meshId in a one-element array, so meshId m and userId u post
        // {"userId":u,"meshId":["m"]}. Results post under id 35 with the detail text.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            JSONArray array = new JSONArray();
            array.put(meshId);
            json.put("meshId", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.error("removePermission:" + json.toString());
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.revokeUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("removePermission onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(35, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("removePermission success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(35, code, detail));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(35, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("removePermission fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(35, -1, ""));
                }
            }
        });
    }

    //获取 SI 评分

    public void getSIScore() {
        // A GET of scores. id 36 carries the data text for any parsed code.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.scoresUrl)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getSIScore onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(36, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getSIScore success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(36, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(36, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getSIScore fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(36, -1, ""));
                }
            }
        });
    }

    //获取绑定邮箱

    public void getEmailInfo() {
        // A GET of the bound email. id 37 carries the data text for any parsed code.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.emailInfoUrl)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getEmailInfo onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(37, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getEmailInfo success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(37, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(37, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getEmailInfo fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(37, -1, ""));
                }
            }
        });
    }

    //获取报告详情

    public void getReport(String meshId) {
        // A GET of the report for meshId, appended unescaped. id 39 carries the data text for any
        // parsed code.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.reportUrl + "?meshId=" + meshId)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getReport onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(39, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getReport success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(39, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(39, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getReport fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(39, -1, ""));
                }
            }
        });
    }

    //上传报告详情

    public void uploadReport(final String report) {
        // Posts the caller's report JSON unchanged. Events under id 40 always carry empty text.
        // Whenever the server does not confirm with 200, the report is saved with saveConfig under
        // the key report, with no flag involved.
        LogUtils.error("uploadReport:" + report);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, report);
        final Request request = new Request.Builder()
                .url(ApiEndpoints.uploadReportUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("uploadReport onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(40, -1, ""));
                MeshStorage.saveConfig(MeshApplication.getContext(), "report", report);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("uploadReport success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(40, code, ""));
                        if (code != 200) {
                            MeshStorage.saveConfig(MeshApplication.getContext(), "report", report);
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(40, -1, ""));
                        MeshStorage.saveConfig(MeshApplication.getContext(), "report", report);
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("uploadReport fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(40, -1, ""));
                    MeshStorage.saveConfig(MeshApplication.getContext(), "report", report);
                }
            }
        });
    }

    //获取报告数据列表

    public void getReportList(String meshId) {
        // A GET of report data for meshId, appended unescaped. id 41 carries the data text for any
        // parsed code.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.reportDataListUrl + "?meshId=" + meshId)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getReportList onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(41, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getReportList success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(41, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(41, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getReportList fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(41, -1, ""));
                }
            }
        });
    }

    //上传报告数据列表

    public void insertReportList(final String reportList) {
        // Posts the caller's JSON unchanged and reports under id 42 with empty text. Unlike
        // uploadReport, it keeps nothing locally when the upload is not confirmed.
        LogUtils.error("insertReportList:" + reportList);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, reportList);
        final Request request = new Request.Builder()
                .url(ApiEndpoints.insertReportUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("insertReportList onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(42, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("insertReportList success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(42, code, ""));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(42, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("insertReportList fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(42, -1, ""));
                }
            }
        });
    }

    //获取 APP 更新状态描述信息

    public void getUpdateInfo(String version) {
        // Posts systemType 1, the given version and the system language tag. id 43 carries the
        // data text for any parsed code.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("systemType", 1);
            json.put("version", version);
            json.put("lang", FormatUtils.getSystemLanguageTag());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, json.toString());
        final Request request = new Request.Builder()
                .url(ApiEndpoints.versionStatusUrl)
                .post(body)
                .build();
        LogUtils.error("getUpdateInfo," + json.toString());
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getUpdateInfo onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(43, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getUpdateInfo success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(43, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(43, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getUpdateInfo fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(43, -1, ""));
                }
            }
        });
    }

    //获取 SI 评分历史记录

    public void getScoreHistory() {
        // A GET of score history. id 44 carries the data text for any parsed code.
        final Request request = new Request.Builder()
                .url(ApiEndpoints.scoreHistoryUrl)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("getScoreHistory onFailure");
                handleNetworkError(e);
                EventBus.getDefault().post(new ApiEvent(44, -1, ""));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("getScoreHistory success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(44, code, resultJson.optString("data")));
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(44, -1, ""));
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("getScoreHistory fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(44, -1, ""));
                }
            }
        });
    }

    //移除接入单元

    public void removeMesh(final String meshId, final String meshIds, final boolean bleOrWifi) {
        // TextUtils.isEmpty is true for null or empty text, so when both arguments are like that
        // nothing is sent and no event is posted.
        if (TextUtils.isEmpty(meshId) && TextUtils.isEmpty(meshIds)) {
            return;
        }
        RequestBody body;
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // meshId wins when set and is sent as a one-element meshIds array. Otherwise meshIds must
        // be JSON array text: meshIds ["a","b"] posts {"meshIds":["a","b"]}. Text that does not
        // parse as an array is only printed, and the body becomes an empty object.
        if (TextUtils.isEmpty(meshId)) {
            JSONObject json = new JSONObject();
            try {
                json.put("meshIds", new JSONArray(meshIds));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            body = RequestBody.create(JSON, json.toString());
            LogUtils.error("removeMesh:" + json.toString());
        } else {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(meshId);
            try {
                json.put("meshIds", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            body = RequestBody.create(JSON, json.toString());
            LogUtils.error("removeMesh:" + json.toString());
        }
        final Request request = new Request.Builder()
                .url(ApiEndpoints.deleteMeshUrl)
                .post(body)
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error("removeMesh onFailure");
                handleNetworkError(e);
                // Events under id 45 carry meshIds as given, even when meshId chose the body. The
                // local fallback records meshId through addRemovedMesh, and only when bleOrWifi is
                // true.
                EventBus.getDefault().post(new ApiEvent(45, -1, meshIds));
                if (bleOrWifi) {
                    MeshStorage.addRemovedMesh(MeshApplication.getContext(), meshId);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    LogUtils.error("removeMesh success,result=" + result);
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.optInt("code");
                        String detail = resultJson.optString("detail");
                        String status = resultJson.optString("status");
                        EventBus.getDefault().post(new ApiEvent(45, code, meshIds));
                        // A parsed non-200 code triggers the same local record as a failed call.
                        if (code != 200) {
                            if (bleOrWifi) {
                                MeshStorage.addRemovedMesh(MeshApplication.getContext(), meshId);
                            }
                        }
                    } catch (JSONException e) {
                        EventBus.getDefault().post(new ApiEvent(45, -1, meshIds));
                        if (bleOrWifi) {
                            MeshStorage.addRemovedMesh(MeshApplication.getContext(), meshId);
                        }
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.error("removeMesh fail,response body = null");
                    EventBus.getDefault().post(new ApiEvent(45, -1, meshIds));
                    if (bleOrWifi) {
                        MeshStorage.addRemovedMesh(MeshApplication.getContext(), meshId);
                    }
                }
            }
        });
    }

}
