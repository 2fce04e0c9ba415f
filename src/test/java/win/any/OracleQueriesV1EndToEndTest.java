/*
 * Runs the collector as a separate bash process through stubs/start. Parameters are passed as
 * NAME=value arguments and the work folder through WINORA_WORK, then the printed tables are parsed
 * and compared with the data under stubs. The first test covers a missing parameter, a full run of
 * 27 tables with access entries for permissions set here, and a second run that must leave the
 * vault's bytes and every table unchanged. The second test covers a wrong ORACLE_PASSWORD, its
 * error lines, the leftover new vault, a script rewritten whole, and a run that recovers. Each
 * test's work folder is deleted after it.
 */
package win.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the collector with the README's start command on the stand-in machine and checks what it
 * returns against the stand-in data.
 */
public class OracleQueriesV1EndToEndTest {

    /**
     * Given on the command line exactly as written.
     */
    private static final String ORACLE_PASSWORD = "ORACLE_PASSWORD=tscm2026";
    private static final String VAULT_PASSWORD = "VAULT_PASSWORD=vault2026";

    /**
     * Expected rights columns of the access entries checked below, one character per column as
     * entry() spreads them.
     */
    private static final String F = "11111111111111";
    private static final String C = "11111101111001";
    private static final String R = "10010101001001";
    private static final String N = "00000000000000";

    /** the client's folder; short, as the collector needs */
    private final File work = new File("/tmp/winora-e2e-" + System.nanoTime() % 1000000);

