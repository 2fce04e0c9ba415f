/*
 * Reports the database log mode and whether automatic archival is on, as rows of SID plus those
 * two values. execute reads an archive listing through ReadOraArchiveFileTask and hands the file
 * content to KeyParserTask as a command response, with KEY_TO_COLUMN_NAME mapping the listing's
 * labels to columns. Afterwards any row still lacking a SID gets the one from the context.
 */
package win.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraArchiveFileTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.KeyParserTask;

import java.sql.Types;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p><b>ArchiveV1</b></p>
 * 
 * <p>ArchiveV1 is a collector which check whether the database is defined for
 * automatic archival.</p>
 * 
 */
public class ArchiveV1
	implements Activity {

	private static Logger log = Logger.getLogger(ArchiveV1.class);

	private static final String M_INIT 		= "init() - ";
	
    private static final String EMPTY     						= "";
    private static final String DATABASE_LOGMODE             	= "DATABASE_LOGMODE";
    private static final String AUTOMATIC_ARCHIVAL         		= "AUTOMATIC_ARCHIVAL";

	private static final String[] COMPATIBLE_RELEASES = new String[] {"8.0.4", "8.1", "9.2", "10"};
		
	private static final CollectorTable TABLE;
	static {
		TABLE = new CollectorTable("WIN_ORA_ARCHIVE_V1");
		TABLE.addColumn(new CollectorTable.Column("SID",        Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column(DATABASE_LOGMODE, Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column(AUTOMATIC_ARCHIVAL, Types.VARCHAR, 64, EMPTY));
	}

	/**
	 * SQL Query
	 */
	private static final String SQL_QUERY = "archive log list";
		
	/**
	 * Each pair maps a label in the listing to the column that receives its value, so a "Database
	 * log mode" entry fills DATABASE_LOGMODE.
	 */
	private static final String[][] KEY_TO_COLUMN_NAME = new String[][] {
		{"Database log mode", DATABASE_LOGMODE},
		{"Automatic archival", AUTOMATIC_ARCHIVAL}
	};

	public ArchiveV1() {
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
		if(message == null) {
			message = new Message(TABLE.getTableName());
			context.setAttribute(CollectorContext.CTXT_COLLECTOR_TABLE, TABLE);
		    InitMessageTask.getInstance().process(message, context);
		    context.removeAttribute(CollectorContext.CTXT_COLLECTOR_TABLE);
		}
		
		// read file
		ReadOraArchiveFileTask.getInstance().process(message, context);
		
		// The file content is moved under CTXT_CMD_RESPONSE for the key parsing step and its
		// original attribute dropped; the response itself is removed again once parsing is done.
		context.setAttribute(CollectorContext.CTXT_CMD_RESPONSE, context.getAttribute(CollectorContext.CTXT_FILE_CONTENT));
		context.removeAttribute(CollectorContext.CTXT_FILE_CONTENT);
		
        context.setAttribute(CollectorContext.CTXT_KEY_TO_COLUMN_NAME, KEY_TO_COLUMN_NAME);
        KeyParserTask.getInstance().process(message, context);
        context.removeAttribute(CollectorContext.CTXT_KEY_TO_COLUMN_NAME);	
        
		context.removeAttribute(CollectorContext.CTXT_CMD_RESPONSE);
		// CTXT_ORA_SID_ATTS must be set with the SID at index 0, otherwise this line throws.
		String[] sidAtts = (String[]) context.getAttribute(CollectorContext.CTXT_ORA_SID_ATTS);
        String sid = sidAtts[0];		
		
        Vector dataVector = message.getDataVector();
        // Every row is checked, the first included; only null SID cells are filled, so a SID
        // already present is kept.
        for(int i = 0; i < dataVector.size(); i++) {
        	String[] row = (String[]) dataVector.get(i);
            if(row[0] == null) {
                row[0] = sid;
            }
        }		
        
		return message;
	}
	
}
