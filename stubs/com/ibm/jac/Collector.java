/*
 * Stand-in for the collector host's com.ibm.jac.Collector (the maker's host, served by no registry).
 * It holds only what the collectors call: logMessage prints the message on standard error.
 */
package com.ibm.jac;

public abstract class Collector {

    /**
     * Prints the message: the text of id in the bundle where that bundle has it,
     * else id and the default text, formatted with its arguments.
     */
    public void logMessage(String id, String bundle, String defaultMessage, Object[] args) {
        System.err.println(Message.format(id, bundle, defaultMessage, args));
    }
}
