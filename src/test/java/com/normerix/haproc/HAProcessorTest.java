/*
 * Starts one HAProcessor in this JVM in front of a child GpudbStandIn and three brothers: one
 * running, one on a port where nothing listens, and one running but listed as inactive. Before the
 * start, an insert is queued on the child's own queue, so the tests can show it was replayed into
 * the child and acknowledged before the processor began serving. The tests then check that creates
 * go directly to active brothers that answer and through queues to the others, that adds go to the
 * child and to every brother queue, that queries and GETs are forwarded only where the conf
 * allows, and that a failed add is not published. All tests share the broker channel and the
 * stores.
 */
package com.normerix.haproc;

import static com.normerix.TestSupport.body;
import static com.normerix.TestSupport.post;
import static com.normerix.TestSupport.postBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normerix.TestSupport;
import com.normerix.haproc.utils.QueueMessage;
import com.normerix.haproc.utils.QueueMessageSerializer;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GpudbStandIn;

/** One HAProcessor over HTTP, in front of a child store, with brothers up, down and inactive. */
public class HAProcessorTest {

    static final String CHILD_QUEUE = "haproctest_child";
    /**
     * The queue names follow the order of brother.stores: the running store, the port with no
     * store, then the running store listed as inactive.
     */
    static final String[] BROTHER_QUEUES = { "haproctest_up", "haproctest_down", "haproctest_inactive" };
    /**
     * type_definition is a JSON string inside JSON, holding a record schema with the single int
     * field x, so its quotes are escaped twice.
     */
    static final String TYPE = "{\"type_definition\":\"{\\\"type\\\":\\\"record\\\",\\\"name\\\":\\\"t\\\",\\\"fields\\\":[{\\\"name\\\":\\\"x\\\",\\\"type\\\":\\\"int\\\"}]}\",\"label\":\"lbl\",\"properties\":{\"x\":[\"data\"]}}";

    static GpudbStandIn child, brotherUp, brotherInactive;
    static String childUrl, brotherUpUrl, brotherInactiveUrl, haUrl;
    static Channel channel;
    static String recordsWhenServing;

    @BeforeClass
    public static void startProcessor() throws Exception {
        int childPort = TestSupport.freePort(), upPort = TestSupport.freePort();
        // No server is started on downPort, so that brother is down for the whole class.
        int downPort = TestSupport.freePort(), inactivePort = TestSupport.freePort(), haPort = TestSupport.freePort();
        child = new GpudbStandIn(childPort);
        brotherUp = new GpudbStandIn(upPort);
        brotherInactive = new GpudbStandIn(inactivePort);
        childUrl = "http://localhost:" + childPort;
        brotherUpUrl = "http://localhost:" + upPort;
        brotherInactiveUrl = "http://localhost:" + inactivePort;
        haUrl = "http://localhost:" + haPort;

        channel = TestSupport.rabbit();
        channel.queueDeclare(CHILD_QUEUE, true, false, false, null);
        // Purging drops messages from earlier runs, so only the insert published below is waiting
        // when the processor starts.
        channel.queuePurge(CHILD_QUEUE);
        // a message left for this processor while it was down: it must reach the child first
        String typeId = typeId(postBody(childUrl, "/create/type", TYPE));
        postBody(childUrl, "/create/table", "{\"table_name\":\"synced\",\"type_id\":\"" + typeId + "\"}");
        QueueMessage qm = new QueueMessage("/insert/records", "{\"table_name\":\"synced\",\"list\":[\"{\\\"x\\\":7}\"]}".getBytes(),
                Collections.singletonMap("Content-Type", "application/json"), "synced", 1L);
        // Publishing to the default exchange routes by queue name, so the message lands directly
        // in the child queue.
        channel.basicPublish("", CHILD_QUEUE, null, QueueMessageSerializer.get().serialize(qm));

        Configuration conf = TestSupport.haConf(childUrl, haPort, "haproctest");
        conf.set("brother.stores", brotherUpUrl + ",http://localhost:" + downPort + "," + brotherInactiveUrl);
        // The inactive brother is listed in both brother.stores and brother.stores.inactive.
        conf.set("brother.stores.inactive", brotherInactiveUrl);
        // The queue names go in the same order as brother.stores.
        conf.set("brother.queue.names", String.join(", ", BROTHER_QUEUES));
        TestSupport.startProcessor(conf, haPort);
        // Read as soon as the processor serves and before any test runs, so it shows whether the
        // queued insert was already in the child.
        recordsWhenServing = postBody(childUrl, "/get/records", "{\"table_name\":\"synced\"}");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        channel.queueDelete(CHILD_QUEUE);
        for (String queue : BROTHER_QUEUES) {
            channel.queueDelete(queue);
        }
        channel.exchangeDelete("haproctest_main");
        channel.exchangeDelete("haproctest_backup");
        channel.getConnection().close();
        child.stop();
        brotherUp.stop();
        brotherInactive.stop();
    }

    static String typeId(String createTypeAnswer) {
        return JsonParser.parseString(createTypeAnswer).getAsJsonObject().get("type_id").getAsString();
    }

    static void purgeBrotherQueues() throws IOException {
        for (String queue : BROTHER_QUEUES) {
            channel.queuePurge(queue);
        }
    }

