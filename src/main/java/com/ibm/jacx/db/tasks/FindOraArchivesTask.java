package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.AbstractFileTask;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Replaces the current SID's rows with one row per archive file found on disk. The row whose value
 * holds a '%' pattern supplies the file name prefix and suffix.
 */
public class FindOraArchivesTask extends AbstractFileTask {
    private static Logger log = Logger
            .getLogger(FindOraArchivesTask.class);

    private static final String M_PROCESS = "process() - ";

    private static final String EMPTY = "";

    private static final String EQ = "=";

    private static final String PERCENT = "%";

    private static final String SID = "SID";

    private static final String LOCATION = "location";

    /**
     * Context key whose value names the column that holds the parameter value.
     */
    public static final String CTXT_VPARAM_VALUE = "CTXT_VPARAM_VALUE";

    private static FindOraArchivesTask instance = null;

    private FindOraArchivesTask() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance; process keeps all its
     * working state in locals.
     */
    public static synchronized FindOraArchivesTask getInstance() {
        if (instance == null) {
            instance = new FindOraArchivesTask();
        }
        return instance;
    }

    private String[] copy(String [] data) {
        String [] newData = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            newData[i] = data[i];
        }
        return newData;
    }

    public void process(Message message, CollectorContext context) {
        // retrieve index for column that contains value
        int VPARAM_VALUE_idx = getColumnIndex(
                (String) context.getAttribute(CTXT_VPARAM_VALUE), message);

        // retrieve index for column containing SID
        int SID_idx = getColumnIndex(SID, message);

        // retrieve ORA_SID_ATTS from context
        String [] ORA_SID_ATTS = (String []) context
                .getAttribute("CTXT_ORA_SID_ATTS");

        // retrieve SID for current row set
        String _SID = ORA_SID_ATTS[0];

        Vector data = message.getDataVector();
        
        // search for log archive format
        String [] _row = null;
        String _prefix = EMPTY, _suffix = EMPTY;
        // Prefix is the text before the first '%'. Suffix is the text after the last '%' and the
        // one character following it. For "arch_%t_%s.arc" that gives "arch_" and ".arc". Row 0,
        // the headings, is never examined by this scan.
        int _percentIdx = -1;

        // retrieve the first value (from the end) of a row belonging to the
        // current SID that contains a '%' placeholder
        for (int r = data.size()-1; r > 0; r--) {
            _row = (String [])data.get(r);
            // if row belongs to SID, retrieve log archive format for column
            // and extract prefix
            if (_row[SID_idx].equals(_SID) && _row[VPARAM_VALUE_idx] != null) {
                // Only the highest-index row of this SID containing a '%' is used. It is removed
                // so the destination scan below does not treat it as a path.
                _percentIdx = _row[VPARAM_VALUE_idx].indexOf(PERCENT);
                if (_percentIdx > -1) {
                    _prefix += _row[VPARAM_VALUE_idx].substring(0, _percentIdx);
                    _percentIdx =  _row[VPARAM_VALUE_idx].lastIndexOf(PERCENT);
                    // add potential suffix
                    if (_percentIdx > -1 &&
                            _percentIdx+2 < _row[VPARAM_VALUE_idx].length()) {
                        // +2 skips the '%' and its one-letter code; with no text after it the
                        // suffix stays empty.
                        _suffix = _row[VPARAM_VALUE_idx].substring(_percentIdx+2,
                                _row[VPARAM_VALUE_idx].length());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(M_PROCESS + "log_archive_format = '" +
                                _row[VPARAM_VALUE_idx] + "', prefix = '" +
                                _prefix + "', suffix = '" + _suffix + "'");
                    }
                    // all we're looking for in this row is the log archive
                    // format, therefore, remove row
                    data.remove(r);
                    break; //found format, can stop iterating.
                }
            }
        }

        // search for log destinations of the specified SID
        for (int r = data.size()-1; r > 0; r--) {
            // Walks down from the end and never visits row 0. Rows inserted at r sit at or after
            // r, so they are not scanned again.
            _row = (String [])data.get(r);
            if (_row[SID_idx].equals(_SID)) {
                // The original row is always removed. Only rows for files actually found are added
                // back, so an empty or invalid destination leaves nothing behind.
                data.remove(r);
                if (_row[VPARAM_VALUE_idx] == null ||
                        _row[VPARAM_VALUE_idx].trim().length() == 0) {
                    continue;
                }
                
                File location = null;
                String [] logvalues = null;
                
                // there may or may not be a location entry
                if (_row[VPARAM_VALUE_idx].toLowerCase().startsWith(LOCATION)) {
                    // now check for '='
                    int _idx = _row[VPARAM_VALUE_idx].toLowerCase().
                        indexOf(EQ);
                    // "LOCATION=/u01/arch" becomes "/u01/arch"; a value starting with "location"
                    // but lacking '=' is kept whole.
                    if (_idx > -1) {
                        // found equals, use the value after it as location
                        logvalues = new String[] {_row[VPARAM_VALUE_idx].substring(
                                _idx + EQ.length(),
                                _row[VPARAM_VALUE_idx].length())};
                    } else {
                        // no '=', use as is
                        logvalues = new String[] {_row[VPARAM_VALUE_idx]};
                    }
                } else {
                    logvalues = new String[] {_row[VPARAM_VALUE_idx]};
                }
                
                for (int i = 0; i < logvalues.length; i++) {
                    location = new File(logvalues[i]);
                    // every destination starts from the log archive format's prefix
                    String _filePrefix = _prefix;

                    int _lastidx = -1;
                    // A missing destination is read as a directory plus the start of a file name.
                    // For "/u01/arch/arc_" the directory is "/u01/arch" and "arc_" is put in front
                    // of the prefix. If that directory is missing too, the value is skipped.
                    if (!location.exists()) {
                        _lastidx = location.getAbsolutePath().lastIndexOf(
                                File.separator);
                        if (_lastidx > -1) {
                            File _location = new File(location
                                    .getAbsolutePath().substring(0,
                                            _lastidx));
                            if (!_location.exists()) {
                                if (log.isDebugEnabled()) {
                                    log.debug(M_PROCESS +
                                            "invalid log destination '" +
                                            location.getAbsolutePath() +
                                            "'");
                                }
                                location = null;
                                continue;
                            } 
                            _filePrefix = location.getName() + _prefix;
                            location = _location;
                        }
                    }
                    
                    // now we have a valid location
                    if (log.isDebugEnabled()) {
                        log.debug(M_PROCESS +
                            "searching for matching files [prefix = '" +
                            _filePrefix + "', suffix = '" + _suffix +
                            "'] in '" + location.getAbsolutePath() + "'");
                    }

                    Iterator files = find(location.getAbsolutePath(),
                            _filePrefix, _suffix).iterator();
                    while (files.hasNext()) {
                        // Each added row needs its own array; reusing one would make every
                        // inserted row show the last file path.
                        _row = copy(_row);
                        _row[VPARAM_VALUE_idx] =
                            ((File)files.next()).getAbsolutePath();
                        // Inserting at r puts each later file before the earlier ones, so added
                        // rows appear in reverse of find's order.
                        data.add(r, _row);
                        if (log.isDebugEnabled()) {
                            log.debug(M_PROCESS + "adding log file '" +
                                    _row[VPARAM_VALUE_idx] + "'");
                        }
                    }
                }
            }
        }
        message.setDataVector(data);
    }

}
