/*
 * Wraps the socket factory of a TLS SSLContext built with the given trust manager and the default
 * key managers and randomness. Every createSocket overload forwards to that factory and passes the
 * result through enableTls. enableTls turns on TLS 1.1 and 1.2 when the socket supports them but
 * has them off. Cipher suites come straight from the wrapped factory.
 */
package com.belvevex.network.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory on a TLS context that trusts through the given manager. Every socket it makes
 * also has TLS 1.1 and 1.2 enabled where the platform supports them but leaves them off (old
 * Android).
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * The protocols enableTls adds when they are supported; they are appended in this order.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
    private final SSLSocketFactory delegate;

    public TlsSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS provider or a failed init surfaces as an unchecked exception from the
            // constructor, so no half-built factory exists.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // Sockets that are not an SSLSocket are returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // Protocols already enabled stay enabled and keep their order. For example, enabled
            // {TLSv1} with supported {TLSv1, TLSv1.1, TLSv1.2} becomes {TLSv1, TLSv1.1, TLSv1.2}.
            // A protocol the socket does not support is never added, so setEnabledProtocols does
            // not reject the list.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
