package com.ixdetia.lightningbug.common;

/**
 * Build configuration constants.
 */
public class Config {
    /**
     *  Indicates whether this application is to be run in development mode (true), or in release
     *  mode (false).
     */
    public static final boolean DEVELOPMENT_MODE = false;

    /**
     *  The distribution target the application is built for; "default" uses the default build
     *  values.
     */
    public static final String DISTRIBUTION_TARGET = "default";
}
