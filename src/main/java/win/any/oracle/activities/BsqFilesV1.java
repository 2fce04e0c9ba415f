/*
 * Computes a SHA fingerprint of sql.bsq and catalog.bsq under the directory given in the context's
 * SID attributes, adding one row for each file that exists. No command is run. execute builds each
 * path and skips a missing file with a debug log. getHashCode streams the file through
 * MessageDigest and returns the digest Base64-encoded. Rows carry SID, absolute path and
 * fingerprint, and the fingerprint is null when the file could not be opened or no SHA digest is
 * available.
 */
package win.any.oracle.activities;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Types;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * <p><b>BsqFilesV1</b></p>
 * 
 * <p>BsqFilesV1.java is a collector which computes SHA fingerprints of the BSQ files.</p>
 * 
 */
public class BsqFilesV1
	implements Activity {

	private static Logger log = Logger.getLogger(BsqFilesV1.class);

	private static final String M_INIT 			= "init() - ";
	private static final String M_EXECUTE 		= "execute() - ";
	private static final String M_GET_HASHCODE = "getHashCode() - ";
	
    private static final String EMPTY     			= "";
    
	private static final String SHA 				= "SHA";
	private static final String FILE_NAME			= "FILE_NAME";
    
    /**
     * Each path is appended directly to sidAtts[1], so a base of C:\db yields
     * C:\db/rdbms/admin/sql.bsq.
     */
    private static final String[] PATH_BSQ_FILES = {
		"/rdbms/admin/sql.bsq",
		"/rdbms/admin/catalog.bsq"
    };
	
	private static final String[] COMPATIBLE_RELEASES = new String[] {"8.0.4", "8.1", "9.2", "10"};
		
	private static final CollectorTable TABLE;
	static {
		TABLE = new CollectorTable("WIN_ORA_BSQ_FILE_V1");
		TABLE.addColumn(new CollectorTable.Column("SID", 			Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column(FILE_NAME, 		Types.VARCHAR, 128, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("FINGERPRINT", 	Types.VARCHAR, 64, EMPTY));
	}

	public BsqFilesV1() {
	}

	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}
	
	public CollectorTable getTable() {
		return TABLE;
	}
	
	/**
	 * Returning null means no command is run for this collector; its data comes only from the
	 * files.
	 */
	public String[] getCommands() {
		return null;
	}
	
	public void init(CollectorContext context) {
		
	}
	
	/**
	 * digest is created only after the stream opens, so it stays null when the file cannot be
	 * opened or the algorithm is unavailable, and the method then returns null instead of
	 * throwing; both errors are logged only at debug level. With the standard providers "SHA" is
	 * SHA-1, giving 20 bytes, or 28 Base64 characters, within the 64-character FINGERPRINT column.
	 */
	private String getHashCode(File file) {
		BufferedInputStream bis = null;
		MessageDigest digest = null;
		
		try {
			// 1. open stream
			bis = new BufferedInputStream(new FileInputStream(file));
			
			// 2. init buffer
			byte[] buffer = new byte[2048];
			
			// 3. get MessageDigest instance
			digest = MessageDigest.getInstance(SHA);
			
			// 4. read file and calculate hashcode
			
			int size = 0;
			// read returns -1 at end of stream; the loop stops at any size not above zero, and
			// only the bytes actually read are hashed.
			while((size = bis.read(buffer)) > 0) {
				digest.update(buffer, 0,size);
			}			
		}
		catch(IOException ioe) {
			if(log.isDebugEnabled()) {
				log.debug(M_GET_HASHCODE  + 
						  "cannot read '" +
						  file.getAbsolutePath() +
						  "': " +
						  ioe.getMessage());
			}
		}
		catch(NoSuchAlgorithmException noae) {
			if(log.isDebugEnabled()) {
				log.debug(M_GET_HASHCODE + "cannot get SHA instance: " + noae.getMessage());
			}
		}
		finally {
			// bis is null when the file could not be opened
			try {if (bis != null) bis.close();} catch(IOException ioe) {}
		}

		// encode and return value; a file that could not be opened has no fingerprint
		return (digest == null) ? null : Base64.getEncoder().encodeToString(digest.digest());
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
		
		// get the length of one record
		String[] firstRow = (String[]) message.getDataVector().get(0);
		int rowLength = firstRow.length;
		
		// init some local variables
		File fileBsq;
		// sidAtts[0] is the SID written to each row and sidAtts[1] the base directory the BSQ
		// paths are appended to.
		String[] sidAtts = (String[]) context.getAttribute(CollectorContext.CTXT_ORA_SID_ATTS);
		
		// compute the fingerprint of each BSQ file
		for(int i = 0; i < PATH_BSQ_FILES.length; i++) {
			// get BSQ file
			fileBsq = new File(sidAtts[1] + PATH_BSQ_FILES[i]);
			
			// A missing file adds no row at all, so zero, one or two rows may be added per run.
			if(fileBsq.exists()) {
				String[] row = new String[rowLength];
				row[0] = sidAtts[0];
				row[1] = fileBsq.getAbsolutePath();
				row[2] = getHashCode(fileBsq);
				message.getDataVector().add(row);
			}
			else {
				if(log.isDebugEnabled()) {
					log.debug(M_EXECUTE + "'" + 
							  fileBsq.getAbsolutePath() + 
							  "' does not exist");
				}
			}
		}
		
		return message;
	}
}
