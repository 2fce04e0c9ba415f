/*
 * Drives an Oracle collection and parses Oracle network files. collect calls init, which
 * subclasses use to fill activeSID, and then pairs each SID with its compatible activities. For
 * each pair it publishes the SID row and the activity's message from the previous SID, runs init
 * and execute, and keeps the result in that activity's slot. The two name readers join a file into
 * one line through readNetFile and track parenthesis depth, while getOraInstanceRelease reads the
 * SQL*Plus banner.
 */
package com.ibm.jacx.db;

import any.common.CollectorException;

import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.SequenceCollector;
import com.ibm.jacx.tasks.AbstractTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A collector of Oracle instances: it runs each activity for every SID whose release the activity
 * is compatible with, and reads the Oracle network configuration files.
 */
public abstract class OracleCollector extends SequenceCollector {

    private static final Logger log = Logger.getLogger(OracleCollector.class);

    private static final String M_COLLECT = "OracleCollector.collect() - ";

    /**
     * A Message stored under this name receives one incident row per failed activity and SID;
     * without one, failures are only logged.
     */
    private static final String CTXT_INCIDENTS_MESSAGE = "CTXT_INCIDENTS_MESSAGE";

    private static final String RELEASE = "Release ";

    /**
     * These patterns capture the value after NAME =, up to a closing parenthesis or whitespace, in
     * any case. In CONNECT_SID the lazy .*? takes the first SID after CONNECT_DATA. Line breaks
     * never occur in the text because readNetFile joins lines with spaces.
     */
    private static final Pattern SID_NAME = Pattern.compile("\\(\\s*SID_NAME\\s*=\\s*([^)\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern GLOBAL_DBNAME = Pattern.compile("\\(\\s*GLOBAL_DBNAME\\s*=\\s*([^)\\s]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern CONNECT_SID = Pattern.compile("\\(\\s*CONNECT_DATA\\s*=.*?\\(\\s*SID\\s*=\\s*([^)\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * One row per running instance: 0 SID, 1 ORACLE_HOME, 2 bin folder, 4 global name, 6 release;
     * the other slots are unused.
     */
    protected String[][] activeSID = new String[0][];

    /**
     * Nothing to prepare for every platform; subclasses fill activeSID.
     */
    protected void init() throws IOException, CollectorException {
    }

    /**
     * Runs the collector: init(), then each compatible activity for every SID. An activity that
     * fails leaves a row in the incidents message, and the run goes on.
     *
     * @return the incidents message, then one message per table, in activity order
     */
    public Message[] collect() throws IOException, CollectorException {
        init();
        Message incidents = (Message) getAttribute(CTXT_INCIDENTS_MESSAGE);
        List activities = getActivities();
        Message[] gathered = new Message[activities.size()];

        HashMap sidAndActivities = getCompatibleActivites();
        Iterator sids = sidAndActivities.keySet().iterator();
        while (sids.hasNext()) {
            String sid = (String) sids.next();
            setAttribute(CTXT_ORA_SID_ATTS, getSidAttributes(sid));
            Iterator acts = ((List) sidAndActivities.get(sid)).iterator();
            while (acts.hasNext()) {
                Activity act = (Activity) acts.next();
                // indexOf finds the slot only if getActivities returns equal objects on each call,
                // since getCompatibleActivites called it separately.
                int i = activities.indexOf(act);
                // For the first SID of an activity no message is handed over. Each later SID gets
                // the message the previous execute returned, so all SIDs end up in one message per
                // table.
                if (gathered[i] != null) {
                    setAttribute(CTXT_MESSAGE_DATA, gathered[i]);
                }
                try {
                    act.init(this);
                    gathered[i] = act.execute(this);
                } catch (Exception e) {
                    log.error(M_COLLECT + act.getClass().getName() + " failed for SID " + sid + ": " + e);
                    if (incidents != null) {
                        addIncident(incidents, act.getClass().getName(), "SID " + sid + ": " + e);
                    }
                } finally {
                    // Removed in finally so that the next activity never sees this activity's
                    // message.
                    removeAttribute(CTXT_MESSAGE_DATA);
                }
            }
            removeAttribute(CTXT_ORA_SID_ATTS);
        }

        List result = new ArrayList();
        if (incidents != null) {
            result.add(incidents);
        }
        // Activities that never ran or never succeeded leave their slot null and are left out.
        for (int i = 0; i < gathered.length; i++) {
            if (gathered[i] != null) {
                result.add(gathered[i]);
            }
        }
        return (Message[]) result.toArray(new Message[result.size()]);
    }

    private void addIncident(Message incidents, String actor, String details) {
        // The row is sized by the heading row and filled by heading name, so column order in the
        // incidents message does not matter; other columns stay null.
        String[] row = new String[((String[]) incidents.getDataVector().get(0)).length];
        row[AbstractTask.getColumnIndex("TIMESTAMP", incidents)] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        row[AbstractTask.getColumnIndex("LEVEL", incidents)] = "ERROR";
        row[AbstractTask.getColumnIndex("ACTOR", incidents)] = actor;
        row[AbstractTask.getColumnIndex("DETAILS", incidents)] = details;
        incidents.getDataVector().add(row);
    }

    /**
     * @return SID to the ArrayList of its activities, in getActivities() order, that list a release
     *         the SID's release starts with; a SID with none is left out
     */
    protected HashMap getCompatibleActivites() {
        HashMap result = new LinkedHashMap();
        List activities = getActivities();
        for (int s = 0; s < activeSID.length; s++) {
            // Slot 6 holds the release; a null release gives the SID no activities, so that SID is
            // left out.
            String release = activeSID[s][6];
            ArrayList compatible = new ArrayList();
            for (int a = 0; release != null && a < activities.size(); a++) {
                Activity act = (Activity) activities.get(a);
                String[] releases = act.getCompatibleReleases();
                for (int r = 0; r < releases.length; r++) {
                    // Prefix match: "9.2" accepts "9.2.0.1.0", and break adds an activity only
                    // once even if several of its prefixes match.
                    if (release.startsWith(releases[r])) {
                        compatible.add(act);
                        break;
                    }
                }
            }
            if (!compatible.isEmpty()) {
                result.put(activeSID[s][0], compatible);
            }
        }
        return result;
    }

    /**
     * @return the activeSID row of that SID, or null
     */
    protected String[] getSidAttributes(String sid) {
        for (int s = 0; s < activeSID.length; s++) {
            if (activeSID[s][0].equals(sid)) {
                return activeSID[s];
            }
        }
        return null;
    }

    /**
     * @param file path of tnsnames.ora
     * @return SID of each entry's CONNECT_DATA to the entry's net service name; empty when the file
     *         is missing
     */
    protected HashMap getTNSGlobalNames(String file) throws IOException {
        HashMap names = new HashMap();
        String text = readNetFile(file);
        int depth = 0;
        int start = 0;
        String name = null;
        // Walks the characters while tracking parenthesis depth: the first "=" at depth 0 ends the
        // entry's name, and the ")" that brings depth back to 0 ends the entry. For "ORCL =
        // (DESCRIPTION = (CONNECT_DATA = (SID = orcl)))" this stores orcl to ORCL and restarts
        // after that parenthesis.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (depth == 0 && c == '=' && name == null) {
                name = text.substring(start, i).trim();
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0 && name != null) {
                Matcher m = CONNECT_SID.matcher(text.substring(start, i + 1));
                if (m.find()) {
                    names.put(m.group(1), name);
                }
                name = null;
                start = i + 1;
            }
        }
        return names;
    }

    /**
     * @param file path of listener.ora
     * @return SID_NAME to GLOBAL_DBNAME of each SID_DESC that has both; empty when the file is
     *         missing
     */
    protected HashMap getListenerGlobalNames(String file) throws IOException {
        HashMap names = new HashMap();
        String text = readNetFile(file);
        String upper = text.toUpperCase();
        int from = 0;
        // Searches an upper-case copy so that SID_DESC matches in any case, and slices the
        // original text.
        while ((from = upper.indexOf("SID_DESC", from)) != -1) {
            // Depth starts at 1 for the "(" before SID_DESC, and the scan stops at the ")" that
            // closes it, so desc spans that one description; "(SID_DESC = (GLOBAL_DBNAME =
            // db1)(SID_NAME = orcl))" stores orcl to db1.
            int depth = 1;
            int end = from;
            while (depth > 0 && ++end < text.length()) {
                if (text.charAt(end) == '(') {
                    depth++;
                } else if (text.charAt(end) == ')') {
                    depth--;
                }
            }
            String desc = text.substring(from, end);
            Matcher sid = SID_NAME.matcher(desc);
            Matcher global = GLOBAL_DBNAME.matcher(desc);
            if (sid.find() && global.find()) {
                names.put(sid.group(1), global.group(1));
            }
            from = end;
        }
        return names;
    }

    private String readNetFile(String file) throws IOException {
        StringBuffer text = new StringBuffer();
        if (new File(file).exists()) {
            // The lines returned by readFile with skipComments true are joined, each followed by a
            // space; a missing file yields empty text and so an empty map.
            Iterator lines = readFile(file, true);
            while (lines.hasNext()) {
                text.append(lines.next()).append(' ');
            }
        }
        return text.toString();
    }

    /**
     * @param out output lines of SQL*Plus
     * @return the release in its banner, "9.2.0.1.0" from
     *         "SQL*Plus: Release 9.2.0.1.0 - Production on ...", or null
     */
    protected String getOraInstanceRelease(Iterator out) {
        while (out.hasNext()) {
            String line = (String) out.next();
            int pos = line.indexOf(RELEASE);
            // The line must begin with SQL*Plus and contain "Release "; the text after it is
            // trimmed and cut at its first blank.
            if (line.startsWith("SQL*Plus") && pos != -1) {
                String release = line.substring(pos + RELEASE.length()).trim();
                int blank = release.indexOf(' ');
                return (blank == -1) ? release : release.substring(0, blank);
            }
        }
        return null;
    }
}
