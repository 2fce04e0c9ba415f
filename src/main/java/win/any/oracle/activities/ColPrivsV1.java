/*
 * Lists which grantees hold column privileges from which grantor on objects of which owner, per
 * SID. The query uses DISTINCT, so each grantee, grantor and owner combination appears once,
 * however many columns or privileges it covers. execute adds the results read by
 * ReadOraLstFilesTask to the shared message, first building a new one against TABLE when the
 * context holds none.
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

/**
 * <p><b>ColPrivsV1</b></p>
 * 
 * <p>ColPrivsV1 is a collector which display details about the column privileges.</p>
 * 
 */
public class ColPrivsV1
	implements Activity {

	private static Logger log = Logger.getLogger(ColPrivsV1.class);

	private static final String M_INIT 		= "init() - ";
	
    private static final String EMPTY     			= "";

	private static final String[] COMPATIBLE_RELEASES = new String[] {"8.0.4", "8.1", "9.2", "10"};
		
	/**
	 * ColPrivsTable
	 */
	private static final CollectorTable TABLE;
	static {
		// SID comes first, then the three columns in the order the query selects them.
		TABLE = new CollectorTable("WIN_ORA_COL_PRIVS_V1");
		TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("GRANTEE", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("GRANTOR", Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("OWNER", Types.VARCHAR, 30, EMPTY));
	}

	/**
	 * SQL Query
	 */
	private static final String SQL_QUERY =	"SELECT distinct grantee, grantor, owner FROM dba_col_privs";

	public ColPrivsV1() {
	}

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
	
	public Message execute(CollectorContext context) {
		Message message;
		
		message = (Message) context.getAttribute(CollectorContext.CTXT_MESSAGE_DATA);
		// Only a missing message is created; an existing one from the context is extended with the
		// new rows.
		if(message == null) {
			message = new Message(TABLE.getTableName());
			context.setAttribute(CollectorContext.CTXT_COLLECTOR_TABLE, TABLE);
		    InitMessageTask.getInstance().process(message, context);
		    context.removeAttribute(CollectorContext.CTXT_COLLECTOR_TABLE);
		}
		
		// read file
		ReadOraLstFilesTask.getInstance().process(message, context);
		
		return message;
	}
}
