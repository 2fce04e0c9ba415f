package com.ibm.jacx.db;

import any.common.CollectorException;

import com.ibm.jacx.util.WinUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This collector finds Oracle instances from started Windows services named OracleService*, their
 * registry ImagePath, and listener.ora and tnsnames.ora, and runs SQL*Plus scripts against them.
 */
public abstract class WinOraCollector extends OracleCollector {

    private static final Logger log = Logger.getLogger(WinOraCollector.class);
    private static final String M_INIT = "WinOraCollector.init() - ";
    private static final String M_EXECUTE_QUERY = "WinOraCollector.executeQuery() - ";
    private static final String M_GET_ORA_INSTANCE_NAME = "WinOraCollector.getOraInstanceName() - ";
    private static final String MSG_ORA_LISTENER_NOT_EXISTS = "Oracle listener configuration file is missing: ";
    private static final String MSG_SERVICE_ACCESS_FAILURE = "Access to windows Oracle services failed or returned invalid results: ";
    private static final String SYSTEM_USR_DIR = System.getProperty("user.dir");
    private static final String[] COMPATIBLE_OS = { "Windows" };
    private static final String HKEY_ORA_SERVICE = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\OracleService";
    private static final String VAL_IMAGE_PATH = "ImagePath";
    private static final String SCRIPTS = "scripts";
    private static final String ORA_SERVICE = "OracleService";
    private static final String SQL_VERSION_FILE = "getOraVersion.sql";
    private static final String SQL_VERSION_FILE_CONTENT = "exit;";
    private static final String EXEC_SQL_CMD = "sqlplus \"{0}@{1}\" @";
    private static final String EXEC_SQL_NOLOG_CMD = "sqlplus /NOLOG @";
    private static final String ORA_LISTENER = "network\\admin\\listener.ora";
    private static final String ORA_TNSNAMES = "network\\admin\\tnsnames.ora";
    private static final String SID_NAME = "(SID_NAME = ";
    private static final String RW = "rw";
    /**
     * This ends with a separator so script names can be appended directly.
     */
    private static final String TEMP = ("temp" + File.separator);
    private static final String RIGHT_PARENTHESIS = ")";
    private static final String BACKSLASH = "\\";
    private static final String EMPTY = "";
    private static final String BLANK = " ";
    // password vault constants
    public static final String SID = "sid";
    public static final String USR = "user";
    public static final String PW = "passphrase";
    public static final String VAULT_FILE_ORA = "oravault";
    public static final String VAULT_FILE_SUFFIX = ".enc";
    /**
     * This begins with a separator so it can be appended directly to user.dir.
     */
    public static final String VAULT_DIR = File.separator + "vault";


    private static final String LOGIN_ERROR_MARKER = "ERROR:";
    private File sqlGetVersionFile;
    private String sqlExecDir;
    private String sqlExecTempDir;

    /**
     * Keys are instance identifiers and values are String arrays holding the user in index 0 and
     * the password in index 1.
     */
    private HashMap vault;


