/*
 * Checks the rules under the backup and restore programs without a broker or running programs,
 * apart from one test that opens a channel to the local RabbitMQ. The Joda clock is frozen to show
 * that BackupWriter starts a new daily file after midnight. RestoreProcessor's private
 * createProcessingSet is called through reflection to show how backup files are grouped by table
 * name. One test shows ConnectionManager handing out a channel on a fresh connection after the old
 * one closed, and one shows how TableInfo prints its counts.
 */
package com.normerix.backuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normerix.TestSupport;
import com.normerix.haproc.utils.ConnectionManager;
import com.normerix.haproc.utils.QueueMessage;
import com.rabbitmq.client.Channel;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;

/** The rules that the backup and restore programs rest on. */
public class BackupRestoreRulesTest {

    @Test
    public void theBackupWriterStartsANewFileAfterMidnight() throws Exception {
        File dir = Files.createTempDirectory("days").toFile();
        // One second before midnight; adding two seconds moves the clock to one second past
        // midnight of the next day.
        DateTime lastSecond = new DateTime(2024, 5, 1, 23, 59, 59);
        try {
            // Freezing the Joda clock decides which day BackupWriter files each message under, as
            // the two daily files read below show.
            DateTimeUtils.setCurrentMillisFixed(lastSecond.getMillis());
            BackupWriter writer = new BackupWriter(dir.getPath(), "q", "all");
            writer.addObject(new QueueMessage("/insert/records", new byte[1], new HashMap<String, String>(), "before", 1L).serialize());
            DateTimeUtils.setCurrentMillisFixed(lastSecond.plusSeconds(2).getMillis());
            writer.addObject(new QueueMessage("/insert/records", new byte[1], new HashMap<String, String>(), "after", 2L).serialize());
            writer.close();
        } finally {
            // Restoring the system clock in finally keeps a failed step from leaving later tests
            // on the frozen time.
            DateTimeUtils.setCurrentMillisSystem();
        }
        List<QueueMessage> first = TestSupport.readBackup(new File(dir, "q/2024/05/01/all_M.gpudb"));
        List<QueueMessage> second = TestSupport.readBackup(new File(dir, "q/2024/05/02/all_M.gpudb"));
        assertEquals(1, first.size());
        assertEquals("before", first.get(0).getTableName());
        assertEquals(1, second.size());
        assertEquals("after", second.get(0).getTableName());
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void restoreGroupsTheBackupFilesByTheTableNameBeforeTheLastUnderscore() throws Exception {
        File dir = Files.createTempDirectory("groups").toFile();
        // Three orders_2024 files on two days and with two suffixes, one all file directly under
        // q, and a .txt file with no .gpudb ending.
        String[] names = { "q/2024/05/02/orders_2024_M.gpudb", "q/2024/05/01/orders_2024_M.gpudb",
                "q/2024/05/01/orders_2024_I.gpudb", "q/all_M.gpudb", "q/notes_M.txt" };
        for (String name : names) {
            FileUtils.touch(new File(dir, name));
        }
        RestoreProcessor processor = new RestoreProcessor(new Configuration(false));
        // createProcessingSet is private, so it can only be called through reflection.
        Method createProcessingSet = RestoreProcessor.class.getDeclaredMethod("createProcessingSet", String.class);
        createProcessingSet.setAccessible(true);
        createProcessingSet.invoke(processor, dir.getPath());

        Map<String, TreeSet<String>> expected = new HashMap<String, TreeSet<String>>();
        expected.put("orders_2024", new TreeSet<String>());
        for (int i = 0; i < 3; i++) {
            expected.get("orders_2024").add(new File(dir, names[i]).getAbsolutePath());
        }
        expected.put("all", new TreeSet<String>(Arrays.asList(new File(dir, names[3]).getAbsolutePath())));
        // The .txt file is left out, and the base name up to its last underscore is the key, so
        // orders_2024_M.gpudb and orders_2024_I.gpudb both fall under orders_2024.
        assertEquals(expected, processor.gaiaSetBackupFiles);
        // The TreeSet sorts full paths as strings, so the 05/01 _I file comes before the 05/01 _M
        // file, and both come before the 05/02 file.
        assertEquals(new File(dir, names[2]).getAbsolutePath(), expected.get("orders_2024").first());
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void theBackupThreadsChannelIsMadeOnANewConnectionOnceTheOldOneHasDropped() throws Exception {
        // The static conf gives getLocalChannel the local broker host and guest credentials from
        // TestSupport.conf.
        XMLConfiguration.setStaticConf(TestSupport.conf());
        Channel first = ConnectionManager.getLocalChannel();
        // Closing the connection under the first channel stands for a dropped link; the next call
        // must not return a channel on that closed connection.
        first.getConnection().close();
        Channel second = ConnectionManager.getLocalChannel();
        assertTrue(second.isOpen());
        second.getConnection().close();
    }

    @Test
    public void tableInfoCountsEachOperationApartAndShowsTheStoreFiguresWithoutOperations() {
        TableInfo backup = new TableInfo("t1");
        // The two inserts of 10 and 5 add up to one line with Count 15, while /create/table keeps
        // its own line with Count 3.
        backup.addOperationCount("/insert/records", 10);
        backup.addOperationCount("/create/table", 3);
        backup.addOperationCount("/insert/records", 5);
        String shown = backup.toString();
        assertTrue(shown, shown.startsWith("Table: t1\n"));
        assertTrue(shown, shown.contains("Operation: /insert/records; Count: 15\n"));
        assertTrue(shown, shown.contains("Operation: /create/table; Count: 3\n"));

        // The four-argument form prints table, label, object count and size, and has no Operation
        // lines.
        assertEquals("Table: st1\nLabel: lbl\nNumber of Objects: 4\nSize: 9\n", new TableInfo("st1", "lbl", 4L, 9L).toString());
    }
}
