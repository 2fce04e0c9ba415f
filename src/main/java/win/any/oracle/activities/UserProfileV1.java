/*
 * Collects the profile assigned to each database user: a single query over dba_users feeds a table
 * of SID, profile and username. execute reuses the message found under CTXT_MESSAGE_DATA or
 * creates and initialises one for this table, then hands it with the context to
 * ReadOraLstFilesTask and returns it.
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

public class UserProfileV1 implements Activity
{
    private static Logger log = Logger.getLogger(UserProfileV1.class);

    private static final String M_INIT = "init() - ";

    private static final String[] COMPATIBLE_RELEASES =
        new String[]{"8.0.4", "8.1", "9.2", "10"};

    private static final String EMPTY = "";

    private static final CollectorTable TABLE = new CollectorTable("WIN_ORA_USER_PROFILE_V1");

    // setup the table
    static {
        TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("PROFILE", Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("USERNAME", Types.VARCHAR, 30, EMPTY));
    }

    /**
     * Returns the shared static array itself, so a caller writing into it would change the
     * releases reported by every later call.
     */
    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        // Each call builds a new one-element array whose single entry is the dba_users query.
        return new String[]{SQL_QUERY};
    }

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
    private static final String SQL_QUERY = "SELECT username, profile FROM dba_users";
}
