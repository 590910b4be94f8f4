/*
 * Starts one HAProcessor with SSL on and statsd reporting sent to a TCP listener in this JVM, in
 * front of a GpudbStandIn child. A keystore is made with keytool only if conf/keystore.jks is
 * missing, and cleanUp deletes only a keystore made here. Each connection to the listener gets its
 * own reader thread, which appends every line to a shared buffer. One test sends a POST over HTTPS
 * with a client that accepts any certificate. The other polls the buffer until the statsd report
 * appears and checks the format of its lines.
 */
package com.normerix.haproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normerix.TestSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GpudbStandIn;

/** One HAProcessor with enable.ssl and statsd.enable, its keystore made by keytool. */
public class HAProcessorSslStatsdTest {

    static final File KEYSTORE = new File("conf/keystore.jks");
    static final StringBuffer statsdLines = new StringBuffer();
    static GpudbStandIn child;
    static int haPort;
    static boolean madeKeystore;

    @BeforeClass
    public static void startProcessor() throws Exception {
        // A keystore already in place is reused and never deleted; madeKeystore records that this
        // run created it.
        if (!KEYSTORE.exists()) {
            madeKeystore = true;
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "haproc", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", KEYSTORE.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // keytool writes to the test's console, and a nonzero exit fails the whole class
            // setup.
            assertEquals(0, keytool.waitFor());
        }
        // Each accepted connection gets its own reader thread; statsdLines is a StringBuffer
        // because those threads append to it while the tests read it.
        ServerSocket statsd = new ServerSocket(0);
        Thread listener = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = statsd.accept();
                    new Thread(() -> {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                            for (String line = in.readLine(); line != null; line = in.readLine()) {
                                statsdLines.append(line).append('\n');
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the accept loop never keeps the JVM alive after the tests.
        listener.setDaemon(true);
        listener.start();

        int childPort = TestSupport.freePort();
        haPort = TestSupport.freePort();
        child = new GpudbStandIn(childPort);
        Configuration conf = TestSupport.haConf("http://localhost:" + childPort, haPort, "haproctest_ssl");
        conf.set("enable.ssl", "true");
        conf.set("statsd.enable", "true");
        conf.set("statsd.port", Integer.toString(statsd.getLocalPort()));
        TestSupport.startProcessor(conf, haPort);
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        TestSupport.deleteQueues("haproctest_ssl");
        child.stop();
        if (madeKeystore) {
            KEYSTORE.delete();
        }
    }

    @Test
    public void aRequestOverHttpsAnswers() throws Exception {
        // Accepts any certificate, since keytool made a self-signed key for CN=localhost that no
        // default trust store holds.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + haPort + "/show/types").openConnection();
        // The trusting socket factory is set on this connection alone, so other connections keep
        // normal certificate checks.
        connection.setSSLSocketFactory(trustAll.getSocketFactory());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        // type_ids in the body shows that the request went through the processor to the child and
        // back.
        assertTrue(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8).contains("type_ids"));
    }

    @Test
    public void statsdLinesReachTheListener() throws Exception {
        // the first report comes after the stats thread's 60 s back-off
        for (int i = 0; i < 100 && !statsdLines.toString().contains("ha.mom.total "); i++) {
            Thread.sleep(1000);
        }
        // each line starts with the namespace: "<namespace>.ha.<key> <value> <epoch seconds>"
        assertTrue(statsdLines.toString(), statsdLines.toString().matches("(?sm).*^gpudb\\.ha\\.threadpool\\.jetty\\.utilization [0-9.]+ \\d+$.*"));
        // The mom total line is only required to start with the namespace; its value is not
        // checked.
        assertTrue(statsdLines.toString().matches("(?sm).*^gpudb\\.ha\\.mom\\.total .*"));
    }
}
