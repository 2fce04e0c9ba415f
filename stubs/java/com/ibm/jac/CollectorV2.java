/*
 * STAND-IN for the compliance client's collector API (the host that loads collectors cannot be had
 * here). It holds only what this collector and the host runner in stubs/ call.
 */
package com.ibm.jac;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base of every collector: the host asks it for its description and tables, hands it its parameter
 * values and runs it.
 */
public abstract class CollectorV2 {

    /** parameter name to the Vector of its values, as the host handed them */
    private HashMap parameterValues = new HashMap();

    public abstract CollectorTable[] getTables();

    public abstract Vector getParameters();

    public abstract String getDescription();

    public abstract int getReleaseNumber();

    public abstract String[] getCompatibleOS();

    /**
     * Runs the collector.
     *
     * @return the messages with the collected rows, one per table
     * @throws Exception when the collector cannot run; the host reports it
     */
    public abstract Message[] collect() throws Exception;

    /**
     * Called by the host before the run.
     *
     * @param values parameter name to a Vector of its String values
     */
    public void setParameterValues(HashMap values) {
        parameterValues = new HashMap(values);
    }

    /**
     * @return the values the host handed for that parameter, or an empty Vector
     */
    public Vector getParameterValues(String name) {
        Vector values = (Vector) parameterValues.get(name);
        return (values == null) ? new Vector() : values;
    }

    /**
     * A table the collector fills: its name and its columns.
     */
    public static class CollectorTable {

        private String tableName;

        private Vector columns = new Vector();

        public CollectorTable(String name) {
            tableName = name;
        }

        public void addColumn(Column column) {
            columns.add(column);
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * @return the columns in the order they were added
         */
        public Vector getColumns() {
            return columns;
        }

        /**
         * A column: name, java.sql.Types type, size and an optional default value.
         */
        public static class Column {

            private String name;

            private int sqlType;

            private int size;

            private String defaultValue;

            public Column(String name, int sqlType, int size) {
                this(name, sqlType, size, null);
            }

            public Column(String name, int sqlType, int size, String defaultValue) {
                this.name = name;
                this.sqlType = sqlType;
                this.size = size;
                this.defaultValue = defaultValue;
            }

            public String getName() {
                return name;
            }
        }
    }
}
