/*
 * Runs HAConfigJSONConverter.main end to end on temporary files. A Hadoop-style XML configuration
 * must become a JSON map of every property except rabbitmq.password. The rabbitmq properties,
 * password included, must go to WEB-INF/classes/rabbitmq.properties beside the JSON target. A
 * second run on an input that does not exist must write nothing.
 */
package com.normerix.haproc.config;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class HAConfigJSONConverterTest {

    @Test
    public void writesEveryPropertyButThePasswordToJsonAndTheRabbitMQOnesToTheWebappClasses() throws Exception {
        File dir = Files.createTempDirectory("converter").toFile();
        File in = new File(dir, "haproc.xml");
        FileUtils.writeStringToFile(in, "<configuration>"
                + "<property><name>msgq.url</name><value>localhost</value></property>"
                + "<property><name>rabbitmq.user</name><value>guest</value></property>"
                + "<property><name>rabbitmq.password</name><value>secret</value></property>"
                + "<property><name>child.store</name><value>http://localhost:9191</value></property>"
                + "</configuration>", StandardCharsets.UTF_8);
        File web = new File(dir, "web");
        new File(web, "WEB-INF/classes").mkdirs();

        // Only the JSON path is passed, and the properties file is expected under that path's
        // directory, in the WEB-INF/classes folder created beforehand.
        HAConfigJSONConverter.main(new String[] { in.getPath(), web + "/haproc.json" });

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("msgq.url", "localhost");
        expected.put("rabbitmq.user", "guest");
        expected.put("child.store", "http://localhost:9191");
        try (FileReader json = new FileReader(new File(web, "haproc.json"))) {
            assertEquals(expected, new Gson().fromJson(json, Map.class));
        }
        Properties rabbitmq = new Properties();
        try (FileReader properties = new FileReader(new File(web, "WEB-INF/classes/rabbitmq.properties"))) {
            rabbitmq.load(properties);
        }
        // The properties file must hold exactly the rabbitmq keys, so the expected map drops
        // child.store and regains the password.
        expected.remove("child.store");
        expected.put("rabbitmq.password", "secret");
        assertEquals(expected, rabbitmq);

        File empty = new File(dir, "empty");
        new File(empty, "WEB-INF/classes").mkdirs();
        HAConfigJSONConverter.main(new String[] { new File(dir, "missing.xml").getPath(), empty + "/haproc.json" });
        // listFiles counts files only, so the pre-made empty folders don't count, and zero means
        // neither output was written.
        assertEquals(0, FileUtils.listFiles(empty, null, true).size());
        FileUtils.deleteDirectory(dir);
    }
}
