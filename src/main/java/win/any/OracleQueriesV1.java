/*
 * Builds a SQL*Plus script for each Oracle SID that has compatible activities, runs it and removes
 * it again. The static block fixes the table list, with the incident log table first and then the
 * table of each activity that has one. init() stores the first value of each password parameter as
 * an attribute and calls super.init() before asking for the SIDs and their activities. It then
 * prepares the incidents message and shares it as an attribute. For each SID it writes a fixed
 * session preamble plus every activity command, each wrapped in a spool to its own file, into
 * init.sql, passes it to executeQuery and deletes it.
 */
package win.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.ParameterParser;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.SequenceCollector;
import com.ibm.jacx.db.WinOraCollector;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import win.any.oracle.activities.ArchiveFilesV1;
import win.any.oracle.activities.ArchiveV1;
import win.any.oracle.activities.AuditOptionV1;
import win.any.oracle.activities.BsqFilesV1;
import win.any.oracle.activities.ColPrivsV1;
import win.any.oracle.activities.ConfigFilesV1;
import win.any.oracle.activities.ControlFilesV1;
import win.any.oracle.activities.DataFilesV1;
import win.any.oracle.activities.ParameterV1;
import win.any.oracle.activities.ProfileSettingsV1;
import win.any.oracle.activities.PwFileUsersV1;
import win.any.oracle.activities.RedoFilesV1;
import win.any.oracle.activities.RolePrivsV1;
import win.any.oracle.activities.RolePwdRequiredV1;
import win.any.oracle.activities.RollbackFilesV1;
import win.any.oracle.activities.SqlplusProductProfileV1;
import win.any.oracle.activities.StandardUsersV2;
import win.any.oracle.activities.SynonymV1;
import win.any.oracle.activities.SysPrivsV1;
import win.any.oracle.activities.TabPrivsV1;
import win.any.oracle.activities.TemporaryFilesV1;
import win.any.oracle.activities.UserProfileV1;
import win.any.oracle.activities.UserPwdExternalV2;
import win.any.oracle.activities.UtlPrivsV1;
import win.any.oracle.activities.UtlpwdFilesV1;
import win.any.oracle.activities.VersionV1;

/**
 * <pre>
 *
 * OracleQueriesV1
 *   The collector sends structured queries to running Oracle instances and
 *   checks for keywords in 'listener.ora' and 'sqlnet.ora' files.
 *
 * </pre>
 */
public class OracleQueriesV1 extends WinOraCollector {

  private static final int RELEASE = 3;

  private static Logger log = Logger.getLogger(OracleQueriesV1.class);

  private static final String M_INIT
    = "OracleQueriesV1.init() - ";

  /**
   * The description of the collector
   */
  private static final String DESCRIPTION =
    "HH: The collector sends structured queries to running "+
    "Oracle instances and checks for keywords in "+
    "'listener.ora' and 'sqlnet.ora' files.";
  /**
   * collector parameters
   */
  private static final String[] PARAMETERS = {
      "ORACLE_PASSWORD",
      "VAULT_PASSWORD"
  };
  /**
   * constants
   */
  private static final String R_8_0_4 = "8.0.4";
  /**
   * Prepended only for instances whose version attribute starts with "8.0.4", so those scripts
   * connect internally before the session settings.
   */
  private static final String PREFIX_CONNECT_INTERNAL
    = "SET TERMOUT OFF;\n"
    + "CONNECT INTERNAL;\n";
  private static final String EMPTY = "";
  private static final String UNDERSCORE = "_";
  private static final String BLANK = " ";
  private static final String SPOOL = "SPOOL";
  private static final String SEMICOLON_LF = ";\n";
  private static final String EXIT_SEMICOLON
    = "exit;";
  private static final String INIT_SQL_FILE
    = "init.sql";
  private static final String RW = "rw";

  /**
   * sql*plus activities for each monitored instance
   */
  private static final Activity[] ACTIVITIES = {
      new ArchiveV1()
      ,new ArchiveFilesV1()
      ,new AuditOptionV1()
      ,new BsqFilesV1()
      ,new ColPrivsV1()
      ,new ConfigFilesV1()
      ,new ControlFilesV1()
      ,new DataFilesV1()
      ,new ParameterV1()
      ,new ProfileSettingsV1()
      ,new PwFileUsersV1()
      ,new RedoFilesV1()
      ,new RolePrivsV1()
      ,new RolePwdRequiredV1()
      ,new RollbackFilesV1()
      ,new StandardUsersV2()
      ,new SqlplusProductProfileV1()
      ,new SynonymV1()
      ,new SysPrivsV1()
      ,new TemporaryFilesV1()
      ,new TabPrivsV1()
      ,new UserProfileV1()
      ,new UserPwdExternalV2()
      ,new UtlPrivsV1()
      ,new UtlpwdFilesV1()
      ,new VersionV1()
  };

