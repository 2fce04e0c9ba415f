/*
 * Reads the response and the label pairs from the context, finds each pair's column once, scans
 * the response line by line and appends one row sized to the message's heading row.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.util.StringTokenizer;

/**
 * Turns labelled lines of a command response, such as "Database log mode   Archive Mode", into one
 * row: for each {label, column} pair of CTXT_KEY_TO_COLUMN_NAME the text after the label on its
 * line goes to that column.
 */
public class KeyParserTask extends AbstractTask {

    private static final String LF = "\n";

    private static KeyParserTask instance = null;

    private KeyParserTask() {
    }

    public static synchronized KeyParserTask getInstance() {
        if (instance == null) {
            instance = new KeyParserTask();
        }
        return instance;
    }

    public void process(Message message, CollectorContext context) {
        String response = (String) context.getAttribute(CollectorContext.CTXT_CMD_RESPONSE);
        // Without a response, no row is added.
        if (response == null) {
            return;
        }
        String[][] keys = (String[][]) context.getAttribute(CollectorContext.CTXT_KEY_TO_COLUMN_NAME);
        String[] row = new String[((String[]) message.getDataVector().get(0)).length];
        int[] columns = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // A pair whose column is not among the headings gets -1 and is skipped below.
            columns[i] = getColumnIndex(keys[i][1], message);
        }
        StringTokenizer lines = new StringTokenizer(response, LF);
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            for (int i = 0; i < keys.length; i++) {
                // The label may stand anywhere in the line. A later line with the same label
                // overwrites the earlier value, and trimming the text after the label also drops a
                // trailing carriage return.
                int pos = line.indexOf(keys[i][0]);
                if (pos != -1 && columns[i] != -1) {
                    row[columns[i]] = line.substring(pos + keys[i][0].length()).trim();
                }
            }
        }
        // The row is appended even when no label matched, and then it holds only nulls.
        message.getDataVector().add(row);
    }
}
