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

import org.apache.log4j.Logger;

/**
 * <p>
 * The <code>RedoFilesV1</code> class is responsible for capturing permissions
 * for online redo log files.
 * <p>
 *
 * <p>
 * <b>Compatible Oracle Releases</b><br>
 * 8.0.4, 8.1, 9.2, 10
 */
public class RedoFilesV1 implements Activity {

	private static Logger log = Logger.getLogger(ColPrivsV1.class);

	// Compatible releases.
	private static final String[] COMPATIBLE_RELEASES = { "8.0.4", "8.1",
			"9.2", "10" };

	private static final String EMPTY = "";

	// Collector Table definition.
	private static final CollectorTable TABLE = new CollectorTable(
			"WIN_ORA_REDO_FILES_V1");

	static {
		// SID is not selected by the query, which returns only the member path.
		TABLE.addColumn(new CollectorTable.Column("SID",
				java.sql.Types.VARCHAR, 64, EMPTY));
		// One row per v$logfile member. DISTINCT in the query keeps each path once. Unlike SID, no
		// default value is given.
		TABLE.addColumn(new CollectorTable.Column("FILE_NAME",
				java.sql.Types.VARCHAR, 256));
		TABLE.addColumn(new CollectorTable.Column("USER_NAME",
				java.sql.Types.VARCHAR, 64));
		// USER_NAME, the permission flags and ERROR_CODE are not selected by the query.
		TABLE.addColumn(new CollectorTable.Column("PERMS_TYPE",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_READ_DATA",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_WRITE_DATA",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_APPEND_DATA",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_READ_EA",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_WRITE_EA",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_EXECUTE",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_DELETE_CHILD",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_READ_ATTRIBUTE",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("FILE_WRITE_ATTRIBUTE",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("DELETE", java.sql.Types.SMALLINT,
				0));
		TABLE.addColumn(new CollectorTable.Column("READ_CONTROL",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("WRITE_DAC",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("WRITE_OWNER",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("SYNCHRONIZE",
				java.sql.Types.SMALLINT, 0));
		TABLE.addColumn(new CollectorTable.Column("ERROR_CODE",
				java.sql.Types.INTEGER, 0));
	}

	// SQL Query
	private static final String SQL_QUERY = new StringBuffer().append(
			"SELECT DISTINCT member as FILE_NAME").append(
			" FROM v$logfile").toString();

	/**
	 * <p>
	 * Collector constructor.
	 * <p>
	 */
	public RedoFilesV1() {
	}

	/**
	 * <p>
	 * Returns a list of Oracle compatible releases.
	 * </p>
	 * 
	 * @return String[] The compatible releases.
	 */
	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	/**
	 * <p>
	 * Returns the collector table definition.
	 * </p>
	 * 
	 * @return CollectorTable The collector table definition.
	 */
	public CollectorTable getTable() {
		return TABLE;
	}

	/**
	 * <p>
	 * Returns a list of commands used to query the database.
	 * </p>
	 * 
	 * @return String[] The list of commands.
	 */
	public String[] getCommands() {
		return new String[] { SQL_QUERY };
	}

	/**
	 * <p>
	 * Initializes the Collector activity.
	 * </p>
	 * 
	 * @param ctxt
	 *            The collector context.
	 */
	public void init(CollectorContext ctxt) {
	}

	/**
	 * <p>
	 * Executes the Collector activity.
	 * </p>
	 * 
	 * @param ctxt
	 *            The collector context.
	 * @return Message The collected data.
	 */
	public Message execute(CollectorContext ctxt) throws CollectorException {

		// Retrieve existing message (if exists).
		Message message = (Message) ctxt.getAttribute("CTXT_MESSAGE_DATA");

		// The expected classname
		CollectorV2 collector = null;
		String defaultClassname = "win.any.OracleQueriesV1";
		String collectorClassname = null;

		// The collector class comes from the class loader only when it is a CollectorClassLoader.
		// Any other loader falls back to win.any.OracleQueriesV1.
		ClassLoader cl = getClass().getClassLoader();
		if (cl instanceof CollectorClassLoader) {
			CollectorClassLoader ccl = (CollectorClassLoader) cl;
			collectorClassname = ccl.getCollectorClassName();

			// Every failure here becomes a CollectorException carrying only the cause's message,
			// which may be null. This includes a null class name, a missing class, or a class that
			// is not a CollectorV2.
			try {
				Class collectorClass = Class.forName(collectorClassname);
				collector = (CollectorV2) collectorClass.newInstance();
			} catch (Exception e) {
				throw new CollectorException(e.getMessage());
			}

		} else {
			// The ClassLoader is not a CollectorClassLoader, so the collector
			// class cannot be determined; fall back to win.any.OracleQueriesV1
			try {
				Class collectorClass = Class.forName(defaultClassname);
				collector = (CollectorV2) collectorClass.newInstance();
			} catch (Exception e) {
				throw new CollectorException(e.getMessage());
			}
		}

		// Reached only once the collector has loaded. A failed load throws before the context or
		// the message is touched.
		if (message == null) {

			// Initialize the message data.
			message = new Message(TABLE.getTableName());

			// The table is in the context only for the duration of InitMessageTask.
			ctxt.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(message, ctxt);
			ctxt.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		// File names are read into the message first. gatherFileInfo is then handed that message
		// together with the collector.
		ReadOraLstFilesTask.getInstance().process(message, ctxt);
		WindowsFilePermsActivity.gatherFileInfo(message, collector);

		return message;
	}
}
