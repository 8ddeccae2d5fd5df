// Stand-in for the router's own certificate. The router's broker (port 25678) shows a certificate
// made by the CA that MqttManager carries for the local link; only the router's maker has that CA's
// key, so the stand-in broker's certificate comes from the test CA instead. Put first in the test
// JVM, this provider answers the app's TrustManagerFactory.getInstance("X509") with the runtime's own
// trust in the app's own store plus the test CA: the check itself (chain, dates, names) stays.
package standin;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class RouterTrust extends Provider {

    private RouterTrust() {
        super("StandInRouterTrust", "1", "the app's trust store plus the stand-in CA");
        putService(new Service(this, "TrustManagerFactory", "X509", Factory.class.getName(),
                Collections.emptyList(), null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Factory();
            }
        });
    }

    /** Puts the provider first, after whatever the test runner installed. */
    public static synchronized void install() {
        Security.removeProvider("StandInRouterTrust");
        Security.insertProviderAt(new RouterTrust(), 1);
    }

    static final class Factory extends TrustManagerFactorySpi {

        private final TrustManagerFactory pkix;

        /** The factory the app would have had without this provider: the next one that serves the name. */
        Factory() {
            try {
                Provider[] providers = Security.getProviders("TrustManagerFactory.X509");
                pkix = TrustManagerFactory.getInstance("X509", providers[providers.length > 1 ? 1 : 0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInit(KeyStore store) throws KeyStoreException {
            if (store == null) {
                pkix.init((KeyStore) null);
                return;
            }
            try {
                KeyStore joined = KeyStore.getInstance("PKCS12");
                joined.load(null, null);
                for (String alias : Collections.list(store.aliases())) {
                    if (store.isCertificateEntry(alias)) joined.setCertificateEntry("app-" + alias, store.getCertificate(alias));
                }
                joined.setCertificateEntry("standin-ca", Tls.get().caCertificate());
                pkix.init(joined);
            } catch (KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            pkix.init(parameters);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return pkix.getTrustManagers();
        }
    }
}
