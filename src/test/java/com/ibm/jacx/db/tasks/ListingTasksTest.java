/*
 * Runs ParameterV1, ArchiveV1 and ArchiveFilesV1 on SQL*Plus listings written into a temporary
 * working folder and checks the rows each builds. Listings are named after the table and SID. The
 * context carries the working folder and the current SID's attributes, with the SID in column 0
 * and the release in column 6. A message passed in through CTXT_MESSAGE_DATA keeps its earlier
 * rows.
 */
package com.ibm.jacx.db.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import win.any.OracleQueriesV1;
import win.any.oracle.activities.ArchiveFilesV1;
import win.any.oracle.activities.ArchiveV1;
import win.any.oracle.activities.ParameterV1;

/**
 * Reading SQL*Plus listings as the activities do: row 0 of a message holds the table's headings.
 */
public class ListingTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OracleQueriesV1 context = new OracleQueriesV1();

    @Before
    public void workingDir() {
        context.setAttribute("CTXT_DEFAULT_WORKING_DIR", tmp.getRoot().getPath() + File.separator);
        context.setAttribute("CTXT_ORA_SID_ATTS", new String[] {"ORCL", null, null, null, null, null, "9.2.0.1.0", null});
    }

    private File listing(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void mapsListingColumnsToTheTableByTheirHeadings() throws Exception {
        // The listing's columns come in an order different from the table's. The heading and dash
        // lines mark the columns, the ifile row has a blank VALUE, and the trailing Elapsed line
        // is not a row.
        File orcl = listing("WIN_ORA_PARAMETER_V1_ORCL.lst", "\n"
                + "VALUE      ISDEFAULT NAME\n"
                + "---------- --------- --------------------\n"
                + "ORCL       FALSE     db_name\n"
                + "           TRUE      ifile\n"
                + "\n"
                + "Elapsed: 00:00:00.01\n");
        // A listing for another SID is not read and is left in place, while ORCL's listing is
        // deleted once read.
        File legacy = listing("WIN_ORA_PARAMETER_V1_Legacy.lst", "\nNAME  VALUE\n----- -----\nother x\n\n");

        Message message = new ParameterV1().execute(context);
        assertEquals(3, message.getDataVector().size());
        // The headings follow the table's order, SID first, whatever the listing's column order.
        assertArrayEquals(new String[] {"SID", "NAME", "VALUE"}, (String[]) message.getDataVector().get(0));
        assertArrayEquals(new String[] {"ORCL", "db_name", "ORCL"}, (String[]) message.getDataVector().get(1));
        // A blank column becomes an empty string, not null.
        assertArrayEquals(new String[] {"ORCL", "ifile", ""}, (String[]) message.getDataVector().get(2));
        assertFalse(orcl.exists());
        assertTrue(legacy.exists());
    }

    @Test
    public void takesTheTextAfterEachLabelAndNothingWithoutAResponse() throws Exception {
        // Each value is the text after its label and the spaces that follow it. The destination
        // line is not part of the table's row.
        listing("WIN_ORA_ARCHIVE_V1_ORCL.lst", "Database log mode              No Archive Mode\n"
                + "Automatic archival             Disabled\n"
                + "Archive destination            arch/ORCL\n");
        Message message = new ArchiveV1().execute(context);
        assertArrayEquals(new String[] {"ORCL", "No Archive Mode", "Disabled"}, (String[]) message.getDataVector().get(1));

        // Legacy has no listing, so the message passed in comes back with only its heading and
        // ORCL's row.
        context.setAttribute("CTXT_ORA_SID_ATTS", new String[] {"Legacy"});
        context.setAttribute("CTXT_MESSAGE_DATA", message);
        assertEquals(2, new ArchiveV1().execute(context).getDataVector().size());
    }

    @Test
    public void findsTheArchivedLogsByTheFormatInAnyRowAndSkipsDestinationsWithoutValue() throws Exception {
        File arch = tmp.newFolder("arch");
        File first = new File(arch, "arc1.log");
        File second = new File(arch, "arc2.log");
        first.createNewFile();
        second.createNewFile();
        // notes.txt sits in the destination but does not match the format.
        new File(arch, "notes.txt").createNewFile();
        // the format row comes first; the empty destination's line ends after its name
        listing("WIN_ORA_ARCHIVE_FILES_V1_ORCL.lst", "\n"
                + "NAME                 VALUE\n"
                + "-------------------- " + "-".repeat(80) + "\n"
                + "log_archive_format   arc%s.log\n"
                + "log_archive_dest_2\n"
                + "log_archive_dest_1   LOCATION=" + arch.getPath() + "\n"
                + "\n");
        // The format row is read before the destination that uses it. log_archive_dest_2 has no
        // value and gives no files.
        Message message = new ArchiveFilesV1().execute(context);
        TreeSet files = new TreeSet();
        // Skips the heading row and collects the file column.
        for (int i = 1; i < message.getDataVector().size(); i++) {
            files.add(((String[]) message.getDataVector().get(i))[1]);
        }
        assertEquals(new TreeSet(Arrays.asList(first.getPath(), second.getPath())), files);
    }
}
