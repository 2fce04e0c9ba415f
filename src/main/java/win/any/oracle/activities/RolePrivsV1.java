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
 * The <code>RolePrivsV1</code> class is responsible for capturing
 * records from <code>DBA_ROLE_PRIVS</code>.<br>
 *
 * <p>
 * <b>Compatible Oracle Releases</b><br>
 * 8.0.4, 8.1, 9.2, 10
 *
 * <p>
 * <b>Implementation Notes</b><br>
 * <ol>
 * <li>The ADMIN_OPTION and DEFAULT_ROLE columns are both forced to print as
 * 12 bytes.
 * </ol>
 */
public class RolePrivsV1 implements Activity {

	private static Logger log = Logger.getLogger(RolePrivsV1.class);

	// Constants.
	private static final String M_INIT = "init() - ";

	// Compatible release.
	private static final String[] COMPATIBLE_RELEASES = { "8.0.4", "8.1",
			"9.2", "10" };

	private static final String EMPTY = "";

	// Data Collection Table.
	private static final CollectorTable TABLE = new CollectorTable(
			"WIN_ORA_ROLE_PRIVS_V1");

	static {
		// SID is not among the columns the query selects.
		TABLE.addColumn(new CollectorTable.Column("SID",
				java.sql.Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("GRANTEE",
				java.sql.Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("GRANTED_ROLE",
				java.sql.Types.VARCHAR, 30, EMPTY));
		// Stored as 3 characters, while the query prints it as A12, the length of the heading
		// ADMIN_OPTION.
		TABLE.addColumn(new CollectorTable.Column("ADMIN_OPTION",
				java.sql.Types.VARCHAR, 3, EMPTY));
		// Stored as 3 characters and printed as A12, matching the twelve letters of the heading
		// DEFAULT_ROLE.
		TABLE.addColumn(new CollectorTable.Column("DEFAULT_ROLE",
				java.sql.Types.VARCHAR, 3, EMPTY));
	}

	// SQL Commands.
	private static final String SQL_QUERY = new StringBuffer().append(
			"COLUMN admin_option FORMAT A12\n").append(
			"COLUMN default_role FORMAT A12\n").append(
			"SELECT grantee, granted_role, admin_option, ").append(
			"default_role FROM dba_role_privs").toString();

	/**
	 * <p>
	 * Collector constructor.
	 * <p>
	 */
	public RolePrivsV1() {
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
	public Message execute(CollectorContext ctxt) {

		// Retrieve existing message (if exists).
		Message message = (Message) ctxt.getAttribute("CTXT_MESSAGE_DATA");
		// With no message in the context, a new one is created for this table. Otherwise rows are
		// added to the existing message.
		if (message == null) {

			// Initialize the message data.
			message = new Message(TABLE.getTableName());

			// The table is visible in the context only while InitMessageTask runs.
			ctxt.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(message, ctxt);
			ctxt.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		// The query has no ORDER BY, so rows arrive in whatever order the database returns them.
		ReadOraLstFilesTask.getInstance().process(message, ctxt);

		return message;
	}
}
