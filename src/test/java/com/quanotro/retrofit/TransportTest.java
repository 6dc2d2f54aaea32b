package com.quanotro.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanotro.Hosts;
import com.quanotro.certificatetransparency.DefaultCTInterceptorFactory;
import com.quanotro.certificatetransparency.SunmiCTInterceptorFactory;
import com.quanotro.http.BaseResponse;
import com.quanotro.http.ErrorCode;
import com.quanotro.http.SunmiHttp;
import com.quanotro.listener.HttpCallback;
import com.quanotro.listener.ResponseCallback.StringResponse;
import com.quanotro.service.HttpConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.TlsVersion;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private static final String HOST = "api.pos-vendor.example";
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName(HOST).build();
    private SSLSocketFactory serverSockets;
    private final MockWebServer server = new MockWebServer();
    private final List<Object> heard = new ArrayList<>();

    /** The platform trust store of these tests holds the server's certificate alone. */
    @BeforeClass
    public static void trustTheServer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("server", CERTIFICATE.certificate());
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    /** The server speaks through the host's own provider, which the sandbox sets up per test. */
    @Before
    public void setUp() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().keyManager()}, null, null);
        serverSockets = context.getSocketFactory();
    }

    @AfterClass
    public static void forgetTheServer() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Object send(String host, HttpConfig.Builder config) throws Exception {
        if (server.getPort() <= 0) server.start();
        server.enqueue(new MockResponse().setBody(Hosts.envelope(0, "\"secure\"")));
        heard.clear();
        SunmiHttp.request("https://" + host + ":" + server.getPort() + "/tls", null).httpConfig(config.build())
                .httpCallback(new HttpCallback<StringResponse>() {
                    @Override
                    public void onSuccess(BaseResponse<StringResponse> t) {
                        heard.add(t.data.response);
                    }

                    @Override
                    public void onFail(int code, String errorMessage) {
                        heard.add(code);
                    }
                }).build().asyncHttpByCallback();
        Hosts.await(() -> !heard.isEmpty());
        return heard.get(0);
    }

    private static HttpConfig.Builder tls(String... protocols) {
        return Hosts.config().SSLProtocols(protocols);
    }

    @Test
    public void sslProtocolsChooseTheTlsVersion() throws Exception {
        server.useHttps(serverSockets, false);
        assertEquals("secure", send("localhost", tls("TLSv1.2")));
        assertEquals(TlsVersion.TLS_1_2, server.takeRequest().getTlsVersion());
        assertEquals("secure", send("localhost", tls("TLSv1.3")));
        assertEquals(TlsVersion.TLS_1_3, server.takeRequest().getTlsVersion());
    }

    @Test
    public void aProtocolTheServerRefusesFails() throws Exception {
        server.useHttps(new Tls13ServerSockets(), false);
        assertEquals("secure", send("localhost", tls("TLSv1.3")));
        assertEquals(ErrorCode.ERROR_CODE_NETWORK_EXCEPTION, send("localhost", tls("TLSv1.2")));
    }

    private static List<String> ctLog() {
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag("CertificateTransparency").forEach(item -> lines.add(item.msg));
        return lines;
    }

    /**
     * Only the listed hosts are checked. Offline, the log list that certificatetransparency ships
     * is past its 70 days and cannot be renewed, so it lets checked hosts through too and says so;
     * verdicts are logged when HttpConfig's debug flag is on.
     */
    @Test
    public void certificateTransparencyOnListedHosts() throws Exception {
        server.useHttps(serverSockets, false);
        Hosts.init(tls("TLSv1.2", "TLSv1.3"));
        assertEquals("secure", send(HOST, HttpConfig.getInstance().newBuilder().cTInterceptorFactory(SunmiCTInterceptorFactory.create())));
        assertTrue(ctLog().isEmpty());

        Hosts.init(tls("TLSv1.2", "TLSv1.3").debug(true));
        HttpConfig.Builder config = HttpConfig.getInstance().newBuilder();
        assertEquals("secure", send(HOST, config.cTInterceptorFactory(SunmiCTInterceptorFactory.create())));
        assertEquals("secure", send("localhost", config));
        DefaultCTInterceptorFactory.Builder included = new DefaultCTInterceptorFactory.Builder().includeHost(HOST);
        assertEquals("secure", send(HOST, config.cTInterceptorFactory(included.failOnError(false).build())));
        assertEquals("secure", send(HOST, config.cTInterceptorFactory(new DefaultCTInterceptorFactory.Builder().includeHost("*.other.example").build())));
        String stale = HOST + " Success: SCT checks disabled as stale log list";
        assertEquals(Arrays.asList(stale, "localhost Success: SCT not enabled for localhost", stale,
                HOST + " Success: SCT not enabled for " + HOST), ctLog());
    }

    /** The server's sockets, limited to TLS 1.3. */
    private class Tls13ServerSockets extends SSLSocketFactory {
        private Socket only13(Socket socket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.3"});
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return only13(serverSockets.createSocket(s, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return serverSockets.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return serverSockets.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            throw new UnsupportedOperationException();
        }
    }
}
