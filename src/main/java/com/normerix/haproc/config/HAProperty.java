/*
 * Holds one configuration property as a fixed name and value, both set once in the constructor,
 * and prints them to standard output as "name = value".
 */
package com.normerix.haproc.config;

/**
 * One "property" element of the configuration XML, with its "name" and "value" children.
 */
public class HAProperty {
    private final String name;
    private final String value;
    public HAProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    public void print() {
        System.out.println(name + " = " + value);
    }
}
