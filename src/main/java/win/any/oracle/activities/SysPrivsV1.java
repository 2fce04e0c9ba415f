/*
 * Collects system privilege grants from dba_sys_privs into a table of SID, grantee, privilege and
 * admin option. getCommands hands out the single query, and execute reuses the message stored
 * under CTXT_MESSAGE_DATA or builds a new one named after the table before passing it to
 * ReadOraLstFilesTask.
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

public class SysPrivsV1 implements Activity
{
    private static Logger log = Logger.getLogger(SysPrivsV1.class);

    private static final String M_INIT = "init() - ";

    private static final String[] COMPATIBLE_RELEASES =
        new String[]{"8.0.4", "8.1", "9.2", "10"};

    private static final String EMPTY = "";

    private static final CollectorTable TABLE = new CollectorTable("WIN_ORA_SYS_PRIVS_V1");

    // setup the table
    static {
        TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("GRANTEE", Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("PRIVILEGE", Types.VARCHAR, 40, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("ADMIN_OPTION", Types.VARCHAR, 3, EMPTY));
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        // The one command begins with a SQL*Plus COLUMN line that sets admin_option's display
        // width to 12 before the SELECT runs. SQL_QUERY is a compile-time constant, so it can be
        // used here even though it is declared at the end of the class.
        return new String[]{SQL_QUERY};
    }

    public void init(CollectorContext context) {}

    public Message execute(CollectorContext context) {
        Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");
        if (message == null) {
            message = new Message(TABLE.getTableName());
            // TABLE is published under CTXT_COLLECTOR_TABLE only while InitMessageTask runs on the
            // new message, and is removed right after so it does not linger in the shared context.
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE");
        }

        ReadOraLstFilesTask.getInstance().process(message, context);

        return message;
    }

    // queries
    // ----------------------------------------------------------------------------------
    private static final String SQL_QUERY = "COLUMN admin_option FORMAT A12\n"
        + "SELECT grantee, privilege, admin_option FROM dba_sys_privs";
}
