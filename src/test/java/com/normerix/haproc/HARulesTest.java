/*
 * Fixes the behaviour the HAProcessor jobs depend on: how queue messages are encoded, how
 * brother-store settings are read, how a rank shifts ports, and how failed store calls and queries
 * are reported. The tests share no fields. The only shared state is the static configuration that
 * XMLConfiguration.setStaticConf replaces. The store and servlet sides are simulated in-process,
 * with a JDK HttpServer on a free loopback port and dynamic proxies for the servlet request and
 * response.
 */
package com.normerix.haproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normerix.backuprestore.XMLConfiguration;
import com.normerix.haproc.servlets.QueryServlet;
import com.normerix.haproc.utils.MiscUtil;
import com.normerix.haproc.utils.QueueMessage;
import com.normerix.haproc.utils.QueueMessageSerializer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/** The rules that the HAProcessor jobs rest on. */
public class HARulesTest {

    @Test
    public void queueMessageEncodingKeepsEveryFieldAndIsNotPlainText() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic abc");
        headers.put("Content-Type", "application/json");
        QueueMessage qm = new QueueMessage("/insert/records", "{\"list\":[]}".getBytes(), headers, "t1", 1234567890123L);

        // Only the operation path is looked for in the raw bytes, so this proves it is not stored
        // verbatim and says nothing about the other fields.
        byte[] encoded = qm.serialize();
        assertFalse(new String(encoded).contains("insert/records"));
        QueueMessage decoded = QueueMessageSerializer.get().deserialize(encoded);
        assertEquals("/insert/records", decoded.getOperation());
        assertEquals("{\"list\":[]}", new String(decoded.getTxnData()));
        assertEquals(headers, decoded.getHeaders());
        assertEquals("t1", decoded.getTableName());
        // 1234567890123 is above the int maximum of 2147483647, so this check fails unless the
        // time survives as a full long.
        assertEquals(1234567890123L, decoded.getTimeInMillis());
    }

    @Test
    public void brotherQueuesMakeTheAddRoutingKeyAndInactiveBrothersLeaveTheActiveList() {
        // Passing false skips Hadoop's default resources, so only the keys set below exist, and
        // the 120000 expected later comes from XMLConfiguration's own fallback.
        Configuration conf = new Configuration(false);
        conf.set("brother.stores", "http://b1:1,http://b2:2,http://b3:3");
        // The unknown URL here causes no error; the active list expected below is all brothers
        // minus b2, in their original order.
        conf.set("brother.stores.inactive", "http://b2:2,http://unknown:4");
        // The spaces after the commas are expected to be trimmed, and the names joined with dots
        // give q1.q2.q3.
        conf.set("brother.queue.names", "q1, q2,q3");
        conf.set("main.exchange.name", "main");
        // This replaces process-wide static state, which stays set for any later test in the same
        // JVM.
        XMLConfiguration.setStaticConf(conf);

        assertEquals(Arrays.asList("http://b1:1", "http://b2:2", "http://b3:3"), XMLConfiguration.getAllBrotherStores());
        assertEquals(Arrays.asList("http://b1:1", "http://b3:3"), XMLConfiguration.getActiveBrotherStores());
        assertEquals("q1.q2.q3", XMLConfiguration.getFullAddRoutingKey());
        assertEquals("main", XMLConfiguration.getMainExchangeName());
        assertEquals(120000L, XMLConfiguration.getLastAccessThreshold());
    }

    @Test
    public void theRankShiftsThePortsOfTheStoreUrlAndTheListenAddress() throws Exception {
        // Rank 2 moves 9191 to 9193, and the /gpudb path is absent from the result.
        assertEquals("http://localhost:9193", MiscUtil.validateUrlAdjustPorts("http://localhost:9191/gpudb", 2));
        assertEquals("localhost:8089", MiscUtil.validateInetAdjustPorts("localhost:8088", 1));
        try {
            // Rank 0 shifts no port, yet the URL is still checked and refused for lacking a
            // scheme.
            MiscUtil.validateUrlAdjustPorts("localhost:9191", 0);
            fail("a store URL without a scheme is refused");
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void anErrorWithoutABodyFromTheStoreIsRelayedAsAnEmptyAnswer() throws Exception {
        HttpServer store = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        store.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no body at all; the call must then return an empty
            // result rather than throw.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        store.start();
        try {
            assertEquals(0, MiscUtil.postToStore("http://localhost:" + store.getAddress().getPort(), new byte[0], "/show/types",
                    new HashMap<String, String>(), null, false, 1000, 1000).length());
        } finally {
            store.stop(0);
        }
    }

    @Test
    public void aQueryThatFailsIsAnsweredWithA500() throws Exception {
        // a servlet that init never reached: its handling throws
        List<Object> errors = new ArrayList<Object>();
        // Every String-returning request method answers /show/types and every other one answers
        // null, so the servlet sees that path whichever getter it uses.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getReturnType() == String.class ? "/show/types" : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    // Only sendError is recorded; its status argument arrives boxed as an Integer,
                    // so it can equal Arrays.asList(500).
                    if (method.getName().equals("sendError")) {
                        errors.add(args[0]);
                    }
                    return null;
                });
        new QueryServlet().doPost(request, response);
        assertEquals(Arrays.asList(500), errors);
    }

    @Test
    public void postToStoreRefusesARequestUriThatResolvesToAnotherHost() throws Exception {
        // A scheme-relative URI, an absolute one to another host, and one on the same host with
        // another scheme and port must all be refused.
        for (String uri : new String[] { "//elsewhere:80/insert/records", "http://elsewhere/x", "https://localhost:1/x" }) {
            try {
                // Nothing listens on port 1, so a connection attempt would fail with a different
                // exception; only a MalformedURLException quoting the URI passes.
                MiscUtil.postToStore("http://localhost:1", new byte[0], uri, new HashMap<String, String>(), null, false, 100, 100);
                fail(uri + " must be refused");
            } catch (MalformedURLException expected) {
                assertTrue(expected.getMessage().contains(uri));
            }
        }
    }
}
