/*
 * Gathers the UTL_FILE_DIR setting of an Oracle instance, and the Windows file permissions for its
 * file name rows, into WIN_ORA_UTLPWD_FILES_V1. getCommands supplies the v$parameter query.
 * execute first obtains a CollectorV2 instance, then reuses or initialises the message and reads
 * the .lst output into it. Finally it hands the message and the collector to
 * WindowsFilePermsActivity.gatherFileInfo. The order matters: the permission step works on the
 * file name rows that the .lst read has already placed in the message.
 */
package win.any.oracle.activities;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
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
 * Finds the to-be-scanned UTL_FILE_DIR files. File names collected earlier are read into a message. The data vector is then
 * enhanced with file permission attributes.
 * 
 */
public class UtlpwdFilesV1 implements Activity {
    private static Logger log = Logger.getLogger(ColPrivsV1.class);
    private static final String[] COMPATIBLE_RELEASES = { "8.0.4", "8.1", "9.2", "10" };

    private static final String EMPTY = "";

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("WIN_ORA_UTLPWD_FILES_V1");
    /**
     * The value column is aliased to FILE_NAME, the same name as the table column. That column
     * name has to match the one the permissions activity works with.
     */
    private static final String SQL_QUERY = "select value as FILE_NAME from v$parameter where name like 'utl_file_dir'";

    static {
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));

        // See also the WindowsFilePermsActivity: column names have to match.
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_NAME", Types.VARCHAR, 256));
        // From here on the columns hold the permission data: USER_NAME, one SMALLINT per named
        // access right and an INTEGER ERROR_CODE. Like FILE_NAME, none of them is given a default
        // value, unlike SID.
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("USER_NAME", Types.VARCHAR, 64));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("PERMS_TYPE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_READ_DATA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_WRITE_DATA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_APPEND_DATA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_READ_EA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_WRITE_EA", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_EXECUTE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_DELETE_CHILD", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_READ_ATTRIBUTE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("FILE_WRITE_ATTRIBUTE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("DELETE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("READ_CONTROL", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("WRITE_DAC", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("WRITE_OWNER", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SYNCHRONIZE", Types.SMALLINT, 0));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("ERROR_CODE", Types.INTEGER, 0));
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        return new String[] { SQL_QUERY };
    }

    public void init(CollectorContext context) {

    }

    public Message execute(CollectorContext context) throws CollectorException {
        Message msg = (Message) context.getAttribute("CTXT_MESSAGE_DATA");

        // This is the fallback collector class. It is used only when this class was not loaded by
        // a CollectorClassLoader.
        String jacClientImplClassName = "win.any.OracleQueriesV1";
        CollectorV2 collector = null;
        ClassLoader classLoader = getClass().getClassLoader();

        // Under the framework's class loader, the collector class that loader names is
        // instantiated. Class.forName here resolves the name through this class's own defining
        // loader.
        if (classLoader instanceof CollectorClassLoader) {
            CollectorClassLoader cl = (CollectorClassLoader) classLoader;
            String collectorClassName = cl.getCollectorClassName();
            try {
                collector = (CollectorV2) Class.forName(collectorClassName).newInstance();
            } catch (Exception e) {

                // Any failure to load, instantiate or cast the collector is rethrown as a
                // CollectorException carrying the original message. In that case execute stops
                // before the message is read or created.
                throw new CollectorException(e.getMessage());
            }
        } else {
            try {
                collector = (CollectorV2) Class.forName(jacClientImplClassName).newInstance();
            } catch (Exception e) {

                throw new CollectorException(e.getMessage());
            }
        }

        // This is the same reuse-or-initialise pattern: a message already in CTXT_MESSAGE_DATA is
        // used as is. Otherwise a fresh one is initialised while TABLE is briefly placed under
        // CTXT_COLLECTOR_TABLE.
        if (msg == null) {
            msg = new Message(TABLE.getTableName());
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); // required to init the message
            InitMessageTask.getInstance().process(msg, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE");
        }

        // Read the Oracle .lst files holding the query results
        ReadOraLstFilesTask.getInstance().process(msg, context);

        // Must follow the .lst read: it adds permission data to the file name rows already in msg,
        // using collector.
        WindowsFilePermsActivity.gatherFileInfo(msg, collector);

        // The returned message holds the .lst rows together with the permission data added by
        // gatherFileInfo.
        return msg;
    }

}
