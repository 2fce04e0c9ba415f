/*
 * Finds a column by its heading name in row 0 of a message. The comparison is exact and
 * case-sensitive, and among duplicate headings the first one wins.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.Message;

/**
 * Base of the tasks that work on a message whose row 0 holds the column headings.
 */
public abstract class AbstractTask {

    /**
     * @return the index of that heading in row 0 of the message, or -1 when it is absent
     */
    public static int getColumnIndex(String name, Message message) {
        String[] headings = (String[]) message.getDataVector().get(0);
        for (int i = 0; i < headings.length; i++) {
            if (headings[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
