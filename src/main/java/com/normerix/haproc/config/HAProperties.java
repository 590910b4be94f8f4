/*
 * XStream root for a configuration element whose repeated property children are collected straight
 * into one list, with no wrapper element. The list starts empty, getProperties hands out the live
 * list, and add appends to it.
 */
package com.normerix.haproc.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("configuration")
public class HAProperties {
    @XStreamImplicit(itemFieldName="property")
    private final List<HAProperty> properties;
    public HAProperties() {
        properties = new ArrayList<>();
    }
    public List<HAProperty> getProperties() {
        return properties;
    }
    public void add(String name, String value) {
        this.properties.add(new HAProperty(name, value));
    }
    public void print() {
        for (HAProperty prop: properties) {
            prop.print();
        }
    }
}