    /**
     * @see com.ibm.jacx.db.OracleCollector#init()
     */
    protected void init() throws IOException, CollectorException {
        // The superclass initialization runs before any Windows-specific setup.
        super.init();

        if (log.isDebugEnabled()) {
            log.debug(M_INIT + "starting Windows specific initialization ...");
        }

        // working directory for the SQL scripts
        sqlExecDir = SYSTEM_USR_DIR + File.separator + SCRIPTS
                + File.separator + this.getClass().getName() + File.separator;
        setAttribute("CTXT_DEFAULT_WORKING_DIR", sqlExecDir);
        if (log.isDebugEnabled()) {
            log.debug(M_INIT + "current working directory: " + sqlExecDir);
        }

        /**************************************************************
         * log JVM and security provider details
         **************************************************************/
        if (log.isDebugEnabled()) {
            String info[] = {
                    System.getProperty("java.vm.vendor"),
                    System.getProperty("java.vm.name"),
                    System.getProperty("java.vm.version") };

            log.debug(M_INIT + info[0] + " " + info[1] + " " + info[2]);
            Provider providers[] = Security.getProviders();
            if (providers.length != 0) {
                for (int i = 0; i < providers.length; i++) {
                    log.debug(M_INIT + "jce provider: " + providers[i].getName());
                }
            } else {
                log.debug(M_INIT + "no jce provider found");
            }

            log.debug(M_INIT + "retrieving JceUtility instance...");
        }


        /*************************************************************
         * retrieve all running Oracle services
         *************************************************************/
        WinUtility wu = new WinUtility();
        ArrayList svcList = new ArrayList();
        try {
            Iterator services = wu.getStartedServices(ORA_SERVICE);
            String svcName = null;
            while (services.hasNext()) {
                svcName = ((String) services.next()).trim();
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "ServiceName: " + svcName);
                }
                // This strips the "OracleService" prefix, so "OracleServiceORCL" becomes "ORCL". A
                // shorter name throws StringIndexOutOfBoundsException, which the Throwable handler
                // turns into an IOException.
                svcList.add(svcName.substring(ORA_SERVICE.length(), svcName.length()));
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "add started service: '"
                            + svcName.substring(ORA_SERVICE.length(), svcName.length()) + "'");
                }
            }

            // create sql file and store it on hard disk
            this.sqlGetVersionFile = new File(sqlExecDir + SQL_VERSION_FILE);
            // if the path of the script is longer than 79 characters, the scripts
            // are relocated from 'sqlExecDir' to 'sqlExecTempDir'
            int qualifierLen = -1;
            if ((qualifierLen = sqlGetVersionFile.getAbsolutePath().length()) > 79) {
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "NOTE: length of '"
                            + sqlGetVersionFile.getAbsolutePath()
                            + "' is longer than 79 characters (" + qualifierLen + ")");
                }
                // if length is longer than 79 characters, get temporary directory and store files there
                String tempDir = null;

                String cmd[] = new String[3];
                if ((System.getProperty("os.name")).equals("Windows 95")) {
                    cmd[0] = "command.com";
                    cmd[1] = "/C";
                    cmd[2] = "echo %SystemDrive%";
                } else {
                    cmd[0] = "cmd.exe";
                    cmd[1] = "/C";
                    cmd[2] = "echo %SystemDrive%";
                }
                Process p = Runtime.getRuntime().exec(cmd);
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                // The last output line that contains a colon wins. If none does, tempDir stays
                // null, the endsWith call below throws, and init fails through the handler below.
                while ((line = br.readLine()) != null) {
                    if (line.indexOf(":") != -1) {
                        tempDir = line; // ... a drive letter !
                    }
                }
                br.close();
                p.destroy();
                if (!tempDir.endsWith(File.separator)) {
                    tempDir = tempDir + File.separator;
                }
                sqlExecTempDir = tempDir + TEMP;
                // With drive "C:\" this tries "C:\temp\" and falls back to the drive root "C:\"
                // when that directory does not exist.
                if (!(new File(sqlExecTempDir)).exists()) {
                    sqlExecTempDir = tempDir;
                }
                // store the temporary dir under 'CTXT_TEMPORARY_WORKING_DIR'
                setAttribute("CTXT_TEMPORARY_WORKING_DIR", sqlExecTempDir);
                this.sqlGetVersionFile = new File(sqlExecTempDir + SQL_VERSION_FILE);
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "substitute '"
                            + sqlExecDir + "' with '" + sqlExecTempDir + "' to create temporary SQL files");
                }
            }

            // "rw" creates the file if it is missing but does not truncate it, so an older,
            // longer file is cut before "exit;" is written.
            RandomAccessFile raf = new RandomAccessFile(sqlGetVersionFile, RW);
            raf.setLength(0);
            raf.writeBytes(SQL_VERSION_FILE_CONTENT);
            raf.close();
            if (log.isDebugEnabled()) {
                log.debug(M_INIT + "content of version verification command file '"
                        + sqlGetVersionFile.getAbsolutePath() + "':" + "\n" + "\n"
                        + SQL_VERSION_FILE_CONTENT + "\n");
            }

            /*****************************************************************
             * loop over all started Oracle services and create a SID array
             *****************************************************************/
            this.activeSID = new String[svcList.size()][8];

            // An empty service list ends init here, and the handler below rethrows it as an
            // IOException.
            if (this.activeSID.length == 0) {
                throw new Exception("There is no active instances of the Oracle Database on the system");
            }

            String serviceName = null;
            String servicePath = null;
            for (int i = 0; i < svcList.size(); i++) {
                serviceName = (String) svcList.get(i);
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "examining Windows Oracle instance service: '" + serviceName + "'");
                }
                servicePath = wu.getRegValueData(HKEY_ORA_SERVICE + serviceName.toUpperCase(), VAL_IMAGE_PATH);

                // activeSID slots:
                //  0 - SID,
                //  1 - ORACLE_HOME - from ORACLE binaries,
                //  2 - ORACLE_BIN  - from ORACLE binaries
                //  4 - global_name - from tnsnames.ora | listener.ora
                //  6 - Oracle release
                String oraBinHome = null;
                // This keeps everything up to and including the last backslash of ImagePath. For
                // example, "C:\ora\bin\ORACLE.EXE ORCL" gives "C:\ora\bin\".
                oraBinHome = servicePath.substring(0, servicePath.lastIndexOf(BACKSLASH) + 1);
                this.activeSID[i][2] = oraBinHome;
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "'" + serviceName
                            + "' binary home directory: '" + oraBinHome + "'");
                }

                String oraHome = null;
                // This removes the last four characters, assumed to be "bin\". "C:\ora\bin\"
                // becomes "C:\ora\". The directory name itself is not checked.
                oraHome = oraBinHome.substring(0, oraBinHome.length() - "bin\\".length());
                this.activeSID[i][1] = oraHome;
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "'" + serviceName
                            + "' home directory: '" + oraHome + "'");
                }

                String instanceName = getOraInstanceName(oraHome + ORA_LISTENER, serviceName);
                this.activeSID[i][0] = instanceName;
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "real instance name for '" + serviceName + "' is '" + instanceName + "'");
                }

                String global_name = null;
                HashMap tnsNames = getTNSGlobalNames(oraHome + ORA_TNSNAMES);
                if (tnsNames.containsKey(this.activeSID[i][0])) {
                    global_name = (String) tnsNames.get(instanceName);
                }
                // tnsnames.ora takes precedence over listener.ora. If neither has the instance,
                // slot 4 stays null and executeQuery falls back to the SID.
                if (global_name == null) {
                    HashMap listenerNames = getListenerGlobalNames(oraHome + ORA_LISTENER);
                    if (listenerNames.containsKey(this.activeSID[i][0])) {
                        global_name = (String) listenerNames.get(instanceName);
                    }
                }
                this.activeSID[i][4] = global_name;

                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + ((global_name == null) ? "no global name found "
                            : ("global name = '" + global_name + "' ")) + "in '" + oraHome + ORA_TNSNAMES + "'");
                    log.debug(M_INIT + "start cmd execution '" + oraBinHome + EXEC_SQL_NOLOG_CMD
                            + sqlGetVersionFile.getAbsolutePath() + "'");
                }

                // The script only exits, so sqlplus /NOLOG produces just its startup output, from
                // which getOraInstanceRelease reads the release.
                Iterator out = exec(oraBinHome + EXEC_SQL_NOLOG_CMD + sqlGetVersionFile.getAbsolutePath());
                this.activeSID[i][6] = getOraInstanceRelease(out);
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "'" + instanceName + "' is based on Oracle release '" + this.activeSID[i][6] + "'");
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(M_INIT + "found instances");
                for (int i = 0; i < this.activeSID.length; i++) {
                    log.debug(Arrays.asList(this.activeSID[i]));
                    // In debug mode every instance row is also printed to standard output.
                    System.out.println(Arrays.asList(this.activeSID[i]));
                }
            }
        } catch (Throwable t) {
            if (log.isDebugEnabled()) {
                log.debug(M_INIT + MSG_SERVICE_ACCESS_FAILURE, t);
            }
            throw new IOException(M_INIT + MSG_SERVICE_ACCESS_FAILURE + t.getMessage());
        }
        finally {
            // The version script is only needed during init, so it is removed whether detection
            // succeeded or not.
            if ((sqlGetVersionFile != null) && sqlGetVersionFile.exists()) {
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "cleanup - deleting file '" + sqlGetVersionFile.getAbsolutePath() + "'");
                }
                sqlGetVersionFile.delete();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "cleanup - file has already been deleted '" + sqlGetVersionFile + "'");
                }
            }
        }
    }

    /**
     * Looks up the SID_NAME in listener.ora that matches the service name, ignoring case.
     *
     * @param oraListener path of listener.ora
     * @param iid instance name taken from the service name
     * @return the SID as written in listener.ora, or iid if none matches
     * @throws IOException
     */
    private String getOraInstanceName(String oraListener, String iid) throws IOException {
        // read listener.ora SID names
        if ((new File(oraListener)).exists()) {
            Iterator listenerIter = readFile(oraListener, true);
            String listenerBuf = null;
            while (listenerIter.hasNext()) {
                listenerBuf = (String) listenerIter.next();
            
                if (listenerBuf.indexOf(SID_NAME) != -1) {
                // a SID name has been found !
                    String sid = (listenerBuf.substring((listenerBuf.indexOf(SID_NAME) + SID_NAME.length()), (listenerBuf.indexOf(RIGHT_PARENTHESIS)))).trim();
                    // Case is ignored, but the listener.ora spelling is returned, so service ORCL
                    // can yield "orcl".
                    if (sid.toLowerCase().equals(iid.toLowerCase())) {
                    // this is the matching SID !!!
                        return sid;
                    }
                }
            }
            // no matching SID_NAME is defined
            return iid;
        } else {
            if (log.isDebugEnabled()) {
                log.debug(M_GET_ORA_INSTANCE_NAME + MSG_ORA_LISTENER_NOT_EXISTS + oraListener);
            }
            return iid;
        }
    }

    
    /**
     * Runs an SQL script against an Oracle instance, trying the vault credentials
     * first and the collector parameters last.
     *
     * @param sql path of the SQL script
     * @param db instance description as stored in activeSID
     * @throws IOException if the last attempt still reports errors
     */
    protected void executeQuery(String sql, String db[]) throws IOException {

        // db follows the activeSID layout: slot 0 is the SID, slot 2 the binary directory with a
        // trailing backslash, slot 4 the global name or null.
    // internal vars
        String password[] = null;
        String bin = db[2];
        String msg;
        // instance identifier: the global name if known, otherwise the SID
        String instanceId = db[4] == null ? db[0] : db[4];

        // paths of the vault file and of the new vault file
        String vf = SYSTEM_USR_DIR + WinOraCollector.VAULT_DIR + File.separator + WinOraCollector.VAULT_FILE_ORA + WinOraCollector.VAULT_FILE_SUFFIX;
        String vf_new = SYSTEM_USR_DIR + WinOraCollector.VAULT_DIR + File.separator + WinOraCollector.VAULT_FILE_ORA + "_new" + WinOraCollector.VAULT_FILE_SUFFIX;
        OraPassMaintainer opm = new OraPassMaintainer(sqlExecDir, sqlExecTempDir, new File(vf), new File(vf_new), instanceId, this, bin);
        // This is called once before any attempt, with the same identifier used for the vault
        // lookups.
        opm.resetPassword(instanceId);

        // up to four attempts, each with credentials from a different source
        for (int i = 0; i < 4; i++) {
            switch(i) {
                case 0:
                    // first time get password from vault and try to connect with it
                    if (log.isDebugEnabled()) {
                        log.debug(M_EXECUTE_QUERY + "Gathering data from: " + vf);
                    }
                    vault = opm.getCredentialsFromVault(vf);
                    password = (String[]) vault.get(instanceId);
                    break;
                case 1:
                    // second time get password from vault and try to connect with it
                    if (log.isDebugEnabled()) {
                        log.debug(M_EXECUTE_QUERY + "Gathering data from: " + vf + " for the second time");
                    }
                    vault = opm.getCredentialsFromVault(vf);
                    password = (String[]) vault.get(instanceId);
                    break;
                case 2:
                    // third time get password from the new vault and try to connect with it
                    if (log.isDebugEnabled()) {
                        log.debug(M_EXECUTE_QUERY + "Gathering data from: " + vf_new);
                    }
                    vault = opm.getCredentialsFromVault(vf_new);
                    password = (String[]) vault.get(instanceId);
                    break;
                case 3:
                    // at the end, use the password from the collector parameters
                    if (log.isDebugEnabled()) {
                        log.debug(M_EXECUTE_QUERY + "Gathering data from collector parameters");
                    }
                    password = new String[] {"TSCM_USER", getAttribute("ORACLE_PASSWORD").toString()};
                    break;
            }

            // If the vault has no entry for instanceId, this attempt uses the collector parameter with
            // user TSCM_USER instead.
            if (password==null) {
                if (log.isDebugEnabled()) {
                    log.debug(M_EXECUTE_QUERY + "Gathering data from collector parameters");
                }
                password = new String[] {"TSCM_USER", getAttribute("ORACLE_PASSWORD").toString()};
            }
    
            // do the retrieval procedure
            String cmd = MessageFormat.format(WinOraCollector.EXEC_SQL_CMD, password[0], instanceId);
            String cmd1 = bin + cmd + sql;
            if (log.isDebugEnabled()) {
                if (!"".equals(password[1])) {
                    cmd = MessageFormat.format(WinOraCollector.EXEC_SQL_CMD, password[0], instanceId);
                }
                log.debug(M_EXECUTE_QUERY + bin + cmd + sql);
            }
            Iterator out1 = secureExec(cmd1, password[1]);
            boolean sqlError = false;
            String sbBuf = "";
            String inputLine = null;
            int errPos;
            while (out1.hasNext()) {
            /**
            * search for occurrences of ERROR: code in each line
            * and save all these lines and error codes to the Exception
            **/
                inputLine = (String) out1.next();
        
                // The line that follows a standalone marker is taken as the error text. It is
                // consumed here without being checked for a marker itself. A marker on the very
                // last line leaves nothing appended, so that attempt counts as a success.
                if (sqlError) {
                // if sqlError has been determined to be true during the
                // previous iteration, than this is recognized as being
                // the error code and so has to be appended to the error
                // message string
                    sbBuf += inputLine + " | ";

                // reset sqlError flag after use
                    sqlError = false;

                    continue;
                }

                // The marker counts only when it stands alone: the character before it must be a
                // space or the line start, and the one after it a space or the line end. "ERROR:"
                // at the start of a line counts, "ERROR:ORA-1017" does not. isSpaceChar treats a
                // tab as not a space, and only the first "ERROR:" in a line is examined.
                if ((errPos = inputLine.indexOf(LOGIN_ERROR_MARKER)) != -1) {
                //the following error might occur:
                //ERROR: --> connect has not yet been established !
                    boolean preceedingWhitespace = false;
                    boolean postceedingWhitespace = false;

                // check if the char succeeding the marker an SQLPLUS internal
                // error exists (i.e. the character following the ERROR: marker
                // is not a whitespace as e.g. in ERROR:ORA-4512 or ERROR:PLS=...)
                    if (inputLine.length() > (errPos + LOGIN_ERROR_MARKER.length())) {
                        if (Character.isSpaceChar(inputLine.charAt(errPos + LOGIN_ERROR_MARKER.length()))) {
                    // char succeeding LOGIN_ERROR_MARKER is a space character
                            postceedingWhitespace = true;
                        } else {
                    // char succeeding LOGIN_ERROR_MARKER is NOT a space character
                            postceedingWhitespace = false;
                        }
                    } else {
                // a character succeeding the marker does not exist, so we can
                // assume that postceedingWhitespace need not be checked
                        postceedingWhitespace = true;
                    }

                    if (errPos > 0) {
                        if (Character.isSpaceChar(inputLine.charAt(errPos - 1))) {
                    // char preceeding LOGIN_ERROR_MARKER is a space character
                            preceedingWhitespace = true;
                        } else {
                    // char preceeding LOGIN_ERROR_MARKER is NOT a space character
                            preceedingWhitespace = false;
                        }
                    } else {
                // in case the marker ist the first char in the error message
                // we can set preceeding whitespace to be true
                        preceedingWhitespace = true;
                    }

                    if (preceedingWhitespace && postceedingWhitespace) {
                // set sqlError flag
                        sqlError = true;
                    }
                }
            }
            if (sbBuf.length() > 0) {
                // This drops the trailing separator, so two error lines A and B give "A | B".
                sbBuf = sbBuf.substring(0, sbBuf.length() - (" | ".length()));

                msg = sbBuf;
                log.error(M_EXECUTE_QUERY + msg);
                // Only the fourth attempt raises. Errors from attempts 0 to 2 are logged and the
                // next credential source is tried.
                if (i == 3) {
                    throw new IOException(msg);
                }
            } else {
                // No collected error line means the query succeeded, so later credential sources
                // are never tried.
                break;
            }
        }
    }

    /**
     * @return the operating systems this collector supports
     */
    public String[] getCompatibleOS() {
        // The shared static array is returned, so a caller that changes it changes it for every
        // instance.
        return COMPATIBLE_OS;
    }
}
