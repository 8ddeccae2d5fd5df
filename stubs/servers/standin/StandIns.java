// Starts the stand-ins for everything the app talks to, all on loopback: the cloud API (HTTPS on 443,
// where the hosts file sends api.example), the cloud MQTT broker, the router's local broker (25678),
// the router itself and an SMTP server (GreenMail) for feedback mail. Ports are settings:
// -Dstandin.cloudPort, -Dstandin.brokerPort, -Dstandin.localBrokerPort, -Dstandin.smtpPort,
// -Dstandin.discoveryPort.
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Path;

public class StandIns implements AutoCloseable {

    public static final Path DATA = Path.of("stubs/servers/standin");
    /** The loopback address all stand-ins listen on; the hosts file sends api.example and localhost there. */
    public static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

    public final CloudServer cloud;
    public final Broker cloudBroker = new Broker();
    public final Broker localBroker = new Broker();
    public final Router router;
    public final GreenMail smtp;

    public StandIns() throws Exception {
        Tls tls = Tls.get();
        int brokerPort = Integer.getInteger("standin.brokerPort", 8883);
        cloud = new CloudServer(DATA.resolve("cloud.json"), System.getProperty("standin.brokerHost", "localhost"),
                brokerPort, tls.caPem());
        cloud.start(Integer.getInteger("standin.cloudPort", 443),
                tls.serverContext(new String[]{"api.example"}, new String[0]));
        router = new Router(DATA.resolve("router.json"));
        cloudBroker.start(brokerPort, (clientId, userName, password) ->
                password != null && cloud.brokerLoginValid(userName, new String(password))
                        || router.cloudLoginValid(userName, password));
        // The app's password for the router's broker is a digest of the mesh id; the router's own
        // client logs in with the mesh id too, so any password is let in here.
        int localBrokerPort = Integer.getInteger("standin.localBrokerPort", 25678);
        localBroker.start(localBrokerPort, (clientId, userName, password) -> userName != null);
        router.start(System.getProperty("standin.brokerHost", "localhost"), brokerPort, localBrokerPort);
        smtp = new GreenMail(new ServerSetup(Integer.getInteger("standin.smtpPort", 3025), ADDRESS, ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @Override
    public void close() {
        smtp.stop();
        router.close();
        localBroker.stop();
        cloudBroker.stop();
        cloud.stop();
    }

    public static void main(String[] args) throws Exception {
        try (StandIns standIns = new StandIns()) {
            System.out.println("[stand-ins] up; Ctrl-C stops them");
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
