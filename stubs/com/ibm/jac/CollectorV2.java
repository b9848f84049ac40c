/*
 * Stand-in for the collector host's com.ibm.jac.CollectorV2 (the maker's host, served by no registry).
 * It holds the methods a collector implements, the trace calls, the parameter values the host
 * hands in, and the table metadata classes.
 */
package com.ibm.jac;

import java.util.Hashtable;
import java.util.Vector;

public abstract class CollectorV2 extends Collector {

    /** Parameter name -> Vector of String values, as the host hands them in. */
    private Hashtable parameterValues = new Hashtable();

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Vector getParameters();

    public abstract CollectorTable[] getTables();

    public abstract Message[] executeV2();

    /** Method entry trace; the stand-in traces nothing. */
    public void entry(Object obj, String method) {
    }

    /** Method exit trace; the stand-in traces nothing. */
    public void exit(Object obj, String method) {
    }

    public void stackTrace(Throwable e, Object obj, String method) {
        System.err.println("Exception in " + obj.getClass().getName() + "." + method + ":");
        e.printStackTrace();
    }

    public void setParameterValues(Hashtable values) {
        parameterValues = values;
    }

    /** The values given for the parameter name, an empty Vector when none. */
    public Vector getParameterValues(String name) {
        Vector values = (Vector) parameterValues.get(name);
        return values == null ? new Vector() : values;
    }

    public static class CollectorTable {
        private String name;
        private Vector columns = new Vector();

        public CollectorTable(String name) {
            this.name = name;
        }

        public void addColumn(Column column) {
            columns.add(column);
        }

        public Vector getColumns() {
            return columns;
        }

        public static class Column {
            private String name;
            private int sqlType;
            private int size;

            public Column(String name, int sqlType, int size) {
                this.name = name;
                this.sqlType = sqlType;
                this.size = size;
            }

            public String getName() {
                return name;
            }
        }
    }
}
