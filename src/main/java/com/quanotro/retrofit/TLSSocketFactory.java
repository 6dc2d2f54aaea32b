/*
 * Builds a socket factory from a TLS context that trusts the platform's default certificate store,
 * and after every socket is created it sets the enabled TLS protocols to exactly the list given.
 * Every createSocket overload delegates to the wrapped factory and then passes the result through
 * enable.
 */
package com.quanotro.retrofit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes sockets that enable exactly the given TLS protocols and trust what the platform trusts.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * Computed once when the class loads; if no X509 trust manager is found, class initialisation
     * fails and every later use of the class fails as well.
     */
    public static final X509TrustManager DEFAULT_TRUST_MANAGERS = platformTrustManager();

    private final SSLSocketFactory delegate;
    private final String[] protocols;

    public TLSSocketFactory(String[] protocols) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; the null random source
        // lets the provider use its default.
        context.init(null, new TrustManager[]{DEFAULT_TRUST_MANAGERS}, null);
        this.delegate = context.getSocketFactory();
        this.protocols = protocols;
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            throw new IllegalStateException("no X509TrustManager");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Socket enable(Socket socket) {
        // Plain sockets are returned unchanged; on an SSLSocket, a protocol the provider does not
        // support makes setEnabledProtocols throw IllegalArgumentException.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, closing it with the TLS socket when
        // autoClose is true.
        return enable(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
