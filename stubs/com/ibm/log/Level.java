/*
 * Stand-in for the collector host's com.ibm.log.Level (the maker's host, served by no registry).
 */
package com.ibm.log;

public class Level {
    public static final Level WARN = new Level();

    private Level() {
    }
}
