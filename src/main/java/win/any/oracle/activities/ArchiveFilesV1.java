/*
 * Gathers Windows file permissions for the files found under the database's archive log
 * destinations, one output row per file. The query from getCommands selects the archive
 * destination parameters. execute creates a CollectorV2 instance and takes the shared message from
 * the context, or builds a new one against TABLE. It then runs ReadOraLstFilesTask and
 * FindOraArchivesTask on a separate three-column message and copies each entry into a row holding
 * only SID and file name. WindowsFilePermsActivity.gatherFileInfo then works on the whole message
 * with the collector, and each context attribute set for a task is removed right after that task
 * runs.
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
import com.ibm.jacx.db.tasks.FindOraArchivesTask;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * <p><b>ArchiveFilesV1</b></p>
 * 
 * <p>ArchiveFilesV1 is a collector which gathers the file permissions of the
 * archive log destinations.</p>
 * 
 */
public class ArchiveFilesV1
	implements Activity {

	private static Logger log = Logger.getLogger(ColPrivsV1.class);

	private static final String EMPTY = "";

	private static final String[] COMPATIBLE_RELEASES = new String[] {"8.0.4", "8.1", "9.2", "10"};
		
	/**
	 * Column order matters because execute writes cells by index: SID at 0 and the file name at 1,
	 * with every other cell left for the permission step.
	 */
	private static final CollectorTable TABLE;
	
	static {
		TABLE = new CollectorTable("WIN_ORA_ARCHIVE_FILES_V1");
		TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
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
	
	/**
	 * SQL Query
	 */
	private static final String SQL_QUERY =
	"SELECT name, value\n" +
	"FROM v$parameter\n" +
	"WHERE (UPPER(name) like 'LOG_ARCHIVE_DEST%' AND UPPER(name) not like 'LOG_ARCHIVE_DEST_STATE_%')\n" +
	"AND value is not NULL";

	public ArchiveFilesV1() {
	}

	/**
	 * Returns the static array itself, so a caller that changes it changes it for every instance.
	 */
	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}
	
	public CollectorTable getTable() {
		return TABLE;
	}
	
	public String[] getCommands() {
		return new String[] {SQL_QUERY};
	}
	
	public void init(CollectorContext context) {
		
	}
	
	/**
	 * Throws CollectorException when the collector class cannot be loaded, instantiated or cast to
	 * CollectorV2; the exception carries only the original message text.
	 */
	public Message execute(CollectorContext context)
		throws CollectorException {
		CollectorV2 collector;
		Message message;		
		
		message = (Message) context.getAttribute(CollectorContext.CTXT_MESSAGE_DATA);
		
		String	defaultCollectorName = "win.any.OracleQueriesV1";
		collector = null;

		// The collector class depends on the class loader: under a CollectorClassLoader its
		// configured collector class name is used, otherwise the fixed default, and either way the
		// instance comes from the no-arg constructor.
		ClassLoader cl = this.getClass().getClassLoader();
		if(cl instanceof CollectorClassLoader) {
			String className = ((CollectorClassLoader)cl).getCollectorClassName();
			try {
				collector = (CollectorV2)Class.forName(className).newInstance();
			}
			catch(Exception cnfe) {
				throw new CollectorException(cnfe.getMessage());
			}
		} else {
			try {
				collector = (CollectorV2)Class.forName(defaultCollectorName).newInstance();
			}
			catch(Exception cnfe) {
				throw new CollectorException(cnfe.getMessage());
			}
		}		
		
		// A message already in the context is extended rather than replaced; only when none exists
		// is a new one built, with TABLE placed in the context just for InitMessageTask.
		if(message == null) {
			message = new Message(TABLE.getTableName());
			context.setAttribute(CollectorContext.CTXT_COLLECTOR_TABLE, TABLE);
		    InitMessageTask.getInstance().process(message, context);
			context.removeAttribute(CollectorContext.CTXT_COLLECTOR_TABLE);
		}
		
		// read the archive destinations into a message with the query's columns, let
		// FindOraArchivesTask replace them by their archived log files, and add one row per file
		Message destinations = new Message(TABLE.getTableName());
		// Row 0 is a header, which is why the copy loop below starts at 1; index 2 is the VALUE
		// column, the one named to FindOraArchivesTask through CTXT_VPARAM_VALUE.
		destinations.getDataVector().add(new String[] {"SID", "NAME", "VALUE"});
		ReadOraLstFilesTask.getInstance().process(destinations, context);
		context.setAttribute(FindOraArchivesTask.CTXT_VPARAM_VALUE, "VALUE");
		FindOraArchivesTask.getInstance().process(destinations, context);
		context.removeAttribute(FindOraArchivesTask.CTXT_VPARAM_VALUE);
		// Row width comes from the message's first row; for example, if that row has one cell per
		// TABLE column, each new row has 19 cells with SID and file name at 0 and 1 and 17 nulls.
		int columns = ((String[]) message.getDataVector().get(0)).length;
		for (int i = 1; i < destinations.getDataVector().size(); i++) {
			String[] archive = (String[]) destinations.getDataVector().get(i);
			String[] row = new String[columns];
			row[0] = archive[0];
			row[1] = archive[2];
			message.getDataVector().add(row);
		}
		
		// get file permissions
		WindowsFilePermsActivity.gatherFileInfo(message, collector);
		
		// This is the same message object that may have come from the context, so the rows added
		// here are visible through it too.
		return message;
	}

}
