/*
 * Gives the integration tests their shared plumbing around a local RabbitMQ broker and HTTP
 * servers on free ports. A test usually takes ports from freePort, builds a Hadoop Configuration
 * with conf or haConf, and then either runs an HAProcessor in a daemon thread of this JVM or
 * writes the conf to XML and starts a program in its own JVM through java. Requests go out through
 * post, and body reads the answer from the right stream. readBackup reads a backup file without
 * changing it. Nothing here keeps state between calls, and each channel that rabbit opens is the
 * caller's to close.
 */
package com.normerix;

import com.normerix.haproc.HAProcessor;
import com.normerix.haproc.utils.QueueMessage;
import com.normerix.haproc.utils.QueueMessageSerializer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/** What the tests share: free ports, HTTP calls, a RabbitMQ channel, conf files and child JVMs. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed before the number
     * is returned, so another process could still take the port before the caller binds it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitForPort(int port, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Tries a TCP connect every 100 ms until one succeeds or millis run out; a refused connect
        // throws IOException, which is the only thing it retries on, so 60000 gives about 600
        // attempts.
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("Nothing answered on port " + port);
    }

    /** POSTs body to url + path with an optional tablename header; returns the open connection. */
    public static HttpURLConnection post(String url, String path, String body, String tableName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (tableName != null) {
            connection.setRequestProperty("tablename", tableName);
        }
        // Opening the output stream and writing the body sends the request; the caller reads the
        // response code later from the returned connection.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    public static String body(HttpURLConnection connection) throws IOException {
        // A code of 400 or more carries its text in the error stream, and getInputStream would
        // throw there, so a 400 with the store's message is read from getErrorStream instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    public static String postBody(String url, String path, String body) throws IOException {
        return body(post(url, path, body, null));
    }

    public static Channel rabbit() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        // Each call opens a new connection; callers close it through
        // channel.getConnection().close().
        return factory.newConnection().createChannel();
    }

    /** The RabbitMQ settings every program reads, pointed at this machine's broker. */
    public static Configuration conf() {
        Configuration conf = new Configuration();
        conf.set("msgq.url", "localhost");
        conf.set("rabbitmq.user", "guest");
        conf.set("rabbitmq.password", "guest");
        return conf;
    }

    /** An HAProcessor's conf, its queue and exchanges named after prefix, catching up quickly. */
    public static Configuration haConf(String childUrl, int haPort, String prefix) {
        Configuration conf = conf();
        conf.set("child.store", childUrl);
        conf.set("child.store.name", "child");
        conf.set("http.address", "localhost:" + haPort);
        conf.set("enable.ssl", "false");
        // Every queue and exchange name carries the prefix, so processors in different test
        // classes never share broker objects, and deleteQueues removes exactly these three.
        conf.set("main.exchange.name", prefix + "_main");
        conf.set("backup.exchange.name", prefix + "_backup");
        conf.set("child.queue.name", prefix + "_child");
        conf.set("haproc.create.endpoints", "create/type");
        conf.set("haproc.add.endpoints", "create/table,insert/records");
        conf.set("haproc.query.endpoints", "show/types");
        conf.set("haproc.get.endpoints", "/wms");
        conf.set("rabbitmq.timeout", "300");
        conf.set("rabbitmq.max.retry", "1");
        return conf;
    }

    /** Deletes the queue and exchanges that haConf named after prefix. */
    public static void deleteQueues(String prefix) throws Exception {
        Channel channel = rabbit();
        channel.queueDelete(prefix + "_child");
        channel.exchangeDelete(prefix + "_main");
        channel.exchangeDelete(prefix + "_backup");
        channel.getConnection().close();
    }

    /** Starts HAProcessor as its main does, in a daemon thread, and waits until it serves. */
    public static void startProcessor(Configuration conf, int haPort) throws InterruptedException {
        Thread processor = new Thread(() -> {
            try {
                // If run returns or throws, the thread just ends after printing the trace, so a
                // start that fails shows up only as waitForPort's AssertionError after 60 s.
                new HAProcessor(conf, 0).run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the processor thread never keeps the test JVM alive once the tests are
        // done.
        processor.setDaemon(true);
        processor.start();
        waitForPort(haPort, 60000);
    }

    public static File writeConf(Configuration conf, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            conf.writeXml(out);
        }
        return file;
    }

    /** The messages of a daily backup file, in file order, leaving the file as it was. */
    public static List<QueueMessage> readBackup(File file) {
        DB db = DBMaker.newFileDB(file).compressionEnable().cacheDisable().make();
        List<QueueMessage> messages = new ArrayList<QueueMessage>();
        BlockingQueue<byte[]> queue = db.getQueue("gpudb");
        // poll removes the head entry and returns null once the queue is empty, which ends the
        // loop.
        for (byte[] data = queue.poll(); data != null; data = queue.poll()) {
            messages.add(QueueMessageSerializer.get().deserialize(data));
        }
        // Rolling back undoes the removals made by poll, so the file keeps every message and a
        // second call returns the same list.
        db.rollback();
        db.close();
        return messages;
    }

    /** Starts mainClass in a JVM of its own on the test classpath, its output going to log. */
    public static Process java(File log, String mainClass, String... args) throws IOException {
        // Four fixed slots come before the arguments: the java binary, -cp, the classpath and the
        // main class; with one argument the array has five entries.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error is merged into standard output and both go to log, which tests then
        // search for messages; the caller waits on or destroys the returned Process.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }
}
