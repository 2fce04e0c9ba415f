/*
 * Builds a message's heading row from the CollectorTable stored in the context, in the table's
 * column order, so that getColumnIndex can find columns by name.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.Vector;

/**
 * Puts the column names of the table under CTXT_COLLECTOR_TABLE as row 0 of a message.
 */
public class InitMessageTask extends AbstractTask {

    private static InitMessageTask instance = null;

    private InitMessageTask() {
    }

    /**
     * Synchronized so that concurrent first calls create only one shared instance.
     */
    public static synchronized InitMessageTask getInstance() {
        if (instance == null) {
            instance = new InitMessageTask();
        }
        return instance;
    }

    public void process(Message message, CollectorContext context) {
        CollectorTable table = (CollectorTable) context.getAttribute(CollectorContext.CTXT_COLLECTOR_TABLE);
        Vector columns = table.getColumns();
        String[] headings = new String[columns.size()];
        for (int i = 0; i < headings.length; i++) {
            headings[i] = ((CollectorTable.Column) columns.get(i)).getName();
        }
        // Inserting at index 0 pushes existing rows down, so a second call would add a second
        // heading row.
        message.getDataVector().add(0, headings);
    }
}
