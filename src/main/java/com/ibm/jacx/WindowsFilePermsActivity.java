/*
 * Expands the file rows of a message into one row per Windows access entry. gatherFileInfo checks
 * that each file exists and runs cacls through the collector's exec. parseCacls turns the output
 * into {trustee, denied, rights} entries, with grant adding the rights that each letter or name
 * stands for in GRANTS. gatherFileInfo then spreads those rights over the fourteen right columns
 * as 1 or 0.
 */
package com.ibm.jacx;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.tasks.AbstractTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Lists the Windows access entries of the files named in a message, with cacls.
 */
public class WindowsFilePermsActivity {

    private static final Logger log = Logger.getLogger(WindowsFilePermsActivity.class);

    private static final String M_GATHER_FILE_INFO = "WindowsFilePermsActivity.gatherFileInfo() - ";

    /**
     * Together with QUOTE this wraps the path in double quotes, giving cacls "path".
     */
    private static final String CMD_CACLS = "cacls \"";
    private static final String QUOTE = "\"";
    private static final String DENY = "(DENY)";
    private static final String ALLOWED = "0";
    private static final String DENIED = "1";
    private static final String YES = "1";
    private static final String NO = "0";
    private static final String NO_ERROR = "0";
    /** Windows' ERROR_FILE_NOT_FOUND */
    private static final String ERROR_FILE_NOT_FOUND = "2";

    /** the right columns of the file tables */
    private static final String[] RIGHTS = {
        "FILE_READ_DATA", "FILE_WRITE_DATA", "FILE_APPEND_DATA", "FILE_READ_EA", "FILE_WRITE_EA",
        "FILE_EXECUTE", "FILE_DELETE_CHILD", "FILE_READ_ATTRIBUTE", "FILE_WRITE_ATTRIBUTE", "DELETE",
        "READ_CONTROL", "WRITE_DAC", "WRITE_OWNER", "SYNCHRONIZE"
    };

    /** the rights of each cacls letter and of the names a special access list may hold */
    private static final HashMap GRANTS = new HashMap();
    static {
        // Each right column name grants only itself, so a special access list naming FILE_EXECUTE
        // sets only that column.
        for (int i = 0; i < RIGHTS.length; i++) {
            GRANTS.put(RIGHTS[i], new String[] {RIGHTS[i]});
        }
        // F grants all fourteen rights; C grants all of them except FILE_DELETE_CHILD, WRITE_DAC
        // and WRITE_OWNER.
        GRANTS.put("F", RIGHTS);
        GRANTS.put("C", new String[] {"FILE_READ_DATA", "FILE_WRITE_DATA", "FILE_APPEND_DATA",
            "FILE_READ_EA", "FILE_WRITE_EA", "FILE_EXECUTE", "FILE_READ_ATTRIBUTE",
            "FILE_WRITE_ATTRIBUTE", "DELETE", "READ_CONTROL", "SYNCHRONIZE"});
        GRANTS.put("W", new String[] {"FILE_WRITE_DATA", "FILE_APPEND_DATA", "FILE_WRITE_EA",
            "FILE_WRITE_ATTRIBUTE", "READ_CONTROL", "SYNCHRONIZE"});
        GRANTS.put("R", new String[] {"FILE_READ_DATA", "FILE_READ_EA", "FILE_EXECUTE",
            "FILE_READ_ATTRIBUTE", "READ_CONTROL", "SYNCHRONIZE"});
        // N maps to an empty array, so an entry with N gets 0 in every right column.
        GRANTS.put("N", new String[0]);
        GRANTS.put("FILE_READ_ATTRIBUTES", new String[] {"FILE_READ_ATTRIBUTE"});
        GRANTS.put("FILE_WRITE_ATTRIBUTES", new String[] {"FILE_WRITE_ATTRIBUTE"});
        GRANTS.put("FILE_GENERIC_READ", new String[] {"READ_CONTROL", "FILE_READ_DATA",
            "FILE_READ_ATTRIBUTE", "FILE_READ_EA", "SYNCHRONIZE"});
        GRANTS.put("FILE_GENERIC_WRITE", new String[] {"READ_CONTROL", "FILE_WRITE_DATA",
            "FILE_WRITE_ATTRIBUTE", "FILE_WRITE_EA", "FILE_APPEND_DATA", "SYNCHRONIZE"});
        GRANTS.put("FILE_GENERIC_EXECUTE", new String[] {"READ_CONTROL", "FILE_READ_ATTRIBUTE",
            "FILE_EXECUTE", "SYNCHRONIZE"});
    }

