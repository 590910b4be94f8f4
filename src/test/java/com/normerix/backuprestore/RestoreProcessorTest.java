/*
 * Builds a create directory and an add directory of backup files and runs RestoreProcessor in a
 * child JVM against a GpudbStandIn server. The checks show that the create pass posts only the
 * types, and that the add pass replays table creation and inserts in file order but not the clear.
 * They also show that the run still ends when the last add entry can't be read and one restore URL
 * doesn't answer. The type id is taken from a separate server first, and the restoring server must
 * report that same id for the same definition.
 */
package com.normerix.backuprestore;

import static com.normerix.TestSupport.postBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normerix.TestSupport;
import com.normerix.haproc.utils.QueueMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import standin.GpudbStandIn;

public class RestoreProcessorTest {

    static final String TYPE = "{\"type_definition\":\"{}\",\"label\":\"lbl\",\"properties\":{\"x\":[\"data\"]}}";

    static void write(BackupWriter writer, String operation, String body) throws Exception {
        QueueMessage qm = new QueueMessage(operation, body.getBytes(), Collections.singletonMap("Content-Type", "application/json"), "t1", 1L);
        writer.addObject(qm.serialize());
    }

    @Test
    public void createPassPostsTheTypesAndAddPassEverythingButClearsInFileOrder() throws Exception {
        // The scratch server is stopped before the restoring server starts on another port; its
        // only output here is the type id that the backup bodies refer to.
        int scratchPort = TestSupport.freePort(), port = TestSupport.freePort();
        GpudbStandIn scratch = new GpudbStandIn(scratchPort);
        String typeId = JsonParser.parseString(postBody("http://localhost:" + scratchPort, "/create/type", TYPE))
                .getAsJsonObject().get("type_id").getAsString();
        scratch.stop();

        File dir = Files.createTempDirectory("restore").toFile();
        BackupWriter create = new BackupWriter(dir + "/create", "q", "t1");
        write(create, "/create/type", TYPE);
        // This table must be absent afterwards: table_names holding only t1 shows that the create
        // pass posts types and nothing else.
        write(create, "/create/table", "{\"table_name\":\"only_in_create\",\"type_id\":\"" + typeId + "\"}");
        create.close();
        BackupWriter add = new BackupWriter(dir + "/add", "q", "t1");
        write(add, "/create/table", "{\"table_name\":\"t1\",\"type_id\":\"" + typeId + "\"}");
        write(add, "/insert/records", "{\"table_name\":\"t1\",\"list\":[\"r1\"]}");
        // The clear between the two inserts is not replayed, so r1 is still there next to r2.
        write(add, "/clear/table", "{\"table_name\":\"t1\"}");
        write(add, "/insert/records", "{\"table_name\":\"t1\",\"list\":[\"r2\"]}");
        add.addObject("an entry that is no queue message".getBytes());
        add.close();

        Configuration conf = new Configuration();
        conf.set("restore.directory.create", dir + "/create");
        conf.set("restore.directory.add", dir + "/add");
        // The second restore URL is one that nothing in the test answers on; the run must still
        // end and fill the first.
        conf.set("restore.urls", "http://localhost:" + port + ",http://localhost:1");
        GpudbStandIn store = new GpudbStandIn(port);
        String url = "http://localhost:" + port;
        try {
            // the run ends, though the last entry of the add file can't be read
            Process restore = TestSupport.java(new File(dir, "restore.log"), RestoreProcessor.class.getName(),
                    TestSupport.writeConf(conf, new File(dir, "conf.xml")).getPath());
            // A timed waitFor returns false if the process is still running after 60 s; destroy
            // then stops it before the assertion fails.
            boolean ended = restore.waitFor(60, TimeUnit.SECONDS);
            restore.destroy();
            assertTrue(ended);

            JsonObject types = JsonParser.parseString(postBody(url, "/show/types", "{}")).getAsJsonObject();
            assertEquals("[\"" + typeId + "\"]", types.get("type_ids").toString());
            JsonObject tables = JsonParser.parseString(postBody(url, "/show/table", "{}")).getAsJsonObject();
            assertEquals("[\"t1\"]", tables.get("table_names").toString());
            JsonObject records = JsonParser.parseString(postBody(url, "/get/records", "{\"table_name\":\"t1\"}")).getAsJsonObject();
            assertEquals("[\"r1\",\"r2\"]", records.get("records_json").toString());
        } finally {
            store.stop();
            FileUtils.deleteDirectory(dir);
        }
    }
}
