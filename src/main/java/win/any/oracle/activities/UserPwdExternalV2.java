/*
 * Lists the database users whose password field reads EXTERNAL, feeding a table of SID, username
 * and password with 32-character text columns. execute takes the message from the context or
 * starts one named WIN_ORA_USR_PW_EXT_V2, initialising it while the table is exposed under
 * CTXT_COLLECTOR_TABLE, and passes it to ReadOraLstFilesTask.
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

public class UserPwdExternalV2 implements Activity
{
    private static Logger log = Logger.getLogger(UserPwdExternalV2.class);

    private static final String M_INIT = "init() - ";

    private static final String[] COMPATIBLE_RELEASES =
        new String[]{"8.0.4", "8.1", "9.2", "10"};

    private static final String EMPTY = "";

    private static final CollectorTable TABLE = new CollectorTable("WIN_ORA_USR_PW_EXT_V2");

    static {
        TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("USERNAME", Types.VARCHAR, 32, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("PASSWORD", Types.VARCHAR, 32, EMPTY));
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        // UPPER makes the password match case-insensitive, so a stored 'external' or 'External' is
        // kept as well as 'EXTERNAL', and rows come back sorted by username.
        return new String[]{SQL_QUERY};
    }

    /**
     * Nothing needs preparing here, because everything the activity uses is static and set up when
     * the class loads.
     */
    public void init(CollectorContext context) {}

    public Message execute(CollectorContext context) {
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
    private static final String SQL_QUERY = "SELECT username, password\n"
        + "FROM dba_users\n"
        + "WHERE UPPER(password) = 'EXTERNAL'\n"
        + "ORDER BY username";
}
