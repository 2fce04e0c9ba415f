/*
 * Describes the WIN_ORA_PROFILE_SETTINGS_V1 table and supplies one dba_profiles query limited to
 * eight password and idle-time resources. execute reuses the context's message, or builds and
 * initialises one for this table. It then passes the message to ReadOraLstFilesTask and returns
 * it.
 */
package win.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;

import java.sql.Types;

import org.apache.log4j.Logger;

public class ProfileSettingsV1 
	implements Activity 
{
	private static Logger log = Logger.getLogger( ProfileSettingsV1.class );
	private static final String M_INIT = "init() - ";
	
	
	private static final String COMPATIBLE_RELEASES[] = new String[] { "8.0.4", "8.1", "9.2", "10" };
	private static final String EMPTY = "";
	private static final CollectorTable TABLE = new CollectorTable( "WIN_ORA_PROFILE_SETTINGS_V1" );
	/**
	 * The IN list holds eight resource names, so a database with three profiles gives at most 24
	 * rows. The embedded newlines are plain whitespace to SQL and only split the text.
	 */
	private static final String SQL_QUERY = 
	"SELECT profile, resource_name, limit" +
	"\nFROM dba_profiles" +
	"\nWHERE resource_name in ('PASSWORD_VERIFY_FUNCTION', 'PASSWORD_LIFE_TIME', 'PASSWORD_GRACE_TIME', 'PASSWORD_REUSE_TIME', 'PASSWORD_REUSE_MAX', 'FAILED_LOGIN_ATTEMPTS', 'PASSWORD_LOCK_TIME', 'IDLE_TIME')";
	
	static 
	{
		// Every column takes the empty-string fourth argument; PROFILE is 30 wide, while
		// RESOURCE_NAME and LIMIT are 32.
		TABLE.addColumn( new Column( "SID",				Types.VARCHAR, 	64,		EMPTY ) );
		TABLE.addColumn( new Column( "PROFILE",			Types.VARCHAR, 	30,		EMPTY ) );
		TABLE.addColumn( new Column( "RESOURCE_NAME",	Types.VARCHAR, 	32,		EMPTY ) );
		TABLE.addColumn( new Column( "LIMIT",			Types.VARCHAR, 	32,		EMPTY ) );
	}
	
	public String[] getCompatibleReleases()
	{
		return COMPATIBLE_RELEASES;
	}
	
	public CollectorTable getTable()
	{
		return TABLE;
	}
	
	public String[] getCommands()
	{
		return new String[] { SQL_QUERY };
	}
	
	public void init(CollectorContext collectorContext)
	{
	
	}
	
	public Message execute(
	final com.ibm.jacx.CollectorContext context )
	{
		com.ibm.jac.Message message = (com.ibm.jac.Message) context.getAttribute("CTXT_MESSAGE_DATA");

		if(message == null)
		{
			message = new Message( TABLE.getTableName() );
			// CTXT_COLLECTOR_TABLE exists only while InitMessageTask runs, and it is removed
			// before ReadOraLstFilesTask gets the message.
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			com.ibm.jacx.tasks.InitMessageTask.getInstance().process(message, context);
			context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		
		com.ibm.jacx.db.tasks.ReadOraLstFilesTask.getInstance().process( message, context );
		
		return message;
	}
}
