/*
 * Parses column-formatted spool listings into new rows of the message's data vector, whose row 0
 * holds the column headings. process finds the listing files and reads a heading line and a dashed
 * underline. From these it builds, once, a mapping from listed columns to heading positions
 * (getTableMapping) and the fixed column widths (getColumnSizes). getResultSet then cuts each
 * following line into cells by those widths. Each new row gets its SID cell set to the first
 * ORA_SID_ATTS entry, and each file is deleted after it is read.
 */
package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractFileTask;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ReadOraLstFilesTask extends AbstractFileTask {
    private static Logger log = Logger
            .getLogger(ReadOraLstFilesTask.class);

    private static final String M_GET_RESULT_SET = "getResultSet() - ";

    private static final String OS_NAME = System
            .getProperty("os.name");

    private static final String SUFFIX = OS_NAME.startsWith("Windows") ?
            ".LST" : ".lst";

    /**
     * Marker text that ends a listing block; any line containing it stops parsing.
     */
    private static final String ELAPSED_TIME = ": 00:00:0";
    private static final String MINUS = "-";

    private static final String SID = "SID";

    public static final String CTXT_LST_FILE_NAME = "CTXT_LST_FILE_NAME";

    private static ReadOraLstFilesTask instance = null;

    private ReadOraLstFilesTask() {
    }

    public static synchronized ReadOraLstFilesTask getInstance() {
        if (instance == null) {
            instance = new ReadOraLstFilesTask();
        }
        return instance;
    }
    
    /**
     * Listed column names are split on whitespace and matched exactly against row 0 of the data
     * vector. mapping[i] holds the heading index of listed column i, or stays null when no heading
     * matches, and then that column's values are dropped.
     */
    private int [][] getTableMapping(String line, Message message) {
        StringTokenizer st = new StringTokenizer(line);
        String [] columns = new String[st.countTokens()];
        int c = 0;
        while (st.hasMoreTokens()) {
            columns[c++] = st.nextToken(); 
        }

        String [] headings = (String [])
            message.getDataVector().get(0);

        // 'store' mapping for each column header
        int [][] mapping = new int[columns.length][];

        for (int i = 0; i < columns.length; i++) {
            for (int j=0;j < headings.length; j++) {
                if (columns[i].equals(headings[j])) {
                    mapping[i] = new int[] {j};
                    break;
                }
            }
        }
        return mapping;
    }

    private int getSIDIndex(Message message) {
        String [] headings = (String [])
            message.getDataVector().get(0);
        for (int i = 0; i < headings.length; i++) {
            if (SID.equals(headings[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each dash run in the underline gives one width; for example "----- ---" yields {5} and {3}.
     */
    private int [][] getColumnSizes(String line) {
        StringTokenizer st = new StringTokenizer(line);
        int [][] sizes = new int[st.countTokens()][];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new int[] {st.nextToken().length()};
        }
        return sizes;
    }

    /**
     * Cells are cut at consecutive widths, skipping one separator character between them. With
     * widths 5 and 3, the row "ORCL1 ABC" gives substring(0,5) = "ORCL1", then begin 6 and end 9
     * give "ABC". A row shorter than the widths is clamped to its length, and the loop stops once
     * end passes it, leaving the remaining cells null.
     */
    private String [] getResultSet(String row, int [][] sizes) {
        String [] resultRow = new String[sizes.length];
        int begin = 0, end = 0;
        for (int i = 0; i < sizes.length; i++) {
            end += sizes[i][0];
            // limit end to the row length
            end = ((row.length() < end)) ? row.length() : end;
            if (log.isDebugEnabled()) {
                if (row.length() < end)  {
                    log.debug(M_GET_RESULT_SET + "row.length() < 'end'," +
                            " setting 'end' = row.length()");
                }
            }
            resultRow[i] = row.substring(begin, end++).trim();
            begin = end;
            if (end > row.length()) {
                break;
            }
        }
        return resultRow;
    }

    public void process(Message message, CollectorContext context) {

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
        
        int [][] tableMapping = null;
        int [][] columnSizes = null;
        // Width of every new row, taken from the heading row so the mapped indexes always fit.
        int columns = ((String [])message.getDataVector().get(0)).length;
        
        String name = (String) context
                .getAttribute(CTXT_LST_FILE_NAME);

        // With no CTXT_LST_FILE_NAME set, the message table name serves as the file name base.
        if (name == null) {
            name = message.getTable();
        }

        List files = findMarkedFile(tmpDir,
                name + "_" + ORA_SID_ATTS[0] + SUFFIX, name, SUFFIX);
        
        File file;
        Iterator data;
        String [] resultRow;
        String [] newRow;
        String line;
        
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            file = (File) iter.next();
            try {
                data = readFile(file.getAbsolutePath(), false);
                while (data.hasNext()) {
                    line = (String) data.next();
                    // Blank lines before a heading are skipped, and a heading that is the file's
                    // last line has no underline after it, so reading stops.
                    if (line.trim().length() <= 0) {
                        continue;
                    }
                    if (data.hasNext() == false) {
                        break;
                    }
                    if (line.indexOf(ELAPSED_TIME) > -1) {
                        break;
                    }
                    // The mapping and widths are computed from the first block read and reused for
                    // all later blocks and files.
                    if (tableMapping == null) {
                        tableMapping = getTableMapping(line, message);
                    }
                    line = (String) data.next();
                    if (line.startsWith(MINUS)) {
                        if (columnSizes == null) {
                            columnSizes = getColumnSizes(line);
                        }
                        // Data rows run until the timing marker or a blank line. After a blank
                        // line the outer loop resumes, so a later heading and underline pair
                        // starts another block.
                        while (data.hasNext()) {
                            line = (String) data.next();
                            if (line.indexOf(ELAPSED_TIME) > -1) {
                                break;
                            }
                            if (line.trim().length() == 0) {
                                break;
                            }
                            resultRow = getResultSet(line, columnSizes);
                            newRow = new String[columns];
                            for (int i = 0; i < tableMapping.length; i++) {
                                if (tableMapping[i] == null) {
                                    continue;
                                }
                                newRow[tableMapping[i][0]] = resultRow[i];
                            }
                            // Each row produced here gets the current SID, overwriting any value
                            // the listing mapped into that column.
                            newRow[getSIDIndex(message)] = ORA_SID_ATTS[0];
                            message.getDataVector().add(newRow);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file is deleted after reading, including after an IOException.
            file.delete();
        }
    }

}
