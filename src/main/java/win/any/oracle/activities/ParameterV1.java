/*
 * Describes the three-column WIN_ORA_PARAMETER_V1 table and supplies one query over v$parameter.
 * execute reuses the context's stored message, or builds one for this table and initialises it. It
 * then passes the message to ReadOraLstFilesTask and returns it.
 */
package win.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;

import java.sql.Types;

import org.apache.log4j.Logger;

public class ParameterV1 
	implements Activity 
{
	private static Logger log = Logger.getLogger( ParameterV1.class );
	private static final String M_INIT = "init() - ";
	
	
	private static final String COMPATIBLE_RELEASES[] = new String[] { "8.0.4", "8.1", "9.2", "10" };
	private static final String EMPTY = "";
	private static final CollectorTable TABLE = new CollectorTable( "WIN_ORA_PARAMETER_V1" );
	/**
	 * No filter and no DISTINCT, so every name/value row of v$parameter is selected.
	 */
	private static final String SQL_QUERY = "SELECT name, value FROM v$parameter";
	
	static 
	{
		// All three columns take the empty-string fourth argument.
		TABLE.addColumn( new Column( "SID",					Types.VARCHAR, 	64, EMPTY ) );
		TABLE.addColumn( new Column( "NAME",				Types.VARCHAR, 	64, EMPTY ) );
		TABLE.addColumn( new Column( "VALUE",				Types.VARCHAR, 	512, EMPTY ) );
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
	
	/**
	 * Unlike the file activities, nothing here loads a collector, so no CollectorException is
	 * declared.
	 */
	public Message execute(
	final com.ibm.jacx.CollectorContext context )
	{
		com.ibm.jac.Message message = (com.ibm.jac.Message) context.getAttribute("CTXT_MESSAGE_DATA");

		if(message == null)
		{
			message = new Message( TABLE.getTableName() );
			// The table is visible as CTXT_COLLECTOR_TABLE only for the InitMessageTask call.
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			com.ibm.jacx.tasks.InitMessageTask.getInstance().process(message, context);
			context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		
		com.ibm.jacx.db.tasks.ReadOraLstFilesTask.getInstance().process( message, context );
		
		return message;
	}
}
