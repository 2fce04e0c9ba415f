/*
 * Contract for one collection step. OracleCollector matches getCompatibleReleases against each
 * SID's release, then calls init and execute once per matching SID with itself as the context. For
 * the next SID it hands the returned message back under CTXT_MESSAGE_DATA.
 */
package com.ibm.jacx;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;

/**
 * One unit of collection that a SequenceCollector runs for each SID: its SQL*Plus commands, the
 * table it fills and how it reads the results.
 */
public interface Activity {

    /**
     * @return release prefixes this activity works with, such as "9.2"
     */
    String[] getCompatibleReleases();

    /**
     * @return the table the activity fills, or null for none
     */
    CollectorTable getTable();

    /**
     * @return the SQL*Plus commands whose output the activity reads, or null for none
     */
    String[] getCommands();

    void init(CollectorContext context);

    /**
     * @return the message with the rows collected so far, this SID's added
     */
    Message execute(CollectorContext context) throws CollectorException;
}
