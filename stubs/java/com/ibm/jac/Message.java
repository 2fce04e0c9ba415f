/*
 * STAND-IN for the compliance client's message class (the host cannot be had here): the rows a
 * collector returns for one table.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * Rows of one table; every row is a String[].
 */
public class Message {

    private String table;

    private Vector dataVector = new Vector();

    public Message(String tableName) {
        table = tableName;
    }

    public String getTable() {
        return table;
    }

    /**
     * @return the live Vector of rows
     */
    public Vector getDataVector() {
        return dataVector;
    }

    public void setDataVector(Vector data) {
        dataVector = data;
    }
}