  /**
   * Session settings that start every script, placed after the optional connect prefix and before
   * the first activity command.
   */
  private static final String SEQUENCE_TEMPLATE
    = "SET TERMOUT ON;\n"
    + "SET LINESIZE 2000;\n"
    + "SET FEEDBACK OFF;\n"
    + "SET TRANSACTION READ ONLY;\n"
    + "SET NULL;\n"
    + "SET SERVEROUTPUT ON SIZE 999999;\n"
    + "SET TIMING ON;\n"
    + "ALTER SESSION SET NLS_LANGUAGE='ENGLISH';\n";

  /**
   * The tables that are to be generated; the first one holds the incidents.
   */
  private static final CollectorV2.CollectorTable[] TABLES;

  /**
   * Named after TABLES[0], the incident log table; the static block has already filled TABLES when
   * any instance is created.
   */
  private Message incidents = new Message(TABLES[0].getTableName());

  static {
    ArrayList tables = new ArrayList();

    // Must stay first: the incidents message and the CTXT_COLLECTOR_TABLE attribute both take
    // index 0 as the incident table.
    CollectorV2.CollectorTable table = new CollectorV2.CollectorTable("WIN_ORA_SQL_LOG_V1");
    table.addColumn(new CollectorV2.CollectorTable.Column("TIMESTAMP" ,Types.VARCHAR, 64, EMPTY));
    table.addColumn(new CollectorV2.CollectorTable.Column("LEVEL"     ,Types.VARCHAR, 64, EMPTY));
    table.addColumn(new CollectorV2.CollectorTable.Column("ACTOR"     ,Types.VARCHAR, 128, EMPTY));
    table.addColumn(new CollectorV2.CollectorTable.Column("DETAILS"   ,Types.VARCHAR, 512, EMPTY));
    tables.add(table);

    // identify column data types and collector tables from activities
    for (int i = 0; i < ACTIVITIES.length; ++i) {
      CollectorV2.CollectorTable activityTable = ACTIVITIES[i].getTable();
      // Activities without a table add no table here, and init() also skips them when building
      // scripts, so they never run.
      if (activityTable != null) {
        tables.add(activityTable);
      }
    }

    // export colletor tables
    TABLES = new CollectorV2.CollectorTable[tables.size()];
    // Copies the list in order, so activity tables keep the order of ACTIVITIES after the log
    // table.
    for (int i = 0; i < TABLES.length; ++i) {
      TABLES[i] = (CollectorV2.CollectorTable) tables.get(i);
    }

  }

  /**
   * The function used by jac to get the tables
   */
  public CollectorV2.CollectorTable[] getTables() {
    return TABLES;
  }

  public Vector getParameters() {
    Vector result = new Vector();
    // Returns a new Vector on each call, holding ORACLE_PASSWORD then VAULT_PASSWORD, matching
    // PARAMETERS.
    result.addAll(Arrays.asList(PARAMETERS));
    return result;
  }

  /**
   * The function used by jac to get the description of the
   * collector
   */
  public String getDescription() {
    return DESCRIPTION;
  }

  public int getReleaseNumber() {
    return RELEASE;
  }

  /**
   * The function that returns the activities for sql*plus query execution
   */
  protected List getActivities() {
    return Arrays.asList(ACTIVITIES);
  }

