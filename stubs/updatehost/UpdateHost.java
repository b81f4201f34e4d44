/*
 * Stand-in for the update host https://app-updates.example/, which these machines cannot reach.
 * It serves the files of one folder as https://app-updates.example/<path> (404 for a file it
 * lacks) from a MockWebServer on loopback, with a certificate made for that host. AppUpdater's URLs
 * stay as written: the JVM is pointed at this server as its HTTPS proxy, so each connection
 * tunnels to it with CONNECT, and the JVM is made to trust the certificate.
 */
package updatehost;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class UpdateHost implements Closeable {
    private final MockWebServer server = new MockWebServer();

    public UpdateHost(File folder) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("app-updates.example")
                .build();
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build()
                .sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) return new MockResponse();
                File file = new File(folder, request.getRequestUrl().encodedPath());
                if (!file.isFile()) return new MockResponse().setResponseCode(404);
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException error) {
                    return new MockResponse().setResponseCode(500);
                }
            }

            @Override
            public MockResponse peek() {
                // Ends each CONNECT by switching the tunnel to TLS.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();

        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build()
                .sslSocketFactory());
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }
}