    @Test
    public void createReachesActiveBrothersDirectlyAndTheOthersThroughTheirQueues() throws Exception {
        // Other tests also publish to the brother queues, so they are emptied before counting.
        purgeBrotherQueues();
        HttpURLConnection answer = post(haUrl, "/create/type", TYPE, null);
        assertEquals(200, answer.getResponseCode());
        String typeId = typeId(body(answer));

        assertTrue(postBody(childUrl, "/show/types", "{}").contains(typeId));
        assertTrue(postBody(brotherUpUrl, "/show/types", "{}").contains(typeId));
        // The inactive brother is not posted to directly; it gets the create only through its
        // queue.
        assertFalse(postBody(brotherInactiveUrl, "/show/types", "{}").contains(typeId));
        // The running brother took the create directly, so nothing was queued for it.
        assertNull(channel.basicGet("haproctest_up", true));
        for (String queue : new String[] { "haproctest_down", "haproctest_inactive" }) {
            GetResponse message = channel.basicGet(queue, true);
            // Each failed brother gets the message with one routing key that joins the failed
            // queue names with a dot, down before inactive.
            assertEquals("haproctest_down.haproctest_inactive", message.getEnvelope().getRoutingKey());
            QueueMessage qm = QueueMessageSerializer.get().deserialize(message.getBody());
            assertEquals("/create/type", qm.getOperation());
            assertEquals(TYPE, new String(qm.getTxnData(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void addReachesTheChildThenEveryBrotherQueueAndARejectedAddIsNotPublished() throws Exception {
        // The type is created on the child directly, so the add path is tested without going
        // through the processor's create handling.
        String typeId = typeId(postBody(childUrl, "/create/type", TYPE));
        purgeBrotherQueues();
        String createTable = "{\"table_name\":\"added\",\"type_id\":\"" + typeId + "\"}";
        String insert = "{\"table_name\":\"added\",\"list\":[\"{\\\"x\\\":1}\"]}";
        assertEquals(200, post(haUrl, "/create/table", createTable, "added").getResponseCode());
        assertEquals(200, post(haUrl, "/insert/records", insert, "added").getResponseCode());
        assertTrue(postBody(childUrl, "/get/records", "{\"table_name\":\"added\"}").contains("{\\\"x\\\":1}"));

        // Unlike creates, adds are queued for every brother, the running one included, in the
        // order they were made: create table, then insert.
        for (String queue : BROTHER_QUEUES) {
            String[] operations = { "/create/table", "/insert/records" };
            String[] bodies = { createTable, insert };
            for (int i = 0; i < 2; i++) {
                QueueMessage qm = QueueMessageSerializer.get().deserialize(channel.basicGet(queue, true).getBody());
                assertEquals(operations[i], qm.getOperation());
                assertEquals("added", qm.getTableName());
                assertEquals(bodies[i], new String(qm.getTxnData(), StandardCharsets.UTF_8));
            }
        }

        HttpURLConnection rejected = post(haUrl, "/insert/records", "{\"table_name\":\"nosuch\",\"list\":[]}", "nosuch");
        // The child refuses an insert into a missing table with 400, and the processor passes that
        // status and text back.
        assertEquals(400, rejected.getResponseCode());
        assertTrue(body(rejected).contains("Table nosuch does not exist"));
        // The pause gives any publish 300 ms to reach the queues before they are checked as empty.
        Thread.sleep(300);
        for (String queue : BROTHER_QUEUES) {
            assertNull(channel.basicGet(queue, true));
        }
    }

    @Test
    public void queriesOnAQueryEndpointAndOnAnUnmappedPathAnswerWithTheStoresReply() throws Exception {
        // /show/types is a query endpoint in haConf, /show/table is on no endpoint list, and both
        // come back exactly as the child answers them.
        assertEquals(postBody(childUrl, "/show/types", "{}"), postBody(haUrl, "/show/types", "{}"));
        assertEquals(postBody(childUrl, "/show/table", "{}"), postBody(haUrl, "/show/table", "{}"));
    }

    @Test
    public void getIsForwardedOnListedEndpointsOnly() throws Exception {
        // Only /wms is listed as a get endpoint, so WIDTH 3 and HEIGHT 2 come back from the child
        // as a 3 by 2 PNG.
        HttpURLConnection wms = (HttpURLConnection) new URL(haUrl + "/wms?WIDTH=3&HEIGHT=2").openConnection();
        assertEquals("image/png", wms.getContentType());
        BufferedImage image = ImageIO.read(wms.getInputStream());
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // /show/types is not a get endpoint, so a GET there is refused with 405.
        assertEquals(405, ((HttpURLConnection) new URL(haUrl + "/show/types").openConnection()).getResponseCode());
        // the store refuses a width that is no number: that is no empty 200
        assertEquals(500, ((HttpURLConnection) new URL(haUrl + "/wms?WIDTH=x").openConnection()).getResponseCode());
    }

    @Test
    public void syncReplaysTheOwnQueueIntoTheChildBeforeServingAndAcksIt() throws Exception {
        // The record with x 7 was already in the child when the processor began serving.
        assertTrue(recordsWhenServing, recordsWhenServing.contains("{\\\"x\\\":7}"));
        String counts = "";
        // Asks rabbitmqctl up to 50 times for the child queue's ready and unacknowledged counts,
        // which are tab separated; "0\t0" means the replayed message was acknowledged and not just
        // delivered.
        for (int i = 0; i < 50 && !counts.equals("0\t0"); i++) {
            Process rabbitmqctl = new ProcessBuilder("rabbitmqctl", "list_queues", "-q", "--no-table-headers",
                    "name", "messages_ready", "messages_unacknowledged").redirectErrorStream(true).start();
            for (String line : IOUtils.toString(rabbitmqctl.getInputStream(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith(CHILD_QUEUE + "\t")) {
                    // Cutting off the queue name and its tab leaves only the two counts.
                    counts = line.substring(CHILD_QUEUE.length() + 1).trim();
                }
            }
        }
        assertEquals("0\t0", counts);
    }
}
