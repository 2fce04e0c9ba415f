/*
 * Describes the WIN_ORA_CTRL_FILES_V1 table, whose columns are a SID, a file name, a user name, a
 * permission type, one SMALLINT column per file access right and an error code, and supplies a
 * single query over v$controlfile. execute resolves a CollectorV2, reuses the context's message or
 * builds and initialises one, and then passes that message through ReadOraLstFilesTask and,
 * together with the collector, WindowsFilePermsActivity.gatherFileInfo.
 */
package win.any.oracle.activities;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.WindowsFilePermsActivity;

import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * ControlFilesV1 collects names and privileges of Control Files
 * 
 */
public class ControlFilesV1 
	implements Activity 
{
	private static Logger log = Logger.getLogger( ColPrivsV1.class );
	
	private static final String COMPATIBLE_RELEASES[] = new String[] { "8.0.4", "8.1", "9.2", "10" };
	private static final String EMPTY = "";
	private static final CollectorTable TABLE = new CollectorTable( "WIN_ORA_CTRL_FILES_V1" );
	/**
	 * DISTINCT means a control file path listed twice in v$controlfile still gives one FILE_NAME
	 * row.
	 */
	private static final String SQL_QUERY = "SELECT DISTINCT name as FILE_NAME FROM v$controlfile";
	
	static 
	{
		// SID is the only column here given the empty-string fourth argument; the others use the
		// three-argument constructor.
		TABLE.addColumn( new Column( "SID",					Types.VARCHAR, 	64, 		EMPTY ) );
		
		TABLE.addColumn( new Column( "FILE_NAME",			Types.VARCHAR, 	256 ) );
		TABLE.addColumn( new Column( "USER_NAME",			Types.VARCHAR, 	64 ) );
		
		TABLE.addColumn( new Column( "PERMS_TYPE",			Types.SMALLINT, 0 ) );
		
		TABLE.addColumn( new Column( "FILE_READ_DATA",		Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_WRITE_DATA",		Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_APPEND_DATA",	Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_READ_EA",		Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_WRITE_EA",		Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_EXECUTE",		Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_DELETE_CHILD",	Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_READ_ATTRIBUTE",	Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "FILE_WRITE_ATTRIBUTE",Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "DELETE",				Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "READ_CONTROL",		Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "WRITE_DAC",			Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "WRITE_OWNER",			Types.SMALLINT, 0 ) );
		TABLE.addColumn( new Column( "SYNCHRONIZE",			Types.SMALLINT, 0 ) );
		
		TABLE.addColumn( new Column( "ERROR_CODE", 			Types.INTEGER, 0 ) );
	}
	
	public String[] getCompatibleReleases()
	{
		return COMPATIBLE_RELEASES;
	}
	
	public CollectorTable getTable()
	{
		return TABLE;
	}
	
	/**
	 * A new one-element array is built on each call, so each caller gets its own array holding
	 * SQL_QUERY.
	 */
	public String[] getCommands()
	{
		return new String[] { SQL_QUERY };
	}
	
	public void init(CollectorContext collectorContext)
	{
	
	}
	
	public Message execute(
	final com.ibm.jacx.CollectorContext context ) throws CollectorException
	{
		final String FQ_CLASS_NAME_ORA = "win.any.OracleQueriesV1";
		
		com.ibm.jac.Message message = (com.ibm.jac.Message) context.getAttribute("CTXT_MESSAGE_DATA");

		final CollectorV2 TARGET_COLLECTOR;
		
		// prefer the collector class this activity was loaded for, else fall back to the Oracle queries collector
		ClassLoader ml = this.getClass().getClassLoader();
		if(ml instanceof CollectorClassLoader)
		{
			String collectorClassName = ((CollectorClassLoader) ml).getCollectorClassName();
			try
			{
				// Class.forName uses the loader that defined this class, so the collector name is
				// looked up through the CollectorClassLoader. Any failure, including a
				// ClassCastException from the cast, is rethrown as a CollectorException holding
				// just the original message.
				TARGET_COLLECTOR = (CollectorV2) Class.forName( collectorClassName ).newInstance();
			}
			catch(Exception ex)
			{
				throw new CollectorException(ex.getMessage());
			}
		}
		else
		{
			try
			{
				TARGET_COLLECTOR = (CollectorV2) Class.forName( FQ_CLASS_NAME_ORA ).newInstance();
			}
			catch(Exception ex)
			{
				throw new CollectorException(ex.getMessage());
			}
		}

		// No stored message means one is created under the table name. The table is exposed as
		// CTXT_COLLECTOR_TABLE only while InitMessageTask runs.
		if(message == null)
		{
			message = new Message( TABLE.getTableName() );
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			com.ibm.jacx.tasks.InitMessageTask.getInstance().process(message, context);
			context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}

		com.ibm.jacx.db.tasks.ReadOraLstFilesTask.getInstance().process( message, context );
		// Runs only after ReadOraLstFilesTask has processed the same message.
		WindowsFilePermsActivity.gatherFileInfo( message, TARGET_COLLECTOR );
		
		return message;
	}
}
