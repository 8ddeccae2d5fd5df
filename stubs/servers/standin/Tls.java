// Stand-in for the certificates of the cloud API, the MQTT brokers and the router: a test CA made at
// run time, with server certificates for the names the app connects to. The CA is written to the
// trust store that -Djavax.net.ssl.trustStore names, so the app's default trust accepts the servers.
package standin;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes one RSA CA per JVM on the first call to get(), which is synchronized, and signs every
 * server certificate with that CA's key. Each certificate takes its serial from a counter that
 * starts at the clock's milliseconds, and is valid from one day before issue to thirty days after.
 * serverKeyStore needs at least one DNS name, since the first one becomes the subject CN. It
 * stores the key under "server" with PASSWORD and the chain {server, CA}. serverContext wraps that
 * store in a TLSv1.2 context with no trust managers, so it serves only the server side.
 */
public final class Tls {

    public static final char[] PASSWORD = "standin".toCharArray();
    private static Tls instance;

    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private long serial = System.currentTimeMillis();

    private Tls() throws Exception {
        caKeys = newKeys();
        X500Name ca = new X500Name("CN=Stand-in test CA");
        X509v3CertificateBuilder builder = builder(ca, ca, caKeys);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = sign(builder, caKeys.getPrivate());
    }

    /** The one CA of this JVM; on first use it also writes the trust store named by the JVM setting. */
    public static synchronized Tls get() throws Exception {
        if (instance == null) {
            instance = new Tls();
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            if (trustStore != null) instance.writeTrustStore(Path.of(trustStore));
        }
        return instance;
    }

    public void writeTrustStore(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin-ca", caCert);
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            store.store(out, PASSWORD);
        }
    }

    public X509Certificate caCertificate() {
        return caCert;
    }

    public String caPem() throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(text)) {
            pem.writeObject(caCert);
        }
        return text.toString();
    }

    /** A key store holding a server key and a certificate for the given DNS names and IP addresses. */
    public KeyStore serverKeyStore(String[] dnsNames, String[] ipAddresses) throws Exception {
        KeyPair keys = newKeys();
        JcaX509v3CertificateBuilder builder = builder(
                new X500Name("CN=Stand-in test CA"), new X500Name("CN=" + dnsNames[0]), keys);
        GeneralName[] names = new GeneralName[dnsNames.length + ipAddresses.length];
        for (int i = 0; i < dnsNames.length; i++) names[i] = new GeneralName(GeneralName.dNSName, dnsNames[i]);
        for (int i = 0; i < ipAddresses.length; i++) {
            names[dnsNames.length + i] = new GeneralName(GeneralName.iPAddress, ipAddresses[i]);
        }
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        X509Certificate cert = sign(builder, caKeys.getPrivate());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), PASSWORD, new Certificate[]{cert, caCert});
        return store;
    }

    public SSLContext serverContext(String[] dnsNames, String[] ipAddresses) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeyStore(dnsNames, ipAddresses), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair keys) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
                new Date(now - 86_400_000L), new Date(now + 30L * 86_400_000L), subject, keys.getPublic());
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
