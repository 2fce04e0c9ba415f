/*
 * Reports statement audit options per SID: user, proxy, audited option and the success and failure
 * settings. getCommands supplies the query on dba_stmt_audit_opts. execute lets
 * ReadOraLstFilesTask add its results to the shared message, first building a new message against
 * TABLE when the context holds none.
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
 * <p><b>AuditOptionV1</b></p>
 * 
 * <p>AuditOptionV1 is a collector which display audit options records.</p>
 * 
 */
public class AuditOptionV1
	implements Activity {

	private static Logger log = Logger.getLogger(AuditOptionV1.class);

	private static final String M_INIT 		= "init() - ";
	
    private static final String EMPTY     							= "";

	private static final String[] COMPATIBLE_RELEASES = new String[] {"8.0.4", "8.1", "9.2", "10"};
		
	private static final CollectorTable TABLE;
	static {
		TABLE = new CollectorTable("WIN_ORA_AUDIT_OPTION_V1");
		TABLE.addColumn(new CollectorTable.Column("SID", 	   		Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("USER_NAME",  	Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("PROXY_NAME", 	Types.VARCHAR, 30, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("AUDIT_OPTION", 	Types.VARCHAR, 40, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("SUCCESS",       	Types.VARCHAR, 10, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("FAILURE",       	Types.VARCHAR, 10, EMPTY));
	}

	/**
	 * SQL Query
	 */
	private static final String SQL_QUERY = "SELECT * from dba_stmt_audit_opts";

	public AuditOptionV1() {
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
	
	/**
	 * Nothing is prepared here; all work happens in execute.
	 */
	public void init(CollectorContext context) {
		
	}
	
	public Message execute(CollectorContext context) {
		Message message;
		
		message = (Message) context.getAttribute(CollectorContext.CTXT_MESSAGE_DATA);
		// TABLE sits in the context only while InitMessageTask builds the message, and is removed
		// right after.
		if(message == null) {
			message = new Message(TABLE.getTableName());
			context.setAttribute(CollectorContext.CTXT_COLLECTOR_TABLE, TABLE);
		    InitMessageTask.getInstance().process(message, context);
		    context.removeAttribute(CollectorContext.CTXT_COLLECTOR_TABLE);
		}
		
		// read file
		ReadOraLstFilesTask.getInstance().process(message, context);
		
		// Returns the message taken from the context when one was there, now with any rows the
		// read step added.
		return message;
	}
}
