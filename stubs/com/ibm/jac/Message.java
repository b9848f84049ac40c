/*
 * Stand-in for the collector host's com.ibm.jac.Message (the maker's host, served by no registry).
 * A message is either a table (its name and data rows) or an error (its formatted text).
 * format() is the stand-in's one message formatter, used by Collector, Message and JL.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Message {
    private String tableName;
    private String text;
    private Vector dataVector = new Vector();

    /** A table message. */
    public Message(String tableName) {
        this.tableName = tableName;
    }

    /** An error message. */
    public Message(String id, String bundle, String defaultMessage, Object[] args) {
        this.text = format(id, bundle, defaultMessage, args);
    }

    public Vector getDataVector() {
        return dataVector;
    }

    /** The table's name, null for an error. */
    public String getTableName() {
        return tableName;
    }

    /** The error's text, null for a table. */
    public String getText() {
        return text;
    }

    /**
     * The bundle's text for id where the bundle has it, else id and the default text
     * (id and the arguments where there is no default text), formatted with the arguments.
     */
    public static String format(String id, String bundle, String defaultMessage, Object[] args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(id), args);
        } catch (MissingResourceException e) {
            // the bundle or the id is not there: fall back below
        }
        if (defaultMessage == null) {
            return id + (args == null ? "" : " " + Arrays.asList(args));
        }
        return id + " " + MessageFormat.format(defaultMessage, args);
    }
}
