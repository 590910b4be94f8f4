/*
 * Sets up a JDK HttpServer as the child store, whose GETs sleep 30 s and whose other requests
 * answer 200 at once, and starts one HAProcessor in front of it with a 1000 ms child read timeout
 * and a Mom pool of one thread. One test checks that a GET the store doesn't answer in time
 * becomes a 500. The other fills the pool with table a and checks that a new table b is refused
 * while a is still served.
 */
package com.normerix.haproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.normerix.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** One HAProcessor whose child store never answers a GET in time and whose Mom pool holds one Mom. */
public class HAProcessorLimitsTest {

    static HttpServer store;
    static String haUrl;

    @BeforeClass
    public static void startProcessor() throws Exception {
        store = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool keeps a GET that is asleep from holding up the POSTs of the other test.
        store.setExecutor(Executors.newCachedThreadPool());
        store.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                try {
                    // Each GET blocks its handler for 30 s, far past the 1000 ms
                    // child.read.timeout; the interrupt is ignored and the 200 still follows.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        store.start();
        int haPort = TestSupport.freePort();
        haUrl = "http://localhost:" + haPort;
        Configuration conf = TestSupport.haConf("http://localhost:" + store.getAddress().getPort(), haPort, "haproctest_limits");
        conf.set("child.read.timeout", "1000");
        conf.set("mom.threads.core", "1");
        conf.set("mom.threads.max", "1");
        TestSupport.startProcessor(conf, haPort);
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        TestSupport.deleteQueues("haproctest_limits");
        store.stop(0);
    }

    @Test(timeout = 20000)
    public void aGetTheStoreDoesNotAnswerInTheReadTimeoutIsAnError() throws Exception {
        // The processor must give up after the read timeout and answer 500; the 20 s test timeout
        // fails the test if it waits the full 30 s instead.
        assertEquals(500, ((HttpURLConnection) new URL(haUrl + "/wms").openConnection()).getResponseCode());
    }

    @Test(timeout = 20000)
    public void anAddForANewTableThatTheFullMomPoolRefusesLeavesTheRunningTableServed() throws Exception {
        // Table a takes the only Mom; b would need a second one, which the pool of one refuses, so
        // it gets a non-200 while a keeps getting 200.
        assertEquals(200, TestSupport.post(haUrl, "/insert/records", "{}", "a").getResponseCode());
        assertNotEquals(200, TestSupport.post(haUrl, "/insert/records", "{}", "b").getResponseCode());
        assertEquals(200, TestSupport.post(haUrl, "/insert/records", "{}", "a").getResponseCode());
    }
}
