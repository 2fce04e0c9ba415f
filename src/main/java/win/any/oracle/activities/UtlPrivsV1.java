/*
 * Collects the grantees holding privileges on SYS.UTL_FILE for one SID into the
 * WIN_ORA_UTL_PRIVS_V1 table. getCommands supplies the dba_tab_privs query, and execute fills a
 * message from the .lst output through ReadOraLstFilesTask. When the CTXT_MESSAGE_DATA context
 * attribute holds a message, rows go into that shared message. Otherwise a new message is built
 * and initialised against TABLE first.
 */
package win.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Determines the grantees with privileges on SYS.UTL_FILE from dba_tab_privs. Reads the
 * Oracle .lst files holding the query results.
 *
 */
public class UtlPrivsV1 implements Activity {
    private static Logger log = Logger.getLogger(UtlPrivsV1.class);

    private static final String M_INIT = "init() - ";
    private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10"};
    
    private static final String EMPTY = "";
    
    /**
     * The columns are registered once in the static block below: SID, then the four selected
     * columns. All are VARCHAR with an empty-string default.
     */
    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("WIN_ORA_UTL_PRIVS_V1");
    private static final String SQL_QUERY = 
        "SELECT grantee, owner, table_name, privilege\n" +
        "FROM dba_tab_privs\n" +
        "WHERE table_name = 'UTL_FILE' AND owner = 'SYS'";
    
    static {
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID",       Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("GRANTEE",   Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("OWNER",     Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("TABLE_NAME",Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("PRIVILEGE", Types.VARCHAR, 30, EMPTY));
    }
    
    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }
        
    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }
    
    public String[] getCommands() {
        return new String[] {SQL_QUERY};
    }
    
    public void init(CollectorContext context) {
    }
    
    public Message execute(CollectorContext context) {
        Message msg = (Message) context.getAttribute("CTXT_MESSAGE_DATA");

        if (msg == null) {
            msg = new Message(TABLE.getTableName());
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); // required to init the message
            InitMessageTask.getInstance().process(msg, context);
            // The table attribute is present only for the duration of the init call, so the
            // context is left as it was found.
            context.removeAttribute("CTXT_COLLECTOR_TABLE");
        }
        
        // Read the Oracle .lst files holding the query results
        ReadOraLstFilesTask.getInstance().process(msg, context);

        // When a message was found in the context, that same object is returned, now filled by the
        // read task.
        return msg;
    }

}
