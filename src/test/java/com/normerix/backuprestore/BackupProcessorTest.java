/*
 * Runs BackupProcessor in a child JVM against a local broker and checks what it writes and how it
 * exits. Two messages are published before the program starts and a third after the queue is
 * deleted and made again, and the log's "Processeded msg" marker tells the test when each was
 * taken. Once the process is stopped, the queue must be empty and the daily backup file must hold
 * all three messages in publish order. The same conf file then drives a second copy, which must
 * exit 1, and a disabled run, which must exit 2.
 */
package com.normerix.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normerix.TestSupport;
import com.normerix.haproc.utils.QueueMessage;
import com.rabbitmq.client.Channel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.junit.Test;

public class BackupProcessorTest {

    static final String QUEUE = "haproctest_backup_queue";
    static final String EXCHANGE = "haproctest_backup_exchange";

    /**
     * The exchange is a fanout, so the empty routing key still reaches every bound queue; the
     * table name is also the body, so the checks can read either field.
     */
    static void publish(Channel channel, String table) throws Exception {
        QueueMessage qm = new QueueMessage("/insert/records", table.getBytes(), Collections.singletonMap("h", "v"), table, 5L);
        channel.basicPublish(EXCHANGE, "", null, qm.serialize());
    }

    static void waitForProcessed(File log, int messages) throws Exception {
        // Loops while the log splits into at most messages pieces: for 2 it stops once the marker
        // has appeared twice, giving three pieces, or after 300 polls of 100 ms, about 30 s,
        // without failing itself.
        for (int i = 0; i < 300 && FileUtils.readFileToString(log, StandardCharsets.UTF_8).split("Processeded msg").length <= messages; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void drainsTheBackupQueueIntoTheDailyFileRefusesASecondCopyAndStopsWhenDisabled() throws Exception {
        File dir = Files.createTempDirectory("backup").toFile();
        Configuration conf = TestSupport.conf();
        conf.set("enable.backup.processor", "true");
        conf.set("backup.processor.port", Integer.toString(TestSupport.freePort()));
        conf.set("backup.queue.name", QUEUE);
        conf.set("backup.exchange.name", EXCHANGE);
        conf.set("backup.directory", dir.getPath());
        conf.set("backup.commit.count", "1");
        File confFile = TestSupport.writeConf(conf, new File(dir, "conf.xml"));

        Channel channel = TestSupport.rabbit();
        channel.exchangeDeclare(EXCHANGE, "fanout", true, false, null);
        channel.queueDeclare(QUEUE, true, false, false, null);
        channel.queueBind(QUEUE, EXCHANGE, "");
        // Purging drops messages left by an earlier run, so the file ends up with exactly t1, t2
        // and t3.
        channel.queuePurge(QUEUE);
        for (String table : new String[] { "t1", "t2" }) {
            publish(channel, table);
        }

        File log = new File(dir, "backup.log");
        Process backup = TestSupport.java(log, BackupProcessor.class.getName(), confFile.getPath());
        try {
            waitForProcessed(log, 2);
            // deleting the queue cancels the consumer: the next pass consumes from the new queue
            channel.queueDelete(QUEUE);
            channel.queueDeclare(QUEUE, true, false, false, null);
            channel.queueBind(QUEUE, EXCHANGE, "");
            publish(channel, "t3");
            waitForProcessed(log, 3);
            File secondLog = new File(dir, "second.log");
            // A second process on the same conf file, and so the same backup.processor.port, must
            // exit with status 1 and log that one is already running.
            assertEquals(1, TestSupport.java(secondLog, BackupProcessor.class.getName(), confFile.getPath()).waitFor());
            assertTrue(FileUtils.readFileToString(secondLog, StandardCharsets.UTF_8).contains("Backup Processor is already running"));
        } finally {
            // Destroying and then waiting makes sure the consumer's connection is gone before the
            // queue count is read below.
            backup.destroy();
            backup.waitFor();
        }
        // unacked messages would be back in the queue now that the consumer is gone
        assertEquals(0, channel.queueDeclarePassive(QUEUE).getMessageCount());
        // The daily file lies under the queue name and today's year/month/day and is named
        // all_M.gpudb; a run that crosses midnight would spread the messages over two such
        // folders.
        File daily = new File(dir, QUEUE + "/" + new DateTime().toString("yyyy/MM/dd") + "/all_M.gpudb");
        List<QueueMessage> backedUp = TestSupport.readBackup(daily);
        assertEquals(3, backedUp.size());
        assertEquals("t1", backedUp.get(0).getTableName());
        // getTxnData holds the published body, which publish set to the table name.
        assertEquals("t2", new String(backedUp.get(1).getTxnData()));
        assertEquals("t3", backedUp.get(2).getTableName());
        channel.queueDelete(QUEUE);
        channel.exchangeDelete(EXCHANGE);
        channel.getConnection().close();

        conf.set("enable.backup.processor", "false");
        File disabledLog = new File(dir, "disabled.log");
        // The conf file is rewritten in place with the processor disabled; that run must exit with
        // status 2 and log that backup is not enabled.
        assertEquals(2, TestSupport.java(disabledLog, BackupProcessor.class.getName(),
                TestSupport.writeConf(conf, confFile).getPath()).waitFor());
        assertTrue(FileUtils.readFileToString(disabledLog, StandardCharsets.UTF_8).contains("Backup process is not enabled"));
        FileUtils.deleteDirectory(dir);
    }
}