    /**
     * Replaces every data row that has a FILE_NAME and no USER_NAME or ERROR_CODE yet by one row per
     * access entry of the file: same SID and FILE_NAME, USER_NAME the trustee, PERMS_TYPE 0 allowed
     * or 1 denied, each right column 1 or 0, ERROR_CODE 0. A missing file keeps its row, with
     * ERROR_CODE 2. Columns are found by their headings.
     *
     * @param collector runs cacls
     * @throws CollectorException when cacls cannot be run
     */
    public static void gatherFileInfo(Message message, CollectorV2 collector) throws CollectorException {
        Vector data = message.getDataVector();
        // Indexes are looked up once from the heading row, so the message's columns may come in
        // any order.
        int file = AbstractTask.getColumnIndex("FILE_NAME", message);
        int user = AbstractTask.getColumnIndex("USER_NAME", message);
        int type = AbstractTask.getColumnIndex("PERMS_TYPE", message);
        int error = AbstractTask.getColumnIndex("ERROR_CODE", message);
        int[] rights = new int[RIGHTS.length];
        for (int i = 0; i < RIGHTS.length; i++) {
            rights[i] = AbstractTask.getColumnIndex(RIGHTS[i], message);
        }

        Vector result = new Vector();
        result.add(data.get(0));
        for (int r = 1; r < data.size(); r++) {
            String[] row = (String[]) data.get(r);
            // Rows without a file name, or already holding a user or an error code, are kept as
            // they are. Rows this method produced meet that test, so a second call redoes none of
            // them.
            if (row[file] == null || row[file].length() == 0 || row[user] != null || row[error] != null) {
                result.add(row);
                continue;
            }
            // A missing file gets ERROR_CODE 2 and is never passed to cacls.
            if (!new File(row[file]).exists()) {
                row[error] = ERROR_FILE_NOT_FOUND;
                result.add(row);
                continue;
            }
            Iterator out;
            try {
                // The collector must be a SequenceCollector, because exec is reached through a
                // cast; an IOException from the command ends the whole call.
                out = ((SequenceCollector) collector).exec(CMD_CACLS + row[file] + QUOTE);
            } catch (IOException ioe) {
                throw new CollectorException(M_GATHER_FILE_INFO + "cacls failed for '" + row[file] + "': " + ioe.getMessage());
            }
            // When cacls yields no entries, nothing is added for this file and its row is absent
            // from the result.
            Iterator entries = parseCacls(row[file], out).iterator();
            while (entries.hasNext()) {
                Object[] entry = (Object[]) entries.next();
                // clone copies the row's array, so SID, FILE_NAME and the other columns carry over
                // while each entry fills its own copy.
                String[] newRow = (String[]) row.clone();
                newRow[user] = (String) entry[0];
                newRow[type] = ((Boolean) entry[1]).booleanValue() ? DENIED : ALLOWED;
                for (int i = 0; i < RIGHTS.length; i++) {
                    newRow[rights[i]] = ((HashSet) entry[2]).contains(RIGHTS[i]) ? YES : NO;
                }
                newRow[error] = NO_ERROR;
                result.add(newRow);
            }
        }
        message.setDataVector(result);
    }

    /**
     * @return one {trustee, Boolean denied, HashSet of rights} per access entry of the listing
     */
    private static List parseCacls(String fileName, Iterator out) {
        List entries = new ArrayList();
        Object[] entry = null;
        boolean first = true;
        while (out.hasNext()) {
            String line = (String) out.next();
            // The first non-blank line starts with the file name, which is cut off
            // case-insensitively because the drive colon in the path would otherwise be taken as
            // the trustee separator; "C:\a.txt BUILTIN\Administrators:F" leaves
            // "BUILTIN\Administrators:F".
            if (first && line.toLowerCase().startsWith(fileName.toLowerCase())) {
                line = line.substring(fileName.length());
            }
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            first = false;
            int colon = line.indexOf(':');
            // A line without a colon continues the previous entry's special access list; such a
            // line before any entry is dropped.
            if (colon == -1) {
                // a right name of a special access list
                if (entry != null) {
                    grant(entry, line);
                }
                continue;
            }
            // The text before the first colon is the trustee, and the entry starts as allowed with
            // no rights.
            entry = new Object[] {line.substring(0, colon), Boolean.FALSE, new HashSet()};
            entries.add(entry);
            String perms = line.substring(colon + 1);
            // inheritance marks, (DENY) and (special access:) come before the letter
            while (perms.startsWith("(") && perms.indexOf(')') != -1) {
                // Each parenthesised group is stripped in turn, so "(OI)(CI)(DENY)W" marks the
                // entry denied and leaves "W" for grant.
                if (perms.startsWith(DENY)) {
                    entry[1] = Boolean.TRUE;
                }
                perms = perms.substring(perms.indexOf(')') + 1);
            }
            // "Everyone:(special access:)" leaves nothing here, so that entry's rights come only
            // from the lines that follow.
            if (perms.length() > 0) {
                grant(entry, perms);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(M_GATHER_FILE_INFO + fileName + ": " + entries.size() + " access entries");
        }
        return entries;
    }

    private static void grant(Object[] entry, String name) {
        String[] granted = (String[]) GRANTS.get(name);
        if (granted != null) {
            ((HashSet) entry[2]).addAll(Arrays.asList(granted));
        }
    }
}
