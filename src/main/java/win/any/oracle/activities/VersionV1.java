/*
 * Builds one row per call for WIN_ORA_VERSION_V1 from the SID attributes already placed in the
 * context. The row holds the SID, the dot-separated version levels, and a true/false flag for
 * whether /usr/sap/<SID> exists on the local file system. No query is issued, so getCommands
 * returns null. execute reuses or initialises the message and appends the row. It depends on
 * CTXT_ORA_SID_ATTS being set, with the SID at index 0 and the version string at index 6.
 */
package win.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.tasks.InitMessageTask;

import java.io.File;
import java.sql.Types;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Collects the Oracle version levels of a SID and whether a /usr/sap/ directory exists for it.
 * 
 */
public class VersionV1 implements Activity {
    private static Logger log = Logger.getLogger(VersionV1.class);

    private static final String M_INIT = "init() - ";
    private static final String[] COMPATIBLE_RELEASES = {"8.0.4", "8.1", "9.2", "10"};

    private static final String EMPTY = "";
    private static final String DOT = ".";
    private static final String FALSE = "false";
    private static final String TRUE = "true";
    /**
     * The SID is joined directly onto this prefix, for example SID PRD gives /usr/sap/PRD.
     */
    private static final String PATH_USR_SAP = "/usr/sap/";

    private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("WIN_ORA_VERSION_V1");

    static {
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_1", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_2", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_3", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_4", Types.INTEGER, 4, EMPTY));
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("LEVEL_5", Types.INTEGER, 4, EMPTY));
        // SAP is the seventh column, index 6, which execute writes by fixed position.
        TABLE.addColumn(new CollectorV2.CollectorTable.Column("SAP", Types.VARCHAR, 5, EMPTY));
    }

    public String[] getCompatibleReleases() {
        return COMPATIBLE_RELEASES;
    }

    public CollectorV2.CollectorTable getTable() {
        return TABLE;
    }

    public String[] getCommands() {
        // The value is null rather than an empty array, since this activity reads no query output.
        return null;
    }

    public void init(CollectorContext context) {
    }

    public Message execute(CollectorContext context) {
        Message msg = (Message) context.getAttribute("CTXT_MESSAGE_DATA");
        if (msg == null) {
            msg = new Message(TABLE.getTableName());
            context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); // required to init the message

            InitMessageTask.getInstance().process(msg, context);
            context.removeAttribute("CTXT_COLLECTOR_TABLE");
        }

        // A missing attribute array makes the indexing below throw a NullPointerException.
        String[] oraSidAtts = (String[]) context.getAttribute("CTXT_ORA_SID_ATTS");

        // Version tuple determines number of tokens
        int j = 0;
        // The row width comes from the first entry of the data vector, so the message must already
        // hold at least one entry. Cells not set below stay null.
        String[] row = new String[((String[]) msg.getDataVector().get(0)).length];

        StringTokenizer st = new StringTokenizer(oraSidAtts[6], DOT);

        // The post-increment leaves j at 1, so the version tokens start in the LEVEL_1 cell.
        row[j++] = oraSidAtts[0];

        // File.exists is true for a file or a directory at this path. It is false when the path is
        // absent or cannot be checked.
        File fullRfcDir = new File(PATH_USR_SAP + oraSidAtts[0]);

        if (fullRfcDir.exists()) {
            // The SAP flag is set before the tokens are written, at fixed index 6 that j does not
            // track.
            row[6] = TRUE;
        } else {
            row[6] = FALSE;
        }

        while (st.hasMoreTokens()) {
            row[j++] = st.nextToken();
        }

        // A new row is added on each call, so running execute twice for the same message yields
        // two rows.
        msg.getDataVector().add(row);

        return msg;
    }

}
