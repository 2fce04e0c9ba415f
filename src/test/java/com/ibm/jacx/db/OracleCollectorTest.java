/*
 * Checks parts of OracleQueriesV1 that need no running database. These are reading global names
 * from the tnsnames.ora and listener.ora files under stubs/machine, taking the release from a
 * SQL*Plus banner, and picking the activities each SID's release is compatible with. It also
 * checks that collect records one failing activity as an incident row and still runs the others.
 */
package com.ibm.jacx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import win.any.OracleQueriesV1;
import win.any.oracle.activities.ArchiveV1;
import win.any.oracle.activities.VersionV1;

public class OracleCollectorTest {

    /**
     * On a POSIX file system, network\admin\ is a single folder name, and the files are looked up
     * under that exact name.
     */
    private static final String ORA92 = "stubs/machine/ora92/network\\admin\\";
    private static final String ORA804 = "stubs/machine/ora804/network\\admin\\";

    private OracleQueriesV1 collector = new OracleQueriesV1();

    /**
     * Builds a map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, and no arguments give an empty map.
     */
    private static HashMap map(String... pairs) {
        HashMap map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void readsGlobalNamesFromTnsnamesAndListener() throws Exception {
        assertEquals(map("ORCL", "ORCL.WORLD", "PLSExtProc", "EXTPROC_CONNECTION_DATA.WORLD"),
                collector.getTNSGlobalNames(ORA92 + "tnsnames.ora"));
        assertEquals(map("ORCL", "ORCL.WORLD"), collector.getTNSGlobalNames(ORA804 + "tnsnames.ora"));
        // a SID_DESC without GLOBAL_DBNAME gives nothing
        assertEquals(map("ORCL", "ORCL.LISTENER"), collector.getListenerGlobalNames(ORA92 + "listener.ora"));
        // Legacy's global name comes from the older home's listener.ora.
        assertEquals(map("Legacy", "LEGACY.EXAMPLE"), collector.getListenerGlobalNames(ORA804 + "listener.ora"));
        // A missing file gives an empty map rather than an exception.
        assertEquals(map(), collector.getListenerGlobalNames(ORA804 + "missing.ora"));
    }

    @Test
    public void readsTheReleaseFromTheSqlPlusBanner() {
        // The release is taken from the banner line among blank lines. A listing without a banner
        // gives null.
        assertEquals("9.2.0.1.0", collector.getOraInstanceRelease(Arrays.asList("",
                "SQL*Plus: Release 9.2.0.1.0 - Production on Tue Dec 15 15:24:53 2026", "").iterator()));
        assertNull(collector.getOraInstanceRelease(Arrays.asList("'sqlplus' is not recognized").iterator()));
    }

    @Test
    public void runsActivitiesForSidsWhoseReleaseStartsWithACompatibleOne() {
        // Column 0 holds the SID and column 6 the release. C has no release, and B's 8.0.5.0.0
        // matches no compatible release.
        collector.activeSID = new String[][] {
            {"A", null, null, null, null, null, "8.0.4.0.0", null},
            {"B", null, null, null, null, null, "8.0.5.0.0", null},
            {"C", null, null, null, null, null, null, null},
            {"D", null, null, null, null, null, "10.2.0.1.0", null}};
        HashMap compatible = collector.getCompatibleActivites();
        // Only A and D get activities.
        assertEquals(Arrays.asList("A", "D"), new ArrayList(compatible.keySet()));
        // A is compatible with the activity of every table but one.
        assertEquals(collector.getTables().length - 1, ((List) compatible.get("A")).size());
        assertTrue(((List) compatible.get("D")).get(0) instanceof ArchiveV1);
        // getSidAttributes returns D's row of activeSID.
        assertEquals(collector.getSidAttributes("D")[6], "10.2.0.1.0");
    }

    @Test
    public void failingActivityLeavesAnIncidentRowAndTheRunGoesOn() throws Exception {
        // Compatible with 9.2, so it runs for both SIDs and throws every time.
        final Activity failing = new Activity() {
            public String[] getCompatibleReleases() {
                return new String[] {"9.2"};
            }
            public CollectorTable getTable() {
                return null;
            }
            public String[] getCommands() {
                return null;
            }
            public void init(CollectorContext context) {
            }
            public Message execute(CollectorContext context) throws CollectorException {
                throw new CollectorException("listing missing");
            }
        };
        final List activities = Arrays.asList(new Activity[] {failing, new VersionV1()});
        OracleQueriesV1 twoSids = new OracleQueriesV1() {
            // Replaces the SID lookup with two 9.2 SIDs and sets an incidents message whose row 0
            // holds the headings.
            protected void init() {
                activeSID = new String[][] {
                    {"A", null, null, null, null, null, "9.2.0.1.0", null},
                    {"B", null, null, null, null, null, "9.2.0.8.0", null}};
                Message incidents = new Message("WIN_ORA_SQL_LOG_V1");
                incidents.getDataVector().add(new String[] {"TIMESTAMP", "LEVEL", "ACTOR", "DETAILS"});
                setAttribute("CTXT_INCIDENTS_MESSAGE", incidents);
            }
            protected List getActivities() {
                return activities;
            }
        };
        Message[] messages = twoSids.collect();
        // Only the incidents message and the version message come back; the failing activity adds
        // none of its own.
        assertEquals(2, messages.length);
        List incidents = messages[0].getDataVector();
        // The heading, then one incident per SID, the one at index 2 being B's.
        assertEquals(3, incidents.size());
        String[] incident = (String[]) incidents.get(2);
        assertEquals("ERROR", incident[1]);
        assertEquals(failing.getClass().getName(), incident[2]);
        // The details name the SID first and end with the exception's message.
        assertTrue(incident[3], incident[3].startsWith("SID B: ") && incident[3].endsWith("listing missing"));
        // the next activity gathered the rows of both SIDs into one message
        assertEquals("WIN_ORA_VERSION_V1", messages[1].getTable());
        // Heading, A's row and B's row, with B's last.
        assertEquals(3, messages[1].getDataVector().size());
        assertEquals("B", ((String[]) messages[1].getDataVector().get(2))[0]);
    }
}
