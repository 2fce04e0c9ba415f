/*
 * Collects who granted object privileges to whom on which owner's objects, reading dba_tab_privs
 * into a table of SID, grantee, grantor and owner. execute reuses the message from the context or
 * creates one, initialises a new message while the table is exposed in the context, then runs
 * ReadOraLstFilesTask on it.
 */
package win.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

import org.apache.log4j.Logger;

public class TabPrivsV1 implements Activity
{
    private static Logger log = Logger.getLogger(TabPrivsV1.class);

    private static final String M_INIT = "init() - ";

    private static final String[] COMPATIBLE_RELEASES =
        new String[]{"8.0.4", "8.1", "9.2", "10"};

    private static final String EMPTY = "";

    private static final CollectorTable TABLE = new CollectorTable("WIN_ORA_TAB_PRIVS_V1");

    // setup the table
    static {
        TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("GRANTEE", Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("GRANTOR", Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("OWNER", Types.VARCHAR, 30, EMPTY));
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        // The query selects only grantee, grantor and owner with DISTINCT, so two grants by SYS to
        // SCOTT on two HR tables fold into one row (SCOTT, SYS, HR).
        return new String[]{SQL_QUERY};
    }

    public void init(CollectorContext context) {}

    public Message execute(CollectorContext context) {
        // A message already in the context is reused as is; only when none is stored does a new
        // message get created and the InitMessageTask pass.
        Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");
        if (message == null) {
            message = new Message(TABLE.getTableName());
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE");
        }

        ReadOraLstFilesTask.getInstance().process(message, context);
        return message;
    }

    // queries
    // ----------------------------------------------------------------------------------
    private static final String SQL_QUERY = "SELECT distinct grantee, grantor, owner FROM dba_tab_privs";
}
