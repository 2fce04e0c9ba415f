package com.ibm.jacx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class VaultObfuscatorTest {

    /**
     * One helper for both directions, returning every byte written to the output.
     */
    private static byte[] run(boolean encrypt, String password, byte[] input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(input));
        if (encrypt) {
            new VaultObfuscator(password).encrypt(in, new DataOutputStream(out));
        } else {
            new VaultObfuscator(password).decrypt(in, new DataOutputStream(out));
        }
        return out.toByteArray();
    }

    @Test
    public void decryptsWithItsPasswordOnly() throws IOException {
        // Laid out like the vault entries OraPassMaintainerTest writes.
        String vault = "sid=ORCL\nORCL.user=tscm_user\nORCL.passphrase=A#1\nORCL.timestamp=1\n\n";
        byte[] encrypted = run(true, "vault2026", vault.getBytes());
        assertEquals(vault, new String(run(false, "vault2026", encrypted)));
        // Reaching fail means the wrong password was accepted; the IOException caught below is the
        // passing outcome.
        try {
            run(false, "vault2027", encrypted);
            fail("decrypted with another password");
        } catch (IOException expected) {
        }
    }
}
