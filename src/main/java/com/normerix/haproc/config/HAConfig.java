/*
 * Reads an XStream-annotated XML list of name/value properties, holds them in two maps, and writes
 * them out as a pretty-printed JSON object and as a Java properties file. load must run first,
 * because it builds both maps and every writer and printer reads them; called earlier, they
 * dereference null. The input map keeps every property, while the output map used for the JSON
 * leaves out names in the blacklist.
 */
package com.normerix.haproc.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class HAConfig {
    
    /**
     * Parsed XML root, kept after load; only its property list is read, to build the two maps.
     */
    private HAProperties inputHaProperties = null;
    /**
     * Every loaded property by name, where a repeated name keeps the last value read;
     * writeRabbitMQProperties reads from this map.
     */
    private Map<String, String> inputHaPropertiesMap = null;
    /**
     * Same contents as the input map minus blacklisted names; it is the only source for the JSON
     * output.
     */
    private Map<String, String> outputHaPropertiesMap = null;
    
    // Properties not needed to be persisted to the HAConfig JSON document,
    // e.g. passwords are stored in the RabbitMQ properties file. 
    private final Set<String> blacklistHaProperties = new HashSet<String>(Arrays.asList("rabbitmq.password"));

    public void load(String fileName) throws FileNotFoundException {
        FileReader fileReader = new FileReader(fileName);
        XStream xStream = new XStream();
        // Registering both classes lets their annotations map the configuration root and each
        // repeated property element.
        xStream.processAnnotations(new Class[]{HAProperties.class, HAProperty.class});
        try {
            inputHaProperties = (HAProperties) xStream.fromXML(fileReader);
        } finally {
            // The reader is closed even when parsing throws, and closeQuietly swallows any error
            // from close.
            IOUtils.closeQuietly(fileReader);
        }
        
        // Fresh maps on each call, so a second load replaces the earlier properties instead of
        // merging with them.
        inputHaPropertiesMap = new HashMap<String, String>();
        outputHaPropertiesMap = new HashMap<String, String>();
        for (HAProperty p: inputHaProperties.getProperties()) {
            inputHaPropertiesMap.put(p.getName(), p.getValue());
            // For example, rabbitmq.password goes into the input map only, so it reaches the
            // properties file but never the JSON.
            if (!blacklistHaProperties.contains(p.getName()))
                outputHaPropertiesMap.put(p.getName(), p.getValue());
        }
    }
    
    // Write the properties required by Rabbit MQ to a properties file. 
    public void writeRabbitMQProperties(String fileName) throws IOException {
        Properties props = new Properties();
        // A name missing from the XML makes get return null, and Properties, being a Hashtable,
        // throws NullPointerException on a null value.
        props.setProperty("rabbitmq.user", inputHaPropertiesMap.get("rabbitmq.user"));
        props.setProperty("rabbitmq.password", inputHaPropertiesMap.get("rabbitmq.password"));
        props.setProperty("msgq.url", inputHaPropertiesMap.get("msgq.url"));
        
        File f = new File(fileName);
        try (OutputStream out = new FileOutputStream(f)) {
            props.store(out, "Rabbit MQ properties");
        }
    }
    
    public void writeConfigJSON(String fileName) throws IOException {
        // FileWriter truncates an existing file and uses the platform default encoding;
        // try-with-resources closes it.
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
            out.print(getConfigJSON());
        }
    }
    
    public String getConfigJSON() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // A Map<String,String> becomes one JSON object such as {"msgq.url": "..."}, with keys in
        // HashMap order rather than XML order.
        return gson.toJson(outputHaPropertiesMap);
    }
    
    public void print() {
        System.out.println("=== HA Configutration (JSON) ===");
        System.out.println(getConfigJSON());
        System.out.println("================================");
    }
    
}
