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
        RouterTrust.install();
        int brokerPort = Integer.getInteger("standin.brokerPort", 8883);
        cloud = new CloudServer(DATA.resolve("cloud.json"), System.getProperty("standin.brokerHost", "localhost"),
                brokerPort, tls.caPem());
        cloud.start(Integer.getInteger("standin.cloudPort", 443),
                tls.serverContext(new String[]{"api.example"}, new String[0]));
        router = new Router(DATA.resolve("router.json"));
        cloud.reach(router);
        cloudBroker.start(brokerPort, (clientId, userName, password) ->
                password != null && cloud.brokerLoginValid(userName, new String(password))
                        || router.cloudLoginValid(userName, password));
        // The app's password for the router's broker is a digest of the mesh id; the router's own
        // client logs in with the mesh id too, so any password is let in here.
        int localBrokerPort = Integer.getInteger("standin.localBrokerPort", 25678);
        localBroker.start(localBrokerPort, (clientId, userName, password) -> userName != null);
        try {
            router.start(System.getProperty("standin.brokerHost", "localhost"), brokerPort, localBrokerPort);
        } catch (Exception e) {
            // A link dropped while the router came up: what started stops, so a run again finds its ports free.
            close();
            throw e;
        }
        smtp = new GreenMail(new ServerSetup(Integer.getInteger("standin.smtpPort", 3025), ADDRESS, ServerSetup.PROTOCOL_SMTP));
        // Its threads look up the mail classes through the loader they start with: this one's.
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(StandIns.class.getClassLoader());
        try {
            smtp.start();
        } finally {
            thread.setContextClassLoader(loader);
        }
        // The app's mailbox, as the cloud's e-mail settings name it, may send.
        smtp.setUser(cloud.emailSetting("mailAddress"), cloud.emailSetting("mailPassword"));
    }

    /** Each mail the SMTP stand-in received, as its whole text (headers and MIME parts). */
    public java.util.List<String> receivedMail() {
        java.util.List<String> mails = new java.util.ArrayList<>();
        for (jakarta.mail.internet.MimeMessage message : smtp.getReceivedMessages()) {
            mails.add(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(message));
        }
        return mails;
    }

    @Override
    public void close() {
        if (smtp != null) smtp.stop();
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
