// Stand-in for an MQTT broker the app connects to over TLS: the cloud broker (address, port and CA
// handed out by the cloud stand-in's auth/getAuthInfoV2) or the router's own broker on port 25678.
// Moquette (served) does the broker's work; this class only configures it for loopback TLS.
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;

public class Broker {

    private final Server server = new Server();

    /** Starts a TLS-only broker on the stand-ins' address and port that lets in whom the authenticator accepts. */
    public void start(int port, IAuthenticator authenticator) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", StandIns.ADDRESS);
        properties.setProperty("port", "disabled");
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("ssl_port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("netty.mqtt.message_size", "1048576");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(Tls.get().serverKeyStore(new String[]{"localhost"}, new String[]{StandIns.ADDRESS}), Tls.PASSWORD);
        server.startServer(new MemoryConfig(properties), Collections.emptyList(), () -> {
            try {
                return SslContextBuilder.forServer(keys).build();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, authenticator, new PermitAllAuthorizatorPolicy());
    }

    public void stop() {
        server.stopServer();
    }
}
