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
 * The <code>SqlplusProductProfileV1</code> class is responsible for
 * capturing profiles from the <code>SYSTEM.SQLPLUS_PRODUCT_PROFILE</code> table.<br>
 *
 * <p>
 * <b>Compatible Oracle Releases</b><br>
 * 8.0.4, 8.1, 9.2, 10
 */
public class SqlplusProductProfileV1 implements Activity {

	private static Logger log = Logger.getLogger(SqlplusProductProfileV1.class);

	// Constants.
	private static final String M_INIT = "init() - ";

	// Compatible release.
	private static final String[] COMPATIBLE_RELEASES = { "8.0.4", "8.1",
			"9.2", "10" };

	private static final String EMPTY = "";

	// Data collector table.
	private static final CollectorTable TABLE = new CollectorTable(
			"WIN_ORA_CLP_PRODUCT_PROFILE_V1");

	static {
		// SID is not among the columns the query selects.
		TABLE.addColumn(new CollectorTable.Column("SID",
				java.sql.Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("PRODUCT",
				java.sql.Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("USERID",
				java.sql.Types.VARCHAR, 30, EMPTY));
		// ATTRIBUTE and CHAR_VALUE are both stored at up to 240 characters.
		TABLE.addColumn(new CollectorTable.Column("ATTRIBUTE",
				java.sql.Types.VARCHAR, 240, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("CHAR_VALUE",
				java.sql.Types.VARCHAR, 240, EMPTY));
	}

	// SQL commands.
	private static final String SQL_QUERY = new StringBuffer().append(
			"SELECT product, userid, attribute, char_value FROM ").append(
			"system.SQLPLUS_PRODUCT_PROFILE").toString();

	/**
	 * <p>
	 * Collector constructor.
	 * <p>
	 */
	public SqlplusProductProfileV1() {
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
		// With no message in the context, a new one is created for WIN_ORA_CLP_PRODUCT_PROFILE_V1.
		// Otherwise rows are added to the existing message.
		if (message == null) {

			// Initialize the message data.
			message = new Message(TABLE.getTableName());

			// The table is visible in the context only while InitMessageTask runs.
			ctxt.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(message, ctxt);
			ctxt.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		// The query names the table with the system schema prefix, so it does not depend on the
		// connecting user's default schema.
		ReadOraLstFilesTask.getInstance().process(message, ctxt);

		return message;
	}
}
