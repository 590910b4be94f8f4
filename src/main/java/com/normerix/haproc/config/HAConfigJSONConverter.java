/*
 * Command-line entry point that converts an HA XML config into a JSON file and a RabbitMQ
 * properties file, both written by one HAConfig after a single load. With fewer than two arguments
 * it prints usage and exits with status 0, and extra arguments are ignored. A missing input file
 * ends the run, but a failed JSON write is only logged and the properties file is still attempted.
 */
package com.normerix.haproc.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HAConfigJSONConverter {
    
    public static void main(String[] args) throws IOException {
        if ( args.length < 2 ) {
            System.out.println("Usage: HAConfigJSONWriter <Input HA XML config file path and name> <Output HA JSON config file path and name>");
            System.exit(0);
        }
        String inputFile = args[0];
        String outputFile = args[1];
        // The properties file is placed under WEB-INF/classes next to the JSON output, in the
        // current folder for a bare file name.
        String rabbitMQFile = new File(outputFile).getAbsoluteFile().getParent() + "/WEB-INF/classes/rabbitmq.properties";
        HAConfig haConfig = new HAConfig();
        try {
            // Only FileNotFoundException is caught here, so an XML parse error propagates out of
            // main.
            haConfig.load(inputFile);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(HAConfigJSONConverter.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not open Input File: " + inputFile);
            // Returning here means no output file is created when the input cannot be opened.
            return;
        }
        System.out.println("Generating HA Config JSON File: " + outputFile);
        try {
            haConfig.writeConfigJSON(outputFile);
        } catch (IOException ex) {
            Logger.getLogger(HAConfigJSONConverter.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not open Output File: " + outputFile);
        }
        System.out.println("Generating Rabbit MQ properties File: " + rabbitMQFile);
        try {
            // The WEB-INF/classes folder must already exist; otherwise opening the stream fails
            // and the failure is only logged.
            haConfig.writeRabbitMQProperties(rabbitMQFile);
        } catch (IOException ex) {
            Logger.getLogger(HAConfigJSONConverter.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not open Rabbit MQ properties File: " + rabbitMQFile);
        }
        
    }
}
