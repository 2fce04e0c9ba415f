package com.ibm.jacx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jacx.util.VaultObfuscator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import win.any.OracleQueriesV1;

/**
 * Rotates the collector account's password of the stand-in 9.2 database through SQL*Plus and keeps
 * it in the vault.
 */
public class OraPassMaintainerTest {

    /**
     * The global name whose vault entry every test reads and writes.
     */
    private static final String DB = "ORCL.WORLD";
    /**
     * Given to the collector as ORACLE_PASSWORD in setup.
     */
    private static final String PARAMETER_PASSWORD = "tscm2026";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;
    private File vault;
    private File newVault;
    private OracleQueriesV1 collector = new OracleQueriesV1();

    /**
     * Copies the home into a fresh temporary folder for each test, so each test can change sqlplus
     * and the database without affecting the others.
     */
    @Before
    public void copyOracleHome() throws Exception {
        home = tmp.newFolder("ora92");
        Path from = Paths.get("stubs/machine/ora92");
        // Files.walk yields each folder before its contents and must be closed, hence
        // try-with-resources.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = home.toPath().resolve(from.relativize(p).toString());
                // The root already exists and is skipped. Any other folder is copied by Files.copy
                // as an empty folder, which lets its files be copied into it afterwards.
                if (!Files.isDirectory(to)) {
                    // COPY_ATTRIBUTES keeps the permissions, including the executable bit of the
                    // scripts under bin.
                    Files.copy(p, to, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // Both vault files sit in a vault folder that does not exist yet, so the first writer must
        // create it.
        vault = new File(tmp.getRoot(), "vault/oravault.enc");
        newVault = new File(tmp.getRoot(), "vault/oravault_new.enc");
        collector.setAttribute("ORACLE_PASSWORD", PARAMETER_PASSWORD);
        collector.setAttribute("VAULT_PASSWORD", "vault2026");
    }

    /**
     * A new maintainer for every call, so runs share only the files and the database. On a POSIX
     * file system the backslash is part of a file name, which matches the file named bin\sqlplus
     * that the hang test replaces in the home.
     */
    private OraPassMaintainer maintainer() {
        return new OraPassMaintainer(tmp.getRoot().getPath() + File.separator, null, vault, newVault, DB,
                collector, home.getPath() + "/bin\\");
    }

    /**
     * The entry for DB as user, password and timestamp, at indexes 0, 1 and 2, going by the
     * assertions below.
     */
    private String[] inVault(File file) {
        return (String[]) maintainer().getCredentialsFromVault(file.getPath()).get(DB);
    }

    private void writeVault(File file, String password, long timestamp) throws Exception {
        writeVault(file, entry(DB, password, timestamp));
    }

    /**
     * Plain-text form of one vault entry, ended by a blank line. For example, entry("X", "p", 5)
     * gives sid=X, X.user=tscm_user, X.passphrase=p and X.timestamp=5, followed by a blank line.
     */
    private static String entry(String sid, String password, long timestamp) {
        return "sid=" + sid + "\n" + sid + ".user=tscm_user\n" + sid + ".passphrase=" + password + "\n"
                + sid + ".timestamp=" + timestamp + "\n\n";
    }

    /**
     * Creates the parent folder, then encrypts the text under the same vault password the
     * collector is given in setup, so the maintainer reads the file as its own.
     */
    private void writeVault(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        new VaultObfuscator("vault2026").encrypt(new DataInputStream(new ByteArrayInputStream(text.getBytes())), out);
        out.close();
    }

    /** the password the database holds for the collector's account */
    private String accountPassword() throws Exception {
        try (Connection c = database()) {
            // Reads the account row from the database directly, independent of anything the
            // maintainer logged.
            ResultSet rs = c.createStatement().executeQuery("SELECT password FROM standin_accounts WHERE username = 'TSCM_USER'");
            rs.next();
            return rs.getString(1);
        }
    }

    private Connection database() throws Exception {
        // The H2 database lives in the copied home's database folder, in a file named after DB.
        return DriverManager.getConnection("jdbc:h2:" + home.getAbsolutePath() + "/database/" + DB, "sa", "");
    }

    @Test
    public void firstRunCreatesTheVaultThenKeepsItsPasswordForTwoHours() throws Exception {
        // No vault exists yet, so this run creates it with a new 30-character password and removes
        // the new vault once done.
        maintainer().resetPassword(DB);
        String[] first = inVault(vault);
        assertEquals("tscm_user", first[0]);
        assertEquals(30, first[1].length());
        assertEquals(first[1], accountPassword());
        assertFalse(newVault.exists());

        // An entry younger than two hours is kept, so the password stays the same.
        maintainer().resetPassword(DB);
        assertEquals(first[1], inVault(vault)[1]);
        assertEquals(first[1], accountPassword());

        // Backdating the entry by three hours makes the next run due to rotate, and the rotation
        // must refresh the timestamp.
        long threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
        writeVault(vault, first[1], threeHoursAgo);
        maintainer().resetPassword(DB);
        String[] rotated = inVault(vault);
        assertNotEquals(first[1], rotated[1]);
        assertEquals(rotated[1], accountPassword());
        assertTrue(Long.parseLong(rotated[2]) > threeHoursAgo);
    }

    @Test
    public void leftoverNewVaultIsTriedFirstAndTheVaultAfter() throws Exception {
        maintainer().resetPassword(DB);
        String inForce = accountPassword();
        long threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000;

        // a reset that stopped before its ALTER USER: the new vault's password was never set
        writeVault(vault, inForce, threeHoursAgo);
        // The new vault's password was never set in the database. The reset still succeeds, so the
        // vault's password must be tried after the new vault's fails.
        writeVault(newVault, "ANEVERSETPASSWORD", System.currentTimeMillis());
        maintainer().resetPassword(DB);
        String reset = accountPassword();
        assertNotEquals(inForce, reset);
        assertEquals(reset, inVault(vault)[1]);
        assertFalse(newVault.exists());

        // a reset that stopped after its ALTER USER: the new vault holds the password in force
        writeVault(vault, inForce, threeHoursAgo);
        // This time the new vault holds the password in force, so the run logs on with it and
        // rotates from there.
        writeVault(newVault, reset, System.currentTimeMillis());
        maintainer().resetPassword(DB);
        assertNotEquals(reset, accountPassword());
        assertEquals(accountPassword(), inVault(vault)[1]);
        assertFalse(newVault.exists());
    }

    @Test
    public void nothingIsResetWhileTheSidsEntryIsYoungOrWhenTheNewVaultCannotBeWritten() throws Exception {
        maintainer().resetPassword(DB);
        String inForce = accountPassword();
        long threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000;

        // another instance's stale entry, kept or carried over changed from a leftover new vault,
        // does not make this instance's young one due
        String young = entry(DB, inForce, System.currentTimeMillis());
        // The other SID's three-hour-old entry sits beside DB's young one, and DB's password must
        // still stay as it is.
        writeVault(vault, young + entry("LEGACY.EXAMPLE", "OTHER", threeHoursAgo));
        maintainer().resetPassword(DB);
        assertEquals(inForce, accountPassword());
        assertEquals(inForce, inVault(vault)[1]);
        // A leftover new vault that changes only the other SID's entry must not trigger a reset
        // either.
        writeVault(newVault, young + entry("LEGACY.EXAMPLE", "NEWER", System.currentTimeMillis()));
        maintainer().resetPassword(DB);
        assertEquals(inForce, accountPassword());
        assertEquals(inForce, inVault(vault)[1]);

        // a vault whose folder cannot be made keeps the password in force
        vault = new File(tmp.getRoot(), "missing/vault/oravault.enc");
        // Both vault paths now lie under a folder tree that does not exist.
        newVault = new File(tmp.getRoot(), "missing/vault/oravault_new.enc");
        // The parameter now carries the password in force, so the password stays unchanged.
        collector.setAttribute("ORACLE_PASSWORD", inForce);
        maintainer().resetPassword(DB);
        assertEquals(inForce, accountPassword());
    }

    @Test
    public void aHungSqlPlusFailsAndAnExpiredPasswordIsChangedAtLogon() throws Exception {
        // a SQL*Plus that hangs on its first start: the reset is tried again, and the vault holds
        // what was set
        File sqlplus = new File(home, "bin\\sqlplus");
        // The real program is kept beside the script under a .real suffix.
        assertTrue(sqlplus.renameTo(new File(home, "bin\\sqlplus.real")));
        // The first start creates the .hung folder and sleeps for 60 seconds. Later starts find
        // that folder, so mkdir fails and the real sqlplus runs with the same arguments. Only the
        // first start hangs.
        Files.write(sqlplus.toPath(), ("#!/bin/sh\nmkdir \"$0.hung\" 2>/dev/null && exec sleep 60\n"
                + "exec \"$0.real\" \"$@\"\n").getBytes());
        // Files.write creates the script without the executable bit.
        sqlplus.setExecutable(true);
        maintainer().resetPassword(DB);
        assertEquals(accountPassword(), inVault(vault)[1]);

        try (Connection c = database()) {
            // Marks every account as expired, so the next logon has to change the password.
            c.createStatement().executeUpdate("UPDATE standin_accounts SET expired = 'Y'");
        }
        long threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
        // Backdates the entry so this run is due to rotate while the password is expired.
        writeVault(vault, inVault(vault)[1], threeHoursAgo);
        maintainer().resetPassword(DB);
        assertEquals(accountPassword(), inVault(vault)[1]);
        assertFalse(newVault.exists());
    }
}