    @After
    public void removeWork() throws IOException {
        if (work.exists()) {
            try (Stream<Path> files = Files.walk(work.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void collectsEveryTableOfBothInstancesAndReusesTheVault() throws Exception {
        // Without VAULT_PASSWORD the run exits with 1 and names the parameter.
        Run missing = start(ORACLE_PASSWORD);
        assertEquals(1, missing.exit);
        assertTrue(missing.err, missing.err.contains("Collector failed: Parameter VAULT_PASSWORD"));

        // permissions that the cacls stand-in turns into other letters
        chmod("oradata/ORCL/control01.ctl", "rw-r-----");
        chmod("oradata/ORCL/control02.ctl", "rw-r--r--");
        chmod("utl/ORCL", "rwxr-x---");
        // a BSQ file that exists but cannot be read as a file
        new File(work, "ora804/rdbms/admin/catalog.bsq").mkdir();

        // The folder named catalog.bsq exists but cannot be hashed; its row expects an empty hash
        // column below.
        Run first = start(ORACLE_PASSWORD, VAULT_PASSWORD);
        assertEquals(first.err, 0, first.exit);
        assertTrue(first.out.contains("Release: 3\nParameters: [ORACLE_PASSWORD, VAULT_PASSWORD]\nCompatible OS: Windows\nTables: 27\n"));
        Map<String, List<String>> tables = first.tables();
        assertEquals(27, tables.size());
        // Tables come out in printed order, with the SQL log first and holding only its heading.
        assertEquals("WIN_ORA_SQL_LOG_V1", tables.keySet().iterator().next());
        assertEquals(1, tables.get("WIN_ORA_SQL_LOG_V1").size());

        // Each rows call compares one table as a set of lines and checks the count too.
        rows(tables, "WIN_ORA_ARCHIVE_V1", "Legacy|No Archive Mode|Disabled", "ORCL|Archive Mode|Enabled");
        rows(tables, "WIN_ORA_AUDIT_OPTION_V1", "Legacy|PO8||DELETE TABLE|BY ACCESS|BY ACCESS",
                "ORCL|||CREATE SESSION|BY ACCESS|BY ACCESS", "ORCL|APPUSER||SELECT TABLE|BY SESSION|NOT SET");
        rows(tables, "WIN_ORA_COL_PRIVS_V1", "Legacy|PO8|SYSTEM|SYSTEM", "ORCL|APPUSER|HR|HR");
        rows(tables, "WIN_ORA_PARAMETER_V1", "Legacy|db_name|LEGACY", "Legacy|audit_trail|NONE",
                "Legacy|remote_login_passwordfile|SHARED", "Legacy|log_archive_start|FALSE",
                "Legacy|log_archive_dest|arch/LEGACY/arc", "Legacy|log_archive_format|%t_%s.log",
                "Legacy|utl_file_dir|utl/LEGACY", "ORCL|db_name|ORCL", "ORCL|audit_trail|DB",
                "ORCL|remote_login_passwordfile|EXCLUSIVE", "ORCL|o7_dictionary_accessibility|FALSE",
                "ORCL|log_archive_start|TRUE", "ORCL|log_archive_dest_1|LOCATION=arch/ORCL",
                "ORCL|log_archive_dest_state_1|enable", "ORCL|log_archive_dest_2|", "ORCL|log_archive_dest_3|SERVICE=standby",
                "ORCL|log_archive_format|ARC%S.%T", "ORCL|ifile|oradata/ORCL/ifile.ora", "ORCL|utl_file_dir|utl/ORCL");
        rows(tables, "WIN_ORA_PROFILE_SETTINGS_V1", "Legacy|DEFAULT|IDLE_TIME|UNLIMITED",
                "Legacy|DEFAULT|PASSWORD_LIFE_TIME|UNLIMITED", "ORCL|DEFAULT|IDLE_TIME|UNLIMITED",
                "ORCL|DEFAULT|FAILED_LOGIN_ATTEMPTS|UNLIMITED", "ORCL|DEFAULT|PASSWORD_LIFE_TIME|UNLIMITED",
                "ORCL|SECURE|IDLE_TIME|30", "ORCL|SECURE|FAILED_LOGIN_ATTEMPTS|5",
                "ORCL|SECURE|PASSWORD_VERIFY_FUNCTION|VERIFY_FUNCTION");
        rows(tables, "WIN_ORA_PWFILE_USERS_V1", "Legacy|INTERNAL|TRUE|TRUE", "ORCL|BACKUP_ADMIN|FALSE|TRUE", "ORCL|SYS|TRUE|TRUE");
        rows(tables, "WIN_ORA_ROLE_PRIVS_V1", "Legacy|SYSTEM|DBA|YES|YES", "ORCL|SYS|DBA|YES|YES",
                "ORCL|TSCM_USER|SELECT_CATALOG_ROLE|NO|YES", "ORCL|APPUSER|SECURE_ROLE|NO|NO");
        rows(tables, "WIN_ORA_ROLES_V1", "Legacy|DBA|NO", "ORCL|CONNECT|NO", "ORCL|DBA|NO", "ORCL|SECURE_ROLE|YES");
        rows(tables, "WIN_ORA_STRD_USERS_V2", "Legacy|SYSTEM", "Legacy|DBSNMP", "Legacy|PO8",
                "ORCL|SYS", "ORCL|SCOTT", "ORCL|HR", "ORCL|RMAN");
        rows(tables, "WIN_ORA_CLP_PRODUCT_PROFILE_V1", "ORCL|SQL*Plus|APPUSER|HOST|DISABLED", "ORCL|SQL*Plus|PUBLIC|SPOOL|DISABLED");
        rows(tables, "WIN_ORA_SYNONYM_V1", "Legacy|ORDERS_OLD|SYSTEM|ORDERS_1998", "ORCL|OLD_REPORT|SCOTT|REPORT_V");
        rows(tables, "WIN_ORA_SYS_PRIVS_V1", "Legacy|TSCM_USER|CREATE SESSION|NO", "ORCL|DBA|SELECT ANY TABLE|YES",
                "ORCL|TSCM_USER|CREATE SESSION|NO", "ORCL|APPUSER|UNLIMITED TABLESPACE|NO");
        rows(tables, "WIN_ORA_TAB_PRIVS_V1", "Legacy|PO8|SYS|SYS", "ORCL|APPUSER|HR|HR", "ORCL|PUBLIC|SYS|SYS");
        rows(tables, "WIN_ORA_USER_PROFILE_V1", "Legacy|DEFAULT|SYS", "Legacy|DEFAULT|SYSTEM", "Legacy|DEFAULT|DBSNMP",
                "Legacy|DEFAULT|PO8", "Legacy|DEFAULT|TSCM_USER", "ORCL|DEFAULT|SYS", "ORCL|DEFAULT|SYSTEM",
                "ORCL|DEFAULT|SCOTT", "ORCL|DEFAULT|HR", "ORCL|DEFAULT|MILLER", "ORCL|DEFAULT|RMAN",
                "ORCL|SECURE|OPS$WINADMIN", "ORCL|SECURE|APPUSER", "ORCL|DEFAULT|TSCM_USER");
        rows(tables, "WIN_ORA_USR_PW_EXT_V2", "ORCL|OPS$WINADMIN|EXTERNAL");
        rows(tables, "WIN_ORA_UTL_PRIVS_V1", "Legacy|PO8|SYS|UTL_FILE|EXECUTE", "ORCL|PUBLIC|SYS|UTL_FILE|EXECUTE");
        rows(tables, "WIN_ORA_VERSION_V1", "Legacy|8|0|4|0|0|false", "ORCL|9|2|0|1|0|false");
        // bsq gives the absolute path and the Base64 SHA-1 of the file's bytes.
        rows(tables, "WIN_ORA_BSQ_FILE_V1", "Legacy|" + bsq("ora804/rdbms/admin/sql.bsq"),
                "Legacy|" + new File(work, "ora804/rdbms/admin/catalog.bsq").getAbsolutePath() + "|",
                "ORCL|" + bsq("ora92/rdbms/admin/sql.bsq"), "ORCL|" + bsq("ora92/rdbms/admin/catalog.bsq"));

        // The archived logs live under the work folder, so their paths are absolute.
        String arch = work.getPath() + "/arch/";
        files(tables, "WIN_ORA_ARCHIVE_FILES_V1", "Legacy|" + arch + "LEGACY/arc1_1.log", "Legacy|" + arch + "LEGACY/arc1_2.log",
                "ORCL|" + arch + "ORCL/ARC00001.001", "ORCL|" + arch + "ORCL/ARC00002.001");
        files(tables, "WIN_ORA_CONFIG_FILES_V1", "ORCL|oradata/ORCL/ifile.ora");
        files(tables, "WIN_ORA_CTRL_FILES_V1", "Legacy|oradata/LEGACY/ctrl1.ctl", "ORCL|oradata/ORCL/control01.ctl",
                "ORCL|oradata/ORCL/control02.ctl");
        files(tables, "WIN_ORA_DATA_FILES_V1", "Legacy|oradata/LEGACY/rbs01.dbf", "Legacy|oradata/LEGACY/system01.dbf",
                "Legacy|oradata/LEGACY/temp01.dbf", "ORCL|oradata/ORCL/system01.dbf", "ORCL|oradata/ORCL/undotbs01.dbf",
                "ORCL|oradata/ORCL/users01.dbf");
        files(tables, "WIN_ORA_REDO_FILES_V1", "Legacy|oradata/LEGACY/redo01.log", "ORCL|oradata/ORCL/redo01.log",
                "ORCL|oradata/ORCL/redo02.log");
        files(tables, "WIN_ORA_ROLLBACK_FILES_V1", "Legacy|oradata/LEGACY/rbs01.dbf", "ORCL|oradata/ORCL/undotbs01.dbf");
        files(tables, "WIN_ORA_TEMP_FILES_V1", "Legacy|oradata/LEGACY/temp01.dbf", "ORCL|oradata/ORCL/temp01.dbf");
        files(tables, "WIN_ORA_UTLPWD_FILES_V1", "Legacy|utl/LEGACY", "ORCL|utl/ORCL");

        // access entries: owner, group and Everyone, each with the rights of its cacls letter
        String owner = Files.getOwner(new File(work, "utl/ORCL").toPath()).getName();
        // The owner's name comes from the file system, so the expected entry matches whichever
        // user runs the test.
        assertTrue(tables.get("WIN_ORA_UTLPWD_FILES_V1").contains(entry("ORCL", "utl/ORCL", owner, F)));
        assertTrue(tables.get("WIN_ORA_UTLPWD_FILES_V1").contains(entry("ORCL", "utl/ORCL", "Everyone", N)));
        assertTrue(tables.get("WIN_ORA_CTRL_FILES_V1").contains(entry("ORCL", "oradata/ORCL/control01.ctl", owner, C)));
        assertTrue(tables.get("WIN_ORA_CTRL_FILES_V1").contains(entry("ORCL", "oradata/ORCL/control01.ctl", "Everyone", N)));
        assertTrue(tables.get("WIN_ORA_CTRL_FILES_V1").contains(entry("ORCL", "oradata/ORCL/control02.ctl", "Everyone", R)));
        // the missing redo log keeps its one row, with Windows' "file not found"
        assertTrue(tables.get("WIN_ORA_REDO_FILES_V1").contains("ORCL\toradata/ORCL/redo02.log" + "\t".repeat(16) + "\t2"));

        // the second run finds the vault's entries younger than two hours and keeps them
        File vault = new File(work, "vault/oravault.enc");
        // The vault's bytes are kept so the second run can be shown not to rewrite it.
        byte[] vaultBytes = Files.readAllBytes(vault.toPath());
        Run second = start(ORACLE_PASSWORD, VAULT_PASSWORD);
        assertEquals(second.err, 0, second.exit);
        assertArrayEquals(vaultBytes, Files.readAllBytes(vault.toPath()));
        // The second run must print every table exactly as the first did.
        assertEquals(tables, second.tables());
    }

    @Test
    public void wrongPasswordOnAnEmptyVaultStopsWithTheLogonErrorAndTheNextRunRecovers() throws Exception {
        // The vault is empty, so the wrong password reaches the database logon and fails there.
        Run wrong = start("ORACLE_PASSWORD=wrong", VAULT_PASSWORD);
        assertEquals(1, wrong.exit);
        assertTrue(wrong.err, wrong.err.contains("Collector failed: ORA-01017: invalid username/password; logon denied"));
        // errors reach the client's monitor in its format
        assertTrue(wrong.err, wrong.err.contains("SECMON ERROR WARN: OraPassMaintainer.resetPassword() - credentials used for logging are incorrect\n"));
        // The failed run leaves its new vault behind for the next run to try.
        assertTrue(new File(work, "vault/oravault_new.enc").exists());

        // the failed run's script stays; the next run's script replaces it whole, however long it was
        File script = new File(work, "scripts/win.any.OracleQueriesV1/init.sql");
        // The failed run's script stays in place after it.
        byte[] written = Files.readAllBytes(script.toPath());
        // Lengthens the script so that a rewrite that did not truncate would leave a tail.
        Files.write(script.toPath(), "\nSELECT username FROM dba_users;".repeat(100).getBytes(), StandardOpenOption.APPEND);
        assertEquals(1, start("ORACLE_PASSWORD=wrong", VAULT_PASSWORD).exit);
        // Equal bytes show the file was rewritten from its start and cut to the new length.
        assertArrayEquals(written, Files.readAllBytes(script.toPath()));

        Run right = start(ORACLE_PASSWORD, VAULT_PASSWORD);
        assertEquals(right.err, 0, right.exit);
        assertEquals(27, right.tables().size());
        // Once the run succeeds, the new vault is gone.
        assertFalse(new File(work, "vault/oravault_new.enc").exists());
    }

    /**
     * Needs a POSIX file system.
     */
    private void chmod(String file, String perms) throws IOException {
        Files.setPosixFilePermissions(new File(work, file).toPath(), PosixFilePermissions.fromString(perms));
    }

    private String bsq(String file) throws Exception {
        File f = new File(work, file);
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()));
        return f.getAbsolutePath() + "|" + Base64.getEncoder().encodeToString(sha);
    }

    private static String entry(String sid, String file, String user, String rights) {
        // Builds a printed row with type 0 and error 0; split("") turns the rights into one column
        // per character. For example, F becomes fourteen "1" columns joined by tabs.
        return sid + "\t" + file + "\t" + user + "\t0\t" + String.join("\t", rights.split("")) + "\t0";
    }

    /** the table's rows, SID first, columns joined by '|' */
    private static void rows(Map<String, List<String>> tables, String table, String... expected) {
        // Row 0 holds the headings and is skipped.
        List<String> rows = tables.get(table);
        List<String> actual = new ArrayList<String>();
        for (String row : rows.subList(1, rows.size())) {
            actual.add(row.replace('\t', '|'));
        }
        // Compared as sets, so order does not matter; the count check below catches duplicates
        // that a set would hide.
        assertEquals(table, new TreeSet<String>(Arrays.asList(expected)), new TreeSet<String>(actual));
        assertEquals(table, expected.length, actual.size());
    }

    /** SID and FILE_NAME of the table's rows; each existing file has three access entries */
    private static void files(Map<String, List<String>> tables, String table, String... expected) {
        TreeSet<String> files = new TreeSet<String>();
        List<String> rows = tables.get(table);
        for (String row : rows.subList(1, rows.size())) {
            // The limit -1 keeps trailing empty columns.
            String[] cols = row.split("\t", -1);
            files.add(cols[0] + "|" + cols[1]);
        }
        assertEquals(table, new TreeSet<String>(Arrays.asList(expected)), files);
        // Each existing file has three access rows (owner, group and Everyone), while the missing
        // redo log keeps one row whose sixteen empty columns are followed by error 2. For the redo
        // table with three expected files: 3 × 2 + 1 = 7 rows.
        int missing = table.equals("WIN_ORA_REDO_FILES_V1") ? 1 : 0;
        assertEquals(table, 3 * (expected.length - missing) + missing, rows.size() - 1);
    }

    private Run start(String... parameters) throws Exception {
        // stubs/start is resolved against the test's working folder.
        List<String> cmd = new ArrayList<String>(Arrays.asList("bash", "stubs/start"));
        cmd.addAll(Arrays.asList(parameters));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("WINORA_WORK", work.getPath());
        // Output goes to files rather than pipes, so a full pipe cannot stall the process before
        // waitFor returns.
        File out = File.createTempFile("collector", ".out");
        File err = File.createTempFile("collector", ".err");
        pb.redirectOutput(out).redirectError(err);
        Run run = new Run();
        // Blocks until the process ends and keeps its exit code.
        run.exit = pb.start().waitFor();
        run.out = new String(Files.readAllBytes(out.toPath()));
        run.err = new String(Files.readAllBytes(err.toPath()));
        out.delete();
        err.delete();
        return run;
    }

    /**
     * One run's exit code, standard output and standard error.
     */
    private static class Run {
        int exit;
        String out;
        String err;

        /** table name to its printed lines: the headings, then the rows */
        Map<String, List<String>> tables() {
            // A LinkedHashMap keeps the printed order, which the check on the first table relies
            // on.
            Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
            List<String> lines = null;
            // The limit -1 keeps the empty lines that end tables.
            for (String line : out.split("\n", -1)) {
                if (line.startsWith("TABLE ")) {
                    lines = new ArrayList<String>();
                    // The table name is the second space-separated word of the TABLE line.
                    tables.put(line.split(" ")[1], lines);
                } else if (line.isEmpty()) {
                    // A blank line closes the current table, and lines outside any table are
                    // dropped.
                    lines = null;
                } else if (lines != null) {
                    lines.add(line);
                }
            }
            return tables;
        }
    }
}
