/*
 * Read only through getters; a JSON parser fills the fields by name, so renaming a field breaks
 * the mapping.
 */
package com.mileria.sinbus.model;

/**
 * The server's version answer: the current bus stop data version and the password that the
 * stop download asks for. Field names are the JSON keys.
 */
public class AppPropertiesModel {
    private int bus_stop_version;
    private String bus_stop_update_pw;

    public int getBus_stop_version() {
        return bus_stop_version;
    }

    public String getBus_stop_update_pw() {
        return bus_stop_update_pw;
    }
}
