/*
 * Checks WinUtility against the registry and service listing of the machine under stubs. It covers
 * value lookups under the Services key, started services by prefix and by exact name, registry
 * services by prefix, and the subkeys of a key.
 */
package com.ibm.jacx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import win.utils.NoSuchKeyException;

/**
 * Windows helpers on the stand-in machine's registry and "net start".
 */
public class WinUtilityTest {

    private static final String SERVICES = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services";

    private WinUtility wu = new WinUtility();

    private static List list(Iterator i) {
        List list = new ArrayList();
        while (i.hasNext()) {
            list.add(i.next());
        }
        return list;
    }

    @Test
    public void readsRegistryValuesWithoutRegardToTheNamesCase() throws Exception {
        assertEquals("ora92/bin\\ORACLE.EXE ORCL", wu.getRegValueData(SERVICES + "\\OracleServiceORCL", "ImagePath"));
        // The value name matches regardless of case.
        assertEquals("ora804/bin\\ORACLE80.EXE LEGACY", wu.getRegValueData(SERVICES + "\\OracleServiceLEGACY", "IMAGEPATH"));
        // A missing value on an existing key gives null, while a missing key throws
        // NoSuchKeyException.
        assertNull(wu.getRegValueData(SERVICES + "\\OracleServiceORCL", "ObjectName"));
        try {
            wu.getRegValueData(SERVICES + "\\OracleServiceNONE", "ImagePath");
            assertTrue("missing key read", false);
        } catch (NoSuchKeyException expected) {
        }
    }

    @Test
    public void listsServicesByPrefix() throws Exception {
        List started = list(wu.getStartedServices("OracleService"));
        assertEquals(2, started.size());
        // The lines keep the leading spaces that "net start" prints.
        assertTrue(started.contains("   OracleServiceORCL"));
        assertTrue(wu.isStarted("OracleServiceLEGACY"));
        // isStarted needs a whole service name, so the bare prefix is not started.
        assertFalse(wu.isStarted("OracleService"));
        // "net start" shows the name as it was given, in mixed case
        assertTrue(wu.isStartedService("OracleServiceORCL"));
        assertEquals(3, list(wu.getRegServices("Oracle")).size());
        // A null filter lists all four subkeys.
        assertEquals(4, list(wu.getSubKeys(SERVICES, null)).size());
    }
}
