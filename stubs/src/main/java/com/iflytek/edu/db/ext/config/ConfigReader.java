/*
 * STAND-IN for the outside db-adapter library's ConfigReader, which can't be had here. The agent
 * calls initConfig() before it adds DruidFilterAdapter to a DM data source; the stand-in has no
 * adapter settings to load, so the call does nothing.
 */
package com.iflytek.edu.db.ext.config;

public class ConfigReader {

    public static void initConfig() {
    }
}
