/*
 * Checks that WindowsFilePermsActivity.gatherFileInfo turns the file rows of a message into
 * access-entry rows. The message starts from InitMessageTask's heading row, a row that is already
 * complete, and one row each for an existing and a missing file. The collector's exec records
 * every command and answers each with the same cacls listing. Each existing file's row should give
 * way to one row per listed user, with a deny flag and fourteen rights columns. The missing file
 * should keep its single row with error 2, and no command should be run for it.
 */
package com.ibm.jacx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.jac.Message;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import win.any.OracleQueriesV1;
import win.any.oracle.activities.UtlpwdFilesV1;

public class WindowsFilePermsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every command passed to exec, in order; the test expects exactly one.
     */
    private final List commands = new ArrayList();

    /** answers cacls with a listing as Windows prints it */
    private OracleQueriesV1 windows(final String[] listing) {
        return new OracleQueriesV1() {
            // Ignores the command it is given, so the listing is the answer for any file asked
            // about.
            protected Iterator exec(String cmd) {
                commands.add(cmd);
                return Arrays.asList(listing).iterator();
            }
        };
    }

    /**
     * Builds the 19-column layout: SID, file, user, type, fourteen single-character rights columns
     * in 4 to 17, and the error in 18. A null rights string leaves those columns null, as in rows
     * not yet gathered. For example, rights "10..." puts "1" in column 4 and "0" in column 5.
     */
    private static String[] row(String sid, String file, String user, String type, String rights, String error) {
        String[] row = new String[19];
        row[0] = sid;
        row[1] = file;
        row[2] = user;
        row[3] = type;
        for (int i = 0; rights != null && i < 14; i++) {
            row[4 + i] = rights.substring(i, i + 1);
        }
        row[18] = error;
        return row;
    }

    @Test
    public void replacesEachFileRowByItsAccessEntries() throws Exception {
        String file = tmp.newFile("orapwd.ora").getPath();
        String missing = new File(tmp.getRoot(), "gone.ora").getPath();
        // Continuation lines of the listing begin below the user column, so every character of the
        // path becomes a space, plus one more for the separator.
        String indent = file.replaceAll(".", " ") + " ";
        // The three lines under ORCL\oracle continue its special-access entry. The empty last line
        // ends the listing.
        OracleQueriesV1 collector = windows(new String[] {
            file + " BUILTIN\\Administrators:F",
            indent + "NT AUTHORITY\\SYSTEM:(OI)(CI)(ID)C",
            indent + "ORCL\\oracle:(special access:)",
            indent + "             FILE_GENERIC_READ",
            indent + "             FILE_WRITE_ATTRIBUTES",
            indent + "             DELETE",
            indent + "Everyone:(DENY)W",
            indent + "Guest:R",
            indent + "Nobody:N",
            ""});

        Message message = new Message("WIN_ORA_UTLPWD_FILES_V1");
        collector.setAttribute(CollectorContext.CTXT_COLLECTOR_TABLE, new UtlpwdFilesV1().getTable());
        // Puts the table's heading row at index 0, so the rows added next start at index 1.
        InitMessageTask.getInstance().process(message, collector);
        String[] earlier = row("Legacy", "x.ora", "root", "0", "11111111111111", "0");
        message.getDataVector().add(earlier);
        message.getDataVector().add(row("ORCL", file, null, null, null, null));
        message.getDataVector().add(row("ORCL", missing, null, null, null, null));

        WindowsFilePermsActivity.gatherFileInfo(message, collector);

        // Only the existing file is listed, with its path in double quotes.
        assertEquals(Arrays.asList("cacls \"" + file + "\""), commands);
        List rows = message.getDataVector();
        // The nine rows are the heading, the complete row, six access entries of the existing file
        // and the missing file's single row.
        assertEquals(9, rows.size());
        // A row that already carries user, type and rights stays in place, unchanged.
        assertEquals(earlier, rows.get(1));
        assertArrayEquals(row("ORCL", file, "BUILTIN\\Administrators", "0", "11111111111111", "0"), (String[]) rows.get(2));
        assertArrayEquals(row("ORCL", file, "NT AUTHORITY\\SYSTEM", "0", "11111101111001", "0"), (String[]) rows.get(3));
        assertArrayEquals(row("ORCL", file, "ORCL\\oracle", "0", "10010001111001", "0"), (String[]) rows.get(4));
        assertArrayEquals(row("ORCL", file, "Everyone", "1", "01101000101001", "0"), (String[]) rows.get(5));
        assertArrayEquals(row("ORCL", file, "Guest", "0", "10010101001001", "0"), (String[]) rows.get(6));
        assertArrayEquals(row("ORCL", file, "Nobody", "0", "00000000000000", "0"), (String[]) rows.get(7));
        // The missing file keeps its null columns and gets error "2".
        assertArrayEquals(row("ORCL", missing, null, null, null, "2"), (String[]) rows.get(8));
    }
}