  /**
   *
   * {@inheritDoc}
   */
  protected void init() throws IOException, CollectorException {
    CollectorParameter parameters[] = {
        new CollectorParameter("ORACLE_PASSWORD", this, 1, 1, 10, null)
       ,new CollectorParameter("VAULT_PASSWORD", this, 1, 1, 10, null)
    };
    ParameterParser parser = new ParameterParser(this);
    parser.parseParameters(parameters);
    Vector oraclePassword = (Vector) parser.parseParameters(parameters).get("ORACLE_PASSWORD");
    Vector vaultPassword = (Vector) parser.parseParameters(parameters).get("VAULT_PASSWORD");
    if (log.isDebugEnabled())
      log.debug(M_INIT+"Parameters parsed");

    // Only the first value of each parameter is kept, stored as a string attribute under the
    // parameter's own name.
    setAttribute("ORACLE_PASSWORD", oraclePassword.get(0).toString());
    setAttribute("VAULT_PASSWORD", vaultPassword.get(0).toString());

    /*
     * Build requests for every compatible SID and Activity
     */
    super.init();
    HashMap sidAndActivities = getCompatibleActivites();
    // The collector table attribute is present only while InitMessageTask processes the incidents
    // message and is removed right after it.
    setAttribute("CTXT_COLLECTOR_TABLE", TABLES[0]);
    InitMessageTask.getInstance().process(incidents, this);
    removeAttribute("CTXT_COLLECTOR_TABLE");

    setAttribute("CTXT_INCIDENTS_MESSAGE", incidents);

    String sqlExecDir = (String) getAttribute("CTXT_DEFAULT_WORKING_DIR");
    String sqlExecTempDir = (String) getAttribute("CTXT_TEMPORARY_WORKING_DIR");
    // The temporary directory wins when set. Paths below are built by plain concatenation, so
    // execDir must already end with a separator.
    String execDir = (sqlExecTempDir == null) ? sqlExecDir : sqlExecTempDir;

    if (log.isDebugEnabled()) {
      log.debug(M_INIT+"sqlExecDir = "+sqlExecDir);
      log.debug(M_INIT+"sqlExecTempDir = "+sqlExecTempDir);
      log.debug(M_INIT+"execDir = "+execDir);
    }
    /*
     * now build the query for each sid
     */
    String[] sidAtts = null;
    String sql = null;
    File genFile = null;
    String[] cmds = null;
    ArrayList acts = null;

    Iterator itr = sidAndActivities.keySet().iterator();
    while (itr.hasNext()) {
      String sid = (String) itr.next();
      if (log.isDebugEnabled())
        log.debug(M_INIT+"sid '"+sid+"'");
      /*
       * get the attributes of the current SID
       */
      sidAtts = getSidAttributes(sid);
      // A SID whose attributes cannot be read gets no script and no query run.
      if (sidAtts == null) continue;
      /*
       * build the SQL-statement sequence for the current SID;
       * index 6 of the SID attributes holds the version
       */
      StringBuffer sb = new StringBuffer();
      if (sidAtts[6].startsWith(R_8_0_4))
        sb.append(PREFIX_CONNECT_INTERNAL);
      sb.append(SEQUENCE_TEMPLATE);
      acts = (ArrayList) sidAndActivities.get(sid);
      Iterator acti = acts.iterator();
      while (acti.hasNext()) {
        Activity act = (Activity) acti.next();
        // Skipped because the spool file name is taken from the activity's table name.
        if (act.getTable() == null) continue;
        if (log.isDebugEnabled()) {
          String className = act.getClass().getName();
          // The substring starts at the last dot, so the logged name keeps it, e.g. ".ArchiveV1".
          className = className.substring(className.lastIndexOf('.'));
          log.debug(M_INIT+"Activity: "+className);
        }
        cmds = act.getCommands();
        if (cmds == null) continue;

        for (int i = 0; i < cmds.length; i++) {
          // Blank or null commands are skipped, but i still counts them, so the numbered suffixes
          // keep each command's position in the array.
          if (cmds[i] == null || cmds[i].trim().length() <= 0) continue;
          // With table name T and three commands the spool names are T_0, T_1 and T_2; with one
          // command it is just T, with no index.
          sql = new StringBuffer().append(act.getTable().getTableName())
                  .append((cmds.length > 1) ? (UNDERSCORE+i) : EMPTY).toString();

          // Each command sits between a SPOOL to execDir + name + "_" + sid and a bare SPOOL line.
          // For SID ORCL and a single command this gives execDir followed by T_ORCL.
          sb.append(SPOOL).append(BLANK).append(execDir).append(sql).append(UNDERSCORE).append(sid).append(SEMICOLON_LF);
          sb.append(cmds[i]).append(SEMICOLON_LF);
          sb.append(SPOOL).append(SEMICOLON_LF);
        }
      }
      // Ends the SQL*Plus session once every activity command has been written.
      sb.append(EXIT_SEMICOLON);
      /*
       * write SQL-statement sequence to file
       */
      genFile = new File(execDir+INIT_SQL_FILE);
      RandomAccessFile raf = new RandomAccessFile(genFile, RW);
      // a script left by an earlier run is cut, so none of its text follows the new one
      raf.setLength(0);
      raf.writeBytes(sb.toString());
      raf.close();

      if (log.isDebugEnabled()) {
        log.debug(M_INIT+"File content: \n"+sb.toString());
      }
      /*
       * execute SQL-statement sequence
       */
      if (log.isDebugEnabled()) {
        log.debug(M_INIT+"---the file is being executed:::");
        log.debug(M_INIT+"file: "+genFile.getAbsolutePath()+", sidAtts: "+Arrays.asList(sidAtts));
      }
      // The script is run with its absolute path and the SID's attributes, one SID at a time,
      // before the loop moves to the next SID.
      executeQuery(genFile.getAbsolutePath(), sidAtts);
      if (log.isDebugEnabled()) {
        log.debug(M_INIT+":::the file is executed---");
      }
      // The script is removed after each run and the result of delete is not checked; the next SID
      // writes its own script to the same path.
      genFile.delete();
    }
  }
}
