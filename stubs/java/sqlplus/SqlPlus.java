/*
 * STAND-IN for Oracle's SQL*Plus and the Oracle database (neither can be had here). An Oracle
 * home's "bin\sqlplus" script starts it as
 *     java sqlplus.SqlPlus <Oracle home> (/NOLOG | "user@db") @<script>
 * The home holds sqlplus.properties (release=...) and, for each database it serves, the SQL script
 * database/<db>.sql. On first use that script creates an H2 file database (Oracle mode) beside it,
 * which holds the dictionary views the collector reads and the accounts (table standin_accounts).
 * Only the SQL*Plus commands the collector writes are understood.
 */
package sqlplus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class SqlPlus {

    private static final String DATABASES = "database";
    private static final String H2_OPTIONS = ";MODE=Oracle;NON_KEYWORDS=LIMIT,VALUE";
    private static final int NUMWIDTH = 10;
    private static final int LABEL_WIDTH = 31;

    private static final Pattern COLUMN_FORMAT = Pattern.compile("(?i)COLUMN\\s+(\\S+)\\s+FORMAT\\s+A(\\d+)");
    private static final Pattern ALTER_USER = Pattern.compile("(?i)ALTER\\s+USER\\s+(\\S+)\\s+IDENTIFIED\\s+BY\\s+(\\S+)");
    /** SELECT ... FROM t1 a, t2 b WHERE ..., the form of the collector's outer joins */
    private static final Pattern TWO_TABLES = Pattern.compile("(?is)(.*?\\bFROM\\s+)(\\S+\\s+(\\w+))\\s*,\\s*(\\S+\\s+(\\w+))\\s+WHERE\\s+(.*)");
    private static final Pattern OUTER_MARK = Pattern.compile("(\\w+)\\.\\w+\\s*\\(\\+\\)");

    private File home;
    private Connection connection;
    private PrintWriter spool;
    private boolean termout = true;
    private boolean timing = false;
    /** column name to its width, from COLUMN ... FORMAT An */
    private HashMap formats = new HashMap();

    public static void main(String[] args) throws Exception {
        File home = new File(args[0]);
        Properties settings = new Properties();
        FileInputStream in = new FileInputStream(new File(home, "sqlplus.properties"));
        settings.load(in);
        in.close();
        System.out.println();
        System.out.println("SQL*Plus: Release " + settings.getProperty("release") + " - Production on "
                + new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy").format(new Date()));
        System.out.println();

        SqlPlus session = new SqlPlus();
        session.home = home;
        String login = args[1].replaceAll("\"", "");
        if (!"/NOLOG".equalsIgnoreCase(login)) {
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
            int at = login.lastIndexOf('@');
            if (!session.connect(login.substring(0, at), login.substring(at + 1), stdin)) {
                System.exit(1);
            }
        }
        // The script name is opened exactly as given, after the leading @ is dropped; SQL*Plus
        // would add the default .sql suffix to a name without an extension.
        session.run(args[2].substring(1));
        // The stub ends once the script ends; SQL*Plus, given a script without EXIT, goes on to
        // read commands from standard input.
        session.close();
    }

    /**
     * Logs on to database db of this home with the password read from stdin; prints SQL*Plus' error
     * when that fails. An expired account (standin_accounts.expired = 'Y') gets ORA-28001 and is
     * asked for a new password twice, which must match.
     */
    private boolean connect(String user, String db, BufferedReader stdin) throws IOException, SQLException {
        String password = stdin.readLine();
        File[] scripts = new File(home, DATABASES).listFiles();
        File script = null;
        for (int i = 0; scripts != null && i < scripts.length; i++) {
            if (scripts[i].getName().equalsIgnoreCase(db + ".sql")) {
                script = scripts[i];
            }
        }
        if (script == null) {
            out("ERROR:");
            out("ORA-12154: TNS:could not resolve the connect identifier specified");
            return false;
        }
        String name = script.getName().substring(0, script.getName().length() - ".sql".length());
        File file = new File(script.getParentFile(), name);
        boolean created = !new File(file.getPath() + ".mv.db").exists();
        connection = DriverManager.getConnection("jdbc:h2:" + file.getAbsolutePath() + H2_OPTIONS, "sa", "");
        if (created) {
            FileReader reader = new FileReader(script);
            RunScript.execute(connection, reader);
            reader.close();
        }
        PreparedStatement ps = connection.prepareStatement("SELECT password, expired FROM standin_accounts WHERE UPPER(username) = UPPER(?)");
        ps.setString(1, user);
        ResultSet rs = ps.executeQuery();
        boolean valid = rs.next() && rs.getString(1).equals(password);
        boolean expired = valid && "Y".equals(rs.getString(2));
        ps.close();
        if (expired) {
            out("ERROR:");
            out("ORA-28001: the password has expired");
            out("");
            out("");
            out("Changing password for " + user);
            System.out.print("New password: ");
            String changed = stdin.readLine();
            System.out.print("Retype new password: ");
            valid = changed != null && changed.equals(stdin.readLine());
            if (valid) {
                setPassword(user, changed);
                out("Password changed");
                out("");
            }
        }
        if (!valid) {
            out("ERROR:");
            out("ORA-01017: invalid username/password; logon denied");
            return false;
        }
        out("Connected.");
        return true;
    }

    private void close() throws SQLException {
        if (spool != null) {
            spool.close();
        }
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Runs a script: SQL*Plus commands take one line, SQL statements end with a semicolon.
     */
    private void run(String script) throws IOException, SQLException {
        BufferedReader in = new BufferedReader(new FileReader(script));
        StringBuffer sql = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null) {
            String t = line.trim();
            if (sql.length() == 0) {
                if (t.length() == 0) {
                    continue;
                }
                String word = t.split("[\\s;]+")[0].toUpperCase();
                if ("EXIT".equals(word) || "QUIT".equals(word)) {
                    break;
                }
                if (command(word, t.replaceAll(";+$", "").trim())) {
                    continue;
                }
            }
            sql.append(line).append('\n');
            // Only a trailing semicolon runs the statement; a line holding only "/" is kept as SQL
            // text here, while SQL*Plus takes it as the command to run the buffer.
            if (t.endsWith(";")) {
                long start = System.currentTimeMillis();
                statement(sql.toString().trim().replaceAll(";$", ""));
                sql.setLength(0);
                if (timing) {
                    long ms = System.currentTimeMillis() - start;
                    out("Elapsed: " + two(ms / 3600000) + ":" + two(ms / 60000 % 60) + ":"
                            + two(ms / 1000 % 60) + "." + two(ms / 10 % 100));
                }
            }
        }
        in.close();
    }

    private static String two(long n) {
        return (n < 10 ? "0" : "") + n;
    }

    /**
     * @return false when the line is no SQL*Plus command but SQL
     */
    private boolean command(String word, String cmd) throws SQLException, IOException {
        String[] args = cmd.split("\\s+");
        // Every SET option other than TERMOUT and TIMING is accepted and ignored (PAGESIZE,
        // LINESIZE, HEADING, FEEDBACK and so on), unlike SQL*Plus, which applies them.
        if ("SET".equals(word)) {
            if (args.length > 2 && "TERMOUT".equalsIgnoreCase(args[1])) {
                termout = "ON".equalsIgnoreCase(args[2]);
            } else if (args.length > 2 && "TIMING".equalsIgnoreCase(args[1])) {
                timing = "ON".equalsIgnoreCase(args[2]);
            }
        } else if ("COLUMN".equals(word)) {
            // Only COLUMN ... FORMAT An is kept; any other COLUMN clause, such as HEADING or a
            // number format, is ignored.
            Matcher m = COLUMN_FORMAT.matcher(cmd);
            if (m.matches()) {
                formats.put(m.group(1).toUpperCase(), Integer.valueOf(m.group(2)));
            }
        } else if ("SPOOL".equals(word)) {
            if (spool != null) {
                spool.close();
                spool = null;
            }
            if (args.length > 1 && !"OFF".equalsIgnoreCase(args[1])) {
                String path = cmd.substring(cmd.indexOf(args[1]));
                if (new File(path).getName().indexOf('.') == -1) {
                    path += ".lst";
                }
                spool = new PrintWriter(new FileWriter(path));
            }
        } else if ("ARCHIVE".equals(word)) {
            archiveLogList();
        } else if (!"CONNECT".equals(word)) {
            return false;
        }
        return true;
    }

    /**
     * Prints "archive log list" from v$database and v$parameter.
     */
    private void archiveLogList() throws SQLException {
        // SQL*Plus allows this only on a SYSDBA or SYSOPER connection and prints further log
        // sequence lines; the stub checks no privilege and prints only these three lines.
        if (!connected()) {
            return;
        }
        ResultSet rs = connection.createStatement().executeQuery("SELECT log_mode FROM v$database");
        String mode = (rs.next() && "ARCHIVELOG".equals(rs.getString(1))) ? "Archive Mode" : "No Archive Mode";
        String destination = parameter("log_archive_dest");
        if (destination == null) {
            destination = parameter("log_archive_dest_1");
        }
        destination = (destination == null) ? "" : destination.replaceFirst("(?i)^LOCATION=", "");
        out(pad("Database log mode", LABEL_WIDTH, false) + mode);
        out(pad("Automatic archival", LABEL_WIDTH, false) + ("TRUE".equalsIgnoreCase(parameter("log_archive_start")) ? "Enabled" : "Disabled"));
        out(pad("Archive destination", LABEL_WIDTH, false) + destination);
    }

    private String parameter(String name) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("SELECT value FROM v$parameter WHERE name = ?");
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        String value = rs.next() ? rs.getString(1) : null;
        ps.close();
        return value;
    }

    private boolean connected() {
        if (connection == null) {
            out("SP2-0640: Not connected");
        }
        return connection != null;
    }

    private void statement(String sql) throws SQLException {
        // ALTER SESSION is skipped without output; Oracle runs it, and SQL*Plus prints "Session
        // altered.".
        if (!connected() || sql.toUpperCase().startsWith("ALTER SESSION")) {
            return;
        }
        try {
            Matcher user = ALTER_USER.matcher(sql);
            if (user.matches()) {
                if (!setPassword(user.group(1), user.group(2))) {
                    out("ERROR at line 1:");
                    out("ORA-01918: user '" + user.group(1).toUpperCase() + "' does not exist");
                } else {
                    out("");
                    out("User altered.");
                }
                return;
            }
            Statement st = connection.createStatement();
            // A statement that returns no rows prints nothing here, where SQL*Plus prints feedback
            // such as "1 row created.".
            if (st.execute(outerJoins(sql))) {
                print(st.getResultSet());
            }
            st.close();
        } catch (SQLException e) {
            out("ERROR at line 1:");
            if ("42S02".equals(e.getSQLState())) {
                out("ORA-00942: table or view does not exist");
            } else if ("42S22".equals(e.getSQLState())) {
                out("ORA-00904: invalid identifier");
            } else if (e.getSQLState().startsWith("42")) {
                out("ORA-00900: invalid SQL statement");
            } else {
                out("ORA-00604: error occurred at recursive SQL level 1: " + e.getMessage().split("\n")[0]);
            }
        }
    }

    /**
     * Sets an account's password, which also ends its expiry.
     *
     * @return false when there is no such account
     */
    private boolean setPassword(String user, String password) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("UPDATE standin_accounts SET password = ?, expired = 'N' WHERE UPPER(username) = UPPER(?)");
        ps.setString(1, password);
        ps.setString(2, user);
        boolean found = ps.executeUpdate() == 1;
        ps.close();
        return found;
    }

    /**
     * Turns Oracle's (+) marks of a two-table join into a LEFT JOIN, as H2 has no (+).
     */
    static String outerJoins(String sql) {
        Matcher m = TWO_TABLES.matcher(sql);
        Matcher mark = OUTER_MARK.matcher(sql);
        if (!m.matches() || !mark.find()) {
            return sql;
        }
        String outer = m.group(4);
        String inner = m.group(2);
        if (!mark.group(1).equalsIgnoreCase(m.group(5))) {
            outer = m.group(2);
            inner = m.group(4);
        }
        String[] conditions = m.group(6).split("(?i)\\s+AND\\s+");
        StringBuffer on = new StringBuffer();
        StringBuffer where = new StringBuffer();
        for (int i = 0; i < conditions.length; i++) {
            StringBuffer part = (conditions[i].indexOf("(+)") != -1) ? on : where;
            part.append(part.length() > 0 ? " AND " : "").append(conditions[i].replaceAll("\\s*\\(\\+\\)", ""));
        }
        return m.group(1) + inner + " LEFT JOIN " + outer + " ON " + on + (where.length() > 0 ? " WHERE " + where : "");
    }

    /**
     * Prints rows as SQL*Plus does: a blank line, the headings, a ruler as wide as each column, one
     * line a row and a blank line. A character column is as wide as its type or its FORMAT, and its
     * heading is cut to that width; a number column is at least NUMWIDTH wide and right-aligned.
     */
    private void print(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        int[] width = new int[n];
        boolean[] number = new boolean[n];
        StringBuffer headings = new StringBuffer();
        StringBuffer ruler = new StringBuffer();
        for (int i = 0; i < n; i++) {
            String label = md.getColumnLabel(i + 1).toUpperCase();
            int type = md.getColumnType(i + 1);
            number[i] = type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER
                    || type == Types.BIGINT || type == Types.SMALLINT || type == Types.DOUBLE;
            Integer format = (Integer) formats.get(label);
            if (format != null) {
                width[i] = format.intValue();
            } else if (number[i]) {
                width[i] = Math.max(NUMWIDTH, label.length());
            } else {
                width[i] = md.getPrecision(i + 1);
            }
            String sep = (i > 0) ? " " : "";
            headings.append(sep).append(pad(label.substring(0, Math.min(width[i], label.length())), width[i], number[i]));
            ruler.append(sep).append(pad("", width[i], false).replace(' ', '-'));
        }
        List rows = new ArrayList();
        while (rs.next()) {
            StringBuffer row = new StringBuffer();
            for (int i = 0; i < n; i++) {
                String value = rs.getString(i + 1);
                // A value longer than its width is neither cut nor wrapped as SQL*Plus does, so it
                // pushes the later columns out of line.
                row.append(i > 0 ? " " : "").append(pad(value == null ? "" : value, width[i], number[i]));
            }
            rows.add(row.toString());
        }
        out("");
        if (rows.isEmpty()) {
            out("no rows selected");
            return;
        }
        // Headings print once, with no "n rows selected." line after the rows; SQL*Plus repeats
        // them every PAGESIZE lines (14 by default) and gives that count from 6 rows up by
        // default.
        out(headings.toString());
        out(ruler.toString());
        for (int i = 0; i < rows.size(); i++) {
            out((String) rows.get(i));
        }
        out("");
    }

    private static String pad(String s, int width, boolean right) {
        StringBuffer b = new StringBuffer();
        for (int i = s.length(); i < width; i++) {
            b.append(' ');
        }
        return right ? b + s : s + b;
    }

    private void out(String line) {
        if (spool != null) {
            spool.println(line);
        }
        if (termout) {
            System.out.println(line);
        }
    }
}
