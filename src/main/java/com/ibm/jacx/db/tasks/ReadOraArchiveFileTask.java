/*
 * Loads the text of one spool file from the working directory into the collector context under
 * CTXT_FILE_CONTENT, then deletes that file. The search runs only when no CTXT_FILE_NAME attribute
 * is set. It looks in the temporary working directory, or in the default one when no temporary
 * directory is given. It matches files using the first ORA_SID_ATTS entry, the message table name
 * and the list suffix.
 */
package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractFileTask;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ReadOraArchiveFileTask extends AbstractFileTask {
    private static Logger log = Logger
            .getLogger(ReadOraArchiveFileTask.class);

    private static final String M_PROCESS = "process() - ";
    
    private static final String EMPTY = "";

    private static final String LF = "\n";

    private static final String OS_NAME = System
            .getProperty("os.name");

    /**
     * Upper-case ".LST" is chosen when the os.name property starts with "Windows", and lower-case
     * ".lst" otherwise.
     */
    private static final String SUFFIX = OS_NAME.startsWith("Windows") ?
            ".LST" : ".lst";

    public static final String CTXT_FILE_NAME = "CTXT_FILE_NAME";

    public static final String CTXT_FILE_CONTENT = "CTXT_FILE_CONTENT";

    private static ReadOraArchiveFileTask instance = null;

    private ReadOraArchiveFileTask() {
    }

    public static synchronized ReadOraArchiveFileTask getInstance() {
        if (instance == null) {
            instance = new ReadOraArchiveFileTask();
        }
        return instance;
    }

    public void process(Message message, CollectorContext context) {

        File file = null;
        String _content = EMPTY;
        
        // we know that CTXT_FILE_NAME in context should be null
        // -> find file starting with message table prefix
        if (context.getAttribute(CTXT_FILE_NAME) == null) {
            // retrieve default/temporary working directory
            String defaultDir = (String) context
                    .getAttribute("CTXT_DEFAULT_WORKING_DIR");
            String tmpDir = (String) context
                    .getAttribute("CTXT_TEMPORARY_WORKING_DIR");
            if (tmpDir == null) {
                tmpDir = defaultDir;
            }

            // retrieve ORA_SID_ATTS from context
            String[] ORA_SID_ATTS = (String[]) context
                    .getAttribute("CTXT_ORA_SID_ATTS");

            List files = findMarkedFile(tmpDir, ORA_SID_ATTS[0],
                    message.getTable(), SUFFIX);
            
            if (log.isDebugEnabled()) {
                log.debug("ReadOraArchiveFileTask." + M_PROCESS
                        + "findMarkedFile: " + files);
            }

            // Exactly one match is required; with none or several, file stays null, so nothing is
            // read or deleted and only the count is logged.
            if (files.size() == 1) {
                file = (File)files.get(0);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(M_PROCESS + files.size() + " files in '" +
                            tmpDir + "' starting with '" +
                            message.getTable() + "'");
                }
            }
        }

        if (file != null && file.exists()) {
            try {
                Iterator lines = readFile(file.getAbsolutePath(), false);
                // Lines are joined with "\n" between them but not after the last one, so the lines
                // "a" and "b" become "a\nb".
                while (lines.hasNext()) {
                    String line = (String) lines.next();
                    // append line
                    _content += line;
                    if (lines.hasNext()) {
                        _content += LF;
                    }
                }
                // store content in context
                context.setAttribute(CTXT_FILE_CONTENT, _content);
            } catch (IOException e) {
                // On a read failure setAttribute is never reached, so CTXT_FILE_CONTENT keeps
                // whatever value it had before.
                if (log.isDebugEnabled()) {
                    log.debug(M_PROCESS + e.getMessage());
                }
            } finally {
                // The file is deleted whether or not reading succeeded, so each matched spool file
                // is consumed by a single call.
                if (file != null && file.exists()) {
                    file.delete();
                    file = null;
                }
            }
        }
        
    }

}
