package win.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import org.apache.log4j.Logger;

/**
 * <p>
 * The <code>PwFileUsersV1</code> class is responsible for capturing
 * records from <code>V$PWFILE_USERS</code>.<br>
 *
 * <p>
 * <b>Compatible Oracle Releases</b><br>
 * 8.0.4, 8.1, 9.2, 10
 *
 * <p>
 * <b>Implementation Notes</b><br>
 * <ol>
 * <li>The <code>SYSDBA</code> and <code>SYSOPER</code> columns are forced to
 * print as 6 and 7 bytes respectively.
 * </ol>
 */
public class PwFileUsersV1 implements Activity {

	private static Logger log = Logger.getLogger(PwFileUsersV1.class);

	// Constants.
	private static final String M_INIT = "init() - ";

	// Compatible release.
	private static final String[] COMPATIBLE_RELEASES = { "8.0.4", "8.1",
			"9.2", "10" };

	private static final String EMPTY = "";
	private static final String UNDERSCORE = "_";

	// Data Collection Table.
	private static final CollectorTable TABLE = new CollectorTable(
			"WIN_ORA_PWFILE_USERS_V1");

	static {
		// SID is not among the columns the query selects.
		TABLE.addColumn(new CollectorTable.Column("SID",
				java.sql.Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("USERNAME",
				java.sql.Types.VARCHAR, 32, EMPTY));
		// Stored as 8 characters, while the query prints this column as A6, the length of the
		// heading SYSDBA.
		TABLE.addColumn(new CollectorTable.Column("SYSDBA",
				java.sql.Types.VARCHAR, 8, EMPTY));
		// Stored as 8 characters and printed as A7, the length of the heading SYSOPER.
		TABLE.addColumn(new CollectorTable.Column("SYSOPER",
				java.sql.Types.VARCHAR, 8, EMPTY));
	}

	// SQL Commands.
	private static final String SQL_QUERY_1 = new StringBuffer()
			.append("COLUMN sysdba FORMAT A6\n")
			.append("COLUMN sysoper FORMAT A7\n")
			.append("SELECT username, sysdba, sysoper\nFROM v$pwfile_users\nORDER BY username")
			.toString();

	/**
	 * <p>
	 * Collector constructor.
	 * <p>
	 */
	public PwFileUsersV1() {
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
		return new String[] { SQL_QUERY_1 };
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
	public Message execute(CollectorContext ctxt) {

		// Retrieve existing message (if exists).
		Message message = (Message) ctxt.getAttribute("CTXT_MESSAGE_DATA");
		// With no message in the context yet, start one for this table. Otherwise the existing
		// message is reused and these rows are added to it.
		if (message == null) {

			// Initialize the message data.
			message = new Message(TABLE.getTableName());

			// The table is visible in the context only while InitMessageTask runs, and is removed
			// right after.
			ctxt.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(message, ctxt);
			ctxt.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		// Points the list file reader at the file named after the table. The key is cleared as
		// soon as reading finishes, so later steps sharing the context do not see it.
		ctxt.setAttribute("CTXT_LST_FILE_NAME", TABLE.getTableName());
		ReadOraLstFilesTask.getInstance().process(message, ctxt);
		ctxt.removeAttribute("CTXT_LST_FILE_NAME");

		return message;
	}
}
