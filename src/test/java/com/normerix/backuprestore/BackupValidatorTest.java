/*
 * Writes a backup holding one type and three inserts into two tables, puts an unreadable file next
 * to it, and fills a GpudbStandIn server with one type and a two-record table over HTTP.
 * BackupValidator then runs in a child JVM against both and must exit 0. Its log must show each
 * backup table with its operation count and the backup's type data, followed by the types and
 * tables that the store reports. Positions in the log are found with indexOf, so the checks cover
 * order as well as content.
 */
package com.normerix.backuprestore;

import static com.normerix.TestSupport.postBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normerix.TestSupport;
import com.normerix.haproc.utils.QueueMessage;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import standin.GpudbStandIn;

public class BackupValidatorTest {

    static void write(BackupWriter writer, String operation, String table, String body) throws Exception {
        writer.addObject(new QueueMessage(operation, body.getBytes(), Collections.<String, String>emptyMap(), table, 1L).serialize());
    }

    @Test
    public void logsTheBackupTablesAndTypesThenTheStoresTypesAndTables() throws Exception {
        File dir = Files.createTempDirectory("validate").toFile();
        BackupWriter writer = new BackupWriter(dir.getPath(), "q", "all");
        // The type message has an empty table name, yet its schema, label and properties are
        // expected under each backup table in the log.
        write(writer, "/create/type", "", "{\"type_definition\":\"backupschema\",\"label\":\"backuplabel\",\"properties\":{\"x\":[\"data\"]}}");
        // The count adds body lengths rather than messages: 5 and 3 bytes give Count 8 for t1's
        // two inserts, and 1 byte gives Count 1 for t2.
        write(writer, "/insert/records", "t1", "12345");
        write(writer, "/insert/records", "t1", "123");
        write(writer, "/insert/records", "t2", "1");
        writer.close();
        // a later file that can't be opened is logged and skipped
        FileUtils.writeStringToFile(new File(dir, "r/broken_M.gpudb"), "not a backup file", StandardCharsets.UTF_8);

        int port = TestSupport.freePort();
        String url = "http://localhost:" + port;
        GpudbStandIn store = new GpudbStandIn(port);
        String typeId = JsonParser.parseString(postBody(url, "/create/type",
                "{\"type_definition\":\"storeschema\",\"label\":\"storelabel\",\"properties\":{}}")).getAsJsonObject().get("type_id").getAsString();
        postBody(url, "/create/table", "{\"table_name\":\"st1\",\"type_id\":\"" + typeId + "\"}");
        postBody(url, "/insert/records", "{\"table_name\":\"st1\",\"list\":[\"a\",\"b\"]}");

        Configuration conf = new Configuration(false);
        conf.set("backup.directory", dir.getPath());
        conf.set("child.store", url);
        File log = new File(dir, "validator.log");
        try {
            // Exit status 0 shows that the unreadable file did not end the run.
            assertEquals(0, TestSupport.java(log, BackupValidator.class.getName(),
                    TestSupport.writeConf(conf, new File(dir, "conf.xml")).getPath()).waitFor());
        } finally {
            store.stop();
        }
        String out = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
        FileUtils.deleteDirectory(dir);
        int t1 = out.indexOf("Table: t1\nOperation: /insert/records; Count: 8\n");
        int t2 = out.indexOf("Table: t2\nOperation: /insert/records; Count: 1\n");
        assertTrue(out, t1 > 0 && t2 > 0);
        for (int table : new int[] { t1, t2 }) {
            // Each search starts at that table's block, so the type data has to follow the table
            // in the log.
            assertTrue(out.indexOf("schemas=[backupschema]\nlabels=[backuplabel]\nproperties=[{x=[data]}]", table) > table);
        }
        int storeTypes = out.indexOf("Retrieved Types from GPUdb");
        // The store's types have to come after both backup tables, so the whole backup part is
        // logged first.
        assertTrue(storeTypes > Math.max(t1, t2));
        assertTrue(out.indexOf("typeId=[" + typeId + "]\nschemas=[storeschema]\nlabels=[storelabel]", storeTypes) > 0);
        assertTrue(out.indexOf("Table: st1\nLabel: storelabel\nNumber of Objects: 2\nSize: 2", storeTypes) > 0);
    }
}
