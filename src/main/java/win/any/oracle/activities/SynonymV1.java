/*
 * Describes one Oracle collection: a table of a 64-character SID column plus three 30-character
 * text columns, the release strings the activity accepts, and a single query that lists local
 * synonyms whose target has no matching row in dba_objects. execute picks up the message already
 * held in the context or starts a new one, then passes it with the context to ReadOraLstFilesTask
 * and returns it.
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

public class SynonymV1 implements Activity
{
    private static Logger log = Logger.getLogger(SynonymV1.class);
    private static final String M_INIT = "init() - ";
    private static final String[] COMPATIBLE_RELEASES =
        new String[]{"8.0.4", "8.1", "9.2", "10"};
    private static final String EMPTY = "";
    private static final CollectorTable TABLE = new CollectorTable("WIN_ORA_SYNONYM_V1");
    /**
     * The (+) marks make dba_objects the optional side of an outer join, so "b.object_type is
     * NULL" keeps only synonyms with no object at table_owner.table_name, and "db_link is NULL"
     * drops synonyms that point across a database link.
     */
    private static final String SQL_QUERY = "SELECT a.synonym_name, a.table_owner, a.table_name\n"
        + "FROM dba_synonyms a, dba_objects b\n"
        + "WHERE a.table_owner = b.owner(+) AND a.table_name = b.object_name(+)\n"
        + "AND a.db_link is NULL AND b.object_type is NULL";

    static {
        TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("SYNONYM_NAME", Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("TABLE_OWNER", Types.VARCHAR, 30, EMPTY));
        TABLE.addColumn(new CollectorTable.Column("TABLE_NAME", Types.VARCHAR, 30, EMPTY));
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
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
}
