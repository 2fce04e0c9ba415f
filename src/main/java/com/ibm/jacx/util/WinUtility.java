package com.ibm.jacx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import win.utils.NoSuchKeyException;
import win.utils.NoSuchValueException;
import win.utils.RegistryException;
import win.utils.RegistryKey;

/**
 *
 * Utility class for Windows specific operations
 *
 */
public class WinUtility {

    private static final Logger log = Logger.getLogger(WinUtility.class);
    private static final String CMD_NET_START = "net start";
    /**
     * getStartedServices keeps only lines that open with these three spaces followed by the
     * prefix.
     */
    private static final String PREFIX_NET_START = "   ";
    private static final String HKEY_SERVICES =
        "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services";
    private static final String EMPTY = "";

    /**
     * return values
     *
     * @param name subkeyName
     * @param prefix value
     * @throws NoSuchKeyException if it fails
     * @throws RegistryException if it fails
     * @return values
     */
    public HashMap getRegValues(String name, String prefix) throws NoSuchKeyException, RegistryException {
        if(log.isDebugEnabled()) {
            log.debug("WinUtility - getRegValues() - keyName: '" + name + "', prefix: '" + prefix + "'");
        }
        RegistryKey key = new RegistryKey(name);
        HashMap returnValue = new HashMap();
        // A null prefix selects every value. The prefix test is case-sensitive.
        if(prefix == null) {
            prefix = EMPTY;
        }
        for (Enumeration e = key.valueElements(); e.hasMoreElements();){
            String value = (String)e.nextElement();
            if(!value.startsWith(prefix)) {
                continue;
            }
            String data = null;
            try {
                data = key.getStringValue(value);
            }
            catch(NoSuchValueException nsve) {
                // When getStringValue throws NoSuchValueException, the value is still recorded,
                // with empty data.
                data = EMPTY;
            }
            returnValue.put(value, data);
        }
        return returnValue;
    }

    /**
     * @param keyName key name
     * @param valueName value name to get data from
     * @return returns data for a value name from a key
     * @throws RegistryException if it fails
     * @throws NoSuchKeyException if it fails
     */
    public String getRegValueData(String keyName, String valueName) throws NoSuchKeyException, RegistryException {
        HashMap regValues = getRegValues(keyName, EMPTY);
        // Registry value names are case-insensitive, while valueElements reports each name as it
        // was created ("ImagePath"). Unknown names give null.
        for (Iterator names = regValues.keySet().iterator(); names.hasNext();) {
            String name = (String)names.next();
            if (name.equalsIgnoreCase(valueName)) {
                return (String)regValues.get(name);
            }
        }
        return null;
    }

    /**
     * Returns all windows services from registry starting with the specified prefix
     *
     * @param prefix value
     * @return windows services from registry
     * @throws RegistryException if it fails
     * @throws NoSuchKeyException if it fails
     */
    public Iterator getRegServices(String prefix) throws NoSuchKeyException, RegistryException {
        return getSubKeys(HKEY_SERVICES, prefix);
    }

    /**
     * Return subkeys names
     *
     * @param name   subkey name to get names from
     * @param prefix values
     * @return return values
     * @throws NoSuchKeyException if it fails
     * @throws RegistryException if it fails
     */
    public Iterator getSubKeys(String name, String prefix) throws NoSuchKeyException, RegistryException {
        if(log.isDebugEnabled()) {
            log.debug("WinUtility - getSubKeys() - keyName: '" + name + "', prefix: '" + prefix + "'");
        }
        RegistryKey key = new RegistryKey(name);
        List returnValue = new ArrayList();
        // A null prefix selects every subkey. The prefix is compared case-sensitively with
        // getName().
        if(prefix == null) {
            prefix = EMPTY;
        }
        for (Enumeration e = key.getSubKeys(); e.hasMoreElements();){
            String subKey = ((RegistryKey)e.nextElement()).getName();
            if(!subKey.startsWith(prefix)) {
                continue;
            }
            returnValue.add(subKey);
        }
        return returnValue.iterator();
    }

    /**
     * Returns windows services somehow displayed in "net start" command starting
     * with the specified prefix
     *
     * @param prefix value
     * @return windows services
     * @throws IOException if it fails
     */
    public Iterator getStartedServices(String prefix) throws IOException {
        if(log.isDebugEnabled()) {
            log.debug("WinUtility - getStartedServices() - keyName: '" + prefix + "'");
        }
        Process process = null;
        BufferedReader in = null;
        String line = null;
        List lines = new ArrayList();
        if(prefix == null) {
            prefix = EMPTY;
        }
        try {
            process = Runtime.getRuntime().exec(CMD_NET_START);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Prepending the three spaces restricts matches to indented lines.
            prefix = PREFIX_NET_START+prefix;
            while ((line = in.readLine()) != null) {
                // With an empty prefix a line of only spaces would still pass startsWith, so the
                // trim test drops blank lines.
                if(!line.startsWith(prefix) || line.trim().length() <= 0) {
                    continue;
                }
                lines.add(line);
            }
            // Returned lines keep their leading spaces; isStarted trims them.
            return lines.iterator();
        }
        finally {
            if (in != null) {
                in.close();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns if service somehow is displayed in "net start" command
     *
     * @param srvName service name
     * @return returns if service somehow is displayed in "net start" command
     * @throws IOException if it fails
     */
    public boolean isStartedService(String srvName) throws IOException {
        Process process = null;
        BufferedReader in = null;
        String line = null;
        boolean result = false;
        try {
            process = Runtime.getRuntime().exec(CMD_NET_START);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = in.readLine()) != null) {
                // The name is compared with the line end without regard to case. A longer name
                // with the same ending matches too.
                if(!line.toUpperCase().endsWith(srvName.toUpperCase())) {
                    continue;
                }
                result = true;
                break;
            }
            return result;
        }
        finally {
            if (in != null) {
                in.close();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns content of service somehow is displayed in "net start" command
     *
     * @param srvName service name
     * @return returns if service somehow is displayed in "net start" command
     * @throws IOException if it fails
     */
    public boolean isStarted(String srvName) throws IOException {
        // The name doubles as prefix to narrow the list before the exact, case-sensitive
        // comparison after trimming. Unlike isStartedService, a name that only ends a listed one
        // does not count.
        Iterator iter = getStartedServices(srvName);
        String iterVal = null;
        while(iter.hasNext()) {
            iterVal = ((String)iter.next()).trim();
            if(srvName.equals(iterVal)) {
                return true;
            }
        }
        return false;
    }

}
