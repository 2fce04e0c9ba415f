/*
 * Gathers the data files of temporary tablespaces into a table whose columns after FILE_NAME are a
 * user name, a permission type, one smallint per access right and an error code. getCommands
 * returns two queries: SQL_QUERY_804 reads dba_data_files only, and SQL_QUERY also unions in
 * dba_temp_files. execute loads a CollectorV2 instance by class name and makes sure a message
 * exists. It then runs ReadOraLstFilesTask once per command with a per-command file name in the
 * context, and finally passes the message and collector to
 * WindowsFilePermsActivity.gatherFileInfo.
 */
package win.any.oracle.activities;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.WindowsFilePermsActivity;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Collect the permissions on all temporary tablespace data files.
 *
 * The output ends up in a table like this:
 *
 * Column                     null?    Type
 * ---------------            ----     ----------------
 * SID                        -        varchar(64)
 * FILE_NAME                  -        varchar(256)
 * USER_NAME                  -        varchar(64)
 * PERMS_TYPE                 -        smallint
 * FILE_READ_DATA             -        smallint
 * FILE_WRITE_DATA            -        smallint
 * FILE_APPEND_DATA           -        smallint
 * FILE_READ_EA               -        smallint
 * FILE_WRITE_EA              -        smallint
 * FILE_EXECUTE               -        smallint
 * FILE_DELETE_CHILD          -        smallint
 * FILE_READ_ATTRIBUTE        -        smallint
 * FILE_WRITE_ATTRIBUTE       -        smallint
 * DELETE                     -        smallint
 * READ_CONTROL               -        smallint
 * WRITE_DAC                  -        smallint
 * WRITE_OWNER                -        smallint
 * SYNCHRONIZE                -        smallint
 * ERROR_CODE                 -        int
 */

public class TemporaryFilesV1 implements Activity {
    private static Logger log = Logger.getLogger(ColPrivsV1.class);
    private static final String[] COMPATIBLE_RELEASES =
        new String[]{"8.0.4", "8.1", "9.2", "10"};
    private static final String EMPTY = "";
    private static final CollectorTable TABLE = 
        new CollectorTable("WIN_ORA_TEMP_FILES_V1");

    // setup the table
    static {
        TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        // Unlike SID, these columns are built without a default value argument, and the SMALLINT
        // and INTEGER columns pass 0 as their size.
        TABLE.addColumn(new CollectorTable.Column("FILE_NAME", Types.VARCHAR, 256));
        TABLE.addColumn(new CollectorTable.Column("USER_NAME", Types.VARCHAR, 64));
        TABLE.addColumn(new CollectorTable.Column("PERMS_TYPE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_READ_DATA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_WRITE_DATA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_APPEND_DATA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_READ_EA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_WRITE_EA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_EXECUTE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_DELETE_CHILD", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_READ_ATTRIBUTE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("FILE_WRITE_ATTRIBUTE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("DELETE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("READ_CONTROL", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("WRITE_DAC", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("WRITE_OWNER", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("SYNCHRONIZE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorTable.Column("ERROR_CODE", Types.INTEGER, 0));
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        return new String[]{SQL_QUERY_804, SQL_QUERY};
    }

    public void init(CollectorContext context) {}

    public Message execute(CollectorContext context)
    throws CollectorException {
        Message message = (Message) context.getAttribute("CTXT_MESSAGE_DATA");
        // This fallback collector class is used only when this class was not loaded by a
        // CollectorClassLoader.
        String collectorClassName = "win.any.OracleQueriesV1";
        CollectorV2 collector = null;
        ClassLoader cl = getClass().getClassLoader();
        // Both branches instantiate the class reflectively through its no-argument constructor.
        // Any failure, including a missing class, no such constructor or a wrong type in the cast,
        // becomes a CollectorException carrying only the original message. This happens before the
        // message is touched, so a bad class name stops execute before any task runs.
        if (cl instanceof CollectorClassLoader) {
            collectorClassName = ((CollectorClassLoader) cl).getCollectorClassName();
            try {
                collector = (CollectorV2) Class.forName(collectorClassName).newInstance();
            } catch (Exception ex) {
                throw new CollectorException(ex.getMessage());
            }
        } else {
            try {
                collector = (CollectorV2) Class.forName(collectorClassName).newInstance();
            } catch (Exception ex) {
                throw new CollectorException(ex.getMessage());
            }
        }
        // A message is created and initialised only when the context holds none. The table is
        // visible under CTXT_COLLECTOR_TABLE just for the InitMessageTask call.
        if (message == null) {
            message = new Message(TABLE.getTableName());
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
            InitMessageTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE");
        }

        // one result file per command, named <table>_<index>
        for (int i = 0; i < getCommands().length; i++) {
            // With two commands the loop sets WIN_ORA_TEMP_FILES_V1_0 for SQL_QUERY_804 and
            // WIN_ORA_TEMP_FILES_V1_1 for SQL_QUERY, so the index matches the query's position in
            // getCommands. The name is removed after each pass so none remains in the context
            // afterwards.
            context.setAttribute("CTXT_LST_FILE_NAME",
                TABLE.getTableName() + UNDERSCORE + i);
            ReadOraLstFilesTask.getInstance().process(message, context);
            context.removeAttribute("CTXT_LST_FILE_NAME");
        }

        // This call comes after both ReadOraLstFilesTask passes, so it gets the message as both of
        // them left it.
        WindowsFilePermsActivity.gatherFileInfo(message, collector);

        return message;
    }

    /**
     * UNDERSCORE is a compile-time constant, so execute can use it even though it is declared
     * below.
     */
    private static final String UNDERSCORE = "_";

    // queries
    // ----------------------------------------------------------------------------------
    private static final String SQL_QUERY_804 = "SELECT a.TABLESPACE_NAME, file_id, b.file_name, b.bytes\n"
        + "FROM dba_tablespaces a, dba_data_files b\n"
        + "WHERE a.TABLESPACE_NAME = b.TABLESPACE_NAME AND a.CONTENTS = 'TEMPORARY'";
    /**
     * UNION also removes duplicate rows, so a file returned by both halves with the same four
     * values appears once.
     */
    private static final String SQL_QUERY = "SELECT a.TABLESPACE_NAME, b.file_id, b.file_name, b.bytes\n"
        + "FROM dba_tablespaces a, dba_data_files b\n"
        + "WHERE a.TABLESPACE_NAME = b.TABLESPACE_NAME AND a.CONTENTS = 'TEMPORARY'\n"
        + "UNION\n"
        + "SELECT TABLESPACE_NAME, File_id, FILE_NAME, bytes FROM dba_temp_files";
}
