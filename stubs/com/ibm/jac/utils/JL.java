/*
 * Stand-in for the collector host's com.ibm.jac.utils.JL logging (the maker's host, served by no registry).
 * It prints the message on standard error as Collector.logMessage does.
 */
package com.ibm.jac.utils;

import com.ibm.jac.Message;
import com.ibm.log.Level;

public class JL {

    public static void message(Level level, String className, String methodName, String id,
            String bundle, Object[] args) {
        System.err.println(Message.format(id, bundle, null, args));
    }
}
