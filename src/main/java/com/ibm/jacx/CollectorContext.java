/*
 * Attribute store shared during a run. OracleCollector sets the SID row before each execute and
 * the earlier message around it, and removes both afterwards, so activities see them only during
 * that call.
 */
package com.ibm.jacx;

/**
 * Named attributes that a collector shares with its activities and tasks during a run. Each
 * constant equals its own name, so activities may use the constant or the literal string.
 */
public interface CollectorContext {

    /** the message an activity returned for an earlier SID, to add this SID's rows to */
    String CTXT_MESSAGE_DATA = "CTXT_MESSAGE_DATA";

    /** the CollectorTable whose column names InitMessageTask puts in row 0 */
    String CTXT_COLLECTOR_TABLE = "CTXT_COLLECTOR_TABLE";

    /** text of a listing file read by ReadOraArchiveFileTask */
    String CTXT_FILE_CONTENT = "CTXT_FILE_CONTENT";

    /** command output that KeyParserTask reads */
    String CTXT_CMD_RESPONSE = "CTXT_CMD_RESPONSE";

    /** {label, column} pairs for KeyParserTask */
    String CTXT_KEY_TO_COLUMN_NAME = "CTXT_KEY_TO_COLUMN_NAME";

    /** the attributes row of the SID being collected, as in OracleCollector.activeSID */
    String CTXT_ORA_SID_ATTS = "CTXT_ORA_SID_ATTS";

    /**
     * In SequenceCollector's map, a name that was never set or was already removed yields null.
     */
    Object getAttribute(String name);

    /**
     * Setting a name again replaces its earlier value.
     */
    void setAttribute(String name, Object value);

    void removeAttribute(String name);
}
