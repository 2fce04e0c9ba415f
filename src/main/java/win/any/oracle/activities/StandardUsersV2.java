/*
 * Collects the database users whose name and stored password value match one of a fixed list of
 * pairs, producing rows for the WIN_ORA_STRD_USERS_V2 table with SID and USERNAME columns. The
 * four SQL texts from getCommands select those usernames from dba_users. execute does not run them
 * itself: it reads one list file per query, named after the table plus the query's index. A
 * Message, either found in the context or newly built by InitMessageTask, carries the rows. Each
 * context attribute the class sets is removed again once the task that reads it has finished.
 */
package win.any.oracle.activities;

import java.sql.Types;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraLstFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;

import org.apache.log4j.Logger;

/**
 * The collector framework calls getCompatibleReleases, getTable, getCommands, init and execute. In
 * the shown code, only execute touches the context.
 */
public class StandardUsersV2 implements Activity {

	private static Logger log = Logger.getLogger(StandardUsersV2.class);

	private static final String M_INIT = "init() - ";

	/**
	 * Release strings this activity declares it supports. getCompatibleReleases returns this array
	 * itself, not a copy.
	 */
	private static final String[] COMPATIBLE_RELEASES = { "8.0.4", "8.1", "9.2", "10" };
	private static final String EMPTY = "";
	private static final String UNDERSCORE = "_";

	/**
	 * Built once when the class loads. The static block adds the columns before any caller can
	 * reach TABLE through getTable or execute.
	 */
	private static final CollectorTable TABLE = new CollectorTable("WIN_ORA_STRD_USERS_V2");
	static {
		// SID holds up to 64 characters and USERNAME up to 32. Column order here is the table's
		// column order.
		TABLE.addColumn(new CollectorTable.Column("SID", Types.VARCHAR, 64, EMPTY));
		TABLE.addColumn(new CollectorTable.Column("USERNAME", Types.VARCHAR, 32, EMPTY));
	}

	public String[] getCompatibleReleases() {
		return COMPATIBLE_RELEASES;
	}

	public CollectorTable getTable() {
		return TABLE;
	}

	/**
	 * Each query has the same shape: one SELECT of username from dba_users, with a WHERE made of
	 * OR-ed clauses. Each clause requires both the exact username and the exact password column
	 * value, so a user whose password value has changed is not returned. The pairs are split
	 * across four queries rather than one long statement.
	 */
	private static final String SQL_QUERY_1 = 
		"SELECT username FROM dba_users\nWHERE (username = 'SYS'  AND password =  'D41329585D57D58E')\n"
		+ "OR (username = 'SYSTEM'  AND password =  'D4DA0F1EF5FFB02F')\n"
		+ "OR (username = 'DBSNMP'  AND password =  'E03FFBD23B4882A0')\n"
		+ "OR (username = 'SCOTT'  AND password =  'F8FF713E879AA630')\nOR (username = 'DEMO'  AND password =  '4646116A123897CF')\n"
		+ "OR (username = 'PO8'  AND password =  '7ECCCBBB07E17F7B')\nOR (username = 'OUTLN'  AND password =  '4A21CE9D697AD46C')\n"
		+ "OR (username = 'MTSSYS'  AND password =  '64175BE105871794')\nOR (username = 'CTXSYS'  AND password =  '247BB05D2E92E0A9')\n"
		+ "OR (username = 'MDSYS'  AND password =  '72643958355587A3')\nOR (username = 'ORDSYS'  AND password =  '7E9B650F93871ED0')\n"
		+ "OR (username = 'ORDPLUGINS'  AND password =  '888B4F47C48E795B')\nOR (username = 'COMDEMO'  AND password =  '7F4A16BD784E640E')\n"
		+ "OR (username = 'PERFSTAT'  AND password =  'AC98877DE1297365')\nOR (username = 'SAP'  AND password =  'BEC9D57B7CD8207C')\n"
		+ "OR (username = 'TRACESVR'  AND password =  'F96076C726939120')\nOR (username = 'CTXDEMO'  AND password =  'CB04CDD4C8285F17')\n"
		+ "OR (username = 'APPLSYS'  AND password =  '0FD3FBACF40F8812')\nOR (username = 'NAMES'  AND password =  '9B25CE736C67B27E')\n"
		+ "OR (username = 'SYSADM'  AND password =  'BA102629434AD294')\nOR (username = 'ADAMS'  AND password =  '72C864760C18AB9F')\n"
		+ "OR (username = 'BLAKE'  AND password =  '94AA5AFF1301D036')\nOR (username = 'JONES'  AND password =  'B9BDECEE7B0D4751')\n"
		+ "OR (username = 'CLARK'  AND password =  '7AA6A50228AAAEBC')\nOR (username = 'AURORA$ORB$UNAUTHENTICATED'  AND password =  '801173494C7DA3A7')\n"
		+ "OR (username = 'APPS'  AND password =  'D7589C900A76E9D0')";
	/**
	 * Second batch of pairs. It has the same shape as SQL_QUERY_1, and its rows go to the list
	 * file with index 1.
	 */
	private static final String SQL_QUERY_2 = 
		"SELECT username FROM dba_users\nWHERE (username = 'ADLDEMO'  AND password =  '1460A136B90CBD94')\n"
		+ "OR (username = 'APPLYSYSPUB'  AND password =  'A590DFF1A1D498DF')\nOR (username = 'AQDEMO'  AND password =  '5140E342712061DD')\n"
		+ "OR (username = 'AQJAVA'  AND password =  '877187FE4564322B')\nOR (username = 'AQUSER'  AND password =  '4C798DBAA51B0861')\n"
		+ "OR (username = 'AUDIOUSER'  AND password =  'CBB54DD0B1B6B163')\nOR (username = 'CATALOG'  AND password =  '397129246919E8DA')\n"
		+ "OR (username = 'CDEMO82'  AND password =  '72A7272A9B5EA1E0')\nOR (username = 'CDEMOCOR'  AND password =  '3AF46B6EE8194BBA')\n"
		+ "OR (username = 'CDEMOUCB'  AND password =  'CE4E4E42771CC474')\nOR (username = 'CDEMORID'  AND password =  'E36AB5B137709C58')\n"
		+ "OR (username = 'CENTRA'  AND password =  '6328792C04EF9491')\nOR (username = 'COMPANY'  AND password =  '40C9128BEF44F511')\n"
		+ "OR (username = 'CSMIG'  AND password =  '09EE78F926971C22')\nOR (username = 'DEMO8'  AND password =  '0EC5C54C5AD5AE4A')\n"
		+ "OR (username = 'EMP'  AND password =  'B446857121986089')\nOR (username = 'EVENT'  AND password =  '7CE396753DB10269')\n"
		+ "OR (username = 'FINANCE'  AND password =  '6C1D0F56E80A75BA')\nOR (username = 'FND'  AND password =  '0CE537903CE51B1A')\n"
		+ "OR (username = 'GPFD'  AND password =  'BAC778E3EED308E9')\nOR (username = 'GPLD'  AND password =  '9D3A43D2F5A5B2B0')\n"
		+ "OR (username = 'HR'  AND password =  '4CAE7CFB271A7D10')\nOR (username = 'HLW'  AND password =  '855296220C095810')\n"
		+ "OR (username = 'IMAGEUSER'  AND password =  'E07CFD4F2522B35E')\nOR (username = 'IMEDIA'  AND password =  '8F5FDBE5EBC421D8')\n"
		+ "OR (username = 'JMUSER'  AND password =  '068762D24D72BAC1')\nOR (username = 'LBACSYS'  AND password =  'AC4B4C4B7D6CF25F')";
	/**
	 * Third batch of pairs, read back from the list file with index 2.
	 */
	private static final String SQL_QUERY_3 = 
		"SELECT username FROM dba_users\nWHERE (username = 'MFG'  AND password =  'FCD537B61694A425')\n"
		+ "OR (username = 'MIGRATE'  AND password =  '5A94ABABF72E51D2')\nOR (username = 'MILLER'  AND password =  'D0D046E149232155')\n"
		+ "OR (username = 'MMO2'  AND password =  'AE128772645F6709')\nOR (username = 'MODTEST'  AND password =  'BB8B2044EEEEBBE1')\n"
		+ "OR (username = 'MOREAU'  AND password =  'CF4E1B23B4F20134')\nOR (username = 'MXAGENT'  AND password =  'C5BD211CF34803AE')\n"
		+ "OR (username = 'OCITEST'  AND password =  'C074A1F5BC5C381C')\nOR (username = 'ODS'  AND password =  '89804494ADFC71BC')\n"
		+ "OR (username = 'ODSCOMMON'  AND password =  '5928517D857E1B27')\nOR (username = 'OE'  AND password =  'D1E8AA9B24121C85')\n"
		+ "OR (username = 'OEMADM'  AND password =  '9D1FED2B0D34D274')\nOR (username = 'OLAPDBA'  AND password =  '1AE228FEF925DEC7')\n"
		+ "OR (username = 'OLAPSVR'  AND password =  'AF90B8FA2B3CD6C5')\nOR (username = 'OLAPSYS'  AND password =  '3FC746275CAC925C')\n"
		+ "OR (username = 'ORAREGSYS'  AND password =  '284326CBF732A44A')\nOR (username = 'PM'  AND password =  'C767FF751BEA9551')\n"
		+ "OR (username = 'PO'  AND password =  '354349EC63450252')\nOR (username = 'PO7'  AND password =  '6B2318E1BB8B591F')\n"
		+ "OR (username = 'PORTAL30'  AND password =  'D3FF098F132A59E7')\nOR (username = 'PORTAL30_DEMO'  AND password =  'CFD87E1D468D255B')\n"
		+ "OR (username = 'PORTAL30_PUBLIC'  AND password =  '42672D265DDC2138')\nOR (username = 'PORTAL30_SSO'  AND password =  '884016586327AB21')\n"
		+ "OR (username = 'PORTAL30_SSO_PS'  AND password =  'F25D701970ACF7CB')\nOR (username = 'PORTAL30_SSO_PUBLIC'  AND password =  '987799916FD75F98')\n"
		+ "OR (username = 'POWERCARTUSER'  AND password =  '2C71915FDB858C62')\nOR (username = 'PRIMARY'  AND password =  '7082EBEF0D8E24DC')\n"
		+ "OR (username = 'PUBSUB'  AND password =  '803AC41563566803')";
	/**
	 * Fourth batch of pairs, read back from the list file with index 3.
	 */
	private static final String SQL_QUERY_4 = 
		"SELECT username FROM dba_users\nWHERE   (username = 'QS'  AND password =  '46D45AF7C052173E')\n"
		+ "OR (username = 'QS_ADM'  AND password =  '39D93C81E9FBFA87')\nOR (username = 'QS_CB'  AND password =  '87C3460E92E32527')\n"
		+ "OR (username = 'QS_CBADM'  AND password =  '20036D1187E8353C')\nOR (username = 'QS_CS'  AND password =  '2CAF3F44B89707F8')\n"
		+ "OR (username = 'QS_ES'  AND password =  '9A344BF29C8183CC')\nOR (username = 'QS_OS'  AND password =  '0E4E5F47754A9E52')\n"
		+ "OR (username = 'QS_WS'  AND password =  '04E060AE73E14838')\nOR (username = 'RE'  AND password =  '93FD7C134D989DAF')\n"
		+ "OR (username = 'REPADMIN'  AND password =  '91951BEA0211744A')\nOR (username = 'RMAIL'  AND password =  'DA3EDCACC51E448F')\n"
		+ "OR (username = 'RMAN'  AND password =  'E7D74EF268975578')\nOR (username = 'SAMPLE'  AND password =  'E7D1E4D8AC3B29CA')\n"
		+ "OR (username = 'SDOS_ICSAP'  AND password =  'C7E3D5EDEF2ECFA6')\nOR (username = 'SECDEMO'  AND password =  '00E764D58C1CB257')\n"
		+ "OR (username = 'SH'  AND password =  '545B4FC1DE11B782')\nOR (username = 'TAHITI'  AND password =  'F3FDA1C25F5F2C9F')\n"
		+ "OR (username = 'TDOS_ICSAP'  AND password =  '7CFED8DA1BE51EB8')\nOR (username = 'TSDEV'  AND password =  '29D810A81E2167D7')\n"
		+ "OR (username = 'TSUSER'  AND password =  '90449279F4694ACF')\nOR (username = 'USER0'  AND password =  '8ACBC92C7FC35461')\n"
		+ "OR (username = 'USER1'  AND password =  'BBA3BAD4805F77B5')\nOR (username = 'USER2'  AND password =  '1724B473DCF2F3DD')\n"
		+ "OR (username = 'USER3'  AND password =  '94BDF073FB12123B')\nOR (username = 'USER4'  AND password =  '29F7526EDF7B2628')\n"
		+ "OR (username = 'USER5'  AND password =  '6EFC91CFD4CE8ACA')\nOR (username = 'USER6'  AND password =  'F7D3AC7C97EE5FA6')\n"
		+ "OR (username = 'USER7'  AND password =  '3EBA5B7D8B5F591E')\nOR (username = 'USER8'  AND password =  'D1A2DA62D0617528')\n"
		+ "OR (username = 'USER9'  AND password =  '04A118A36DA86E41')\nOR (username = 'UTLBSTATU'  AND password =  'C4656C77E4A0F4CC')\n"
		+ "OR (username = 'VIDEOUSER'  AND password =  '29C6ED85616798CF')\nOR (username = 'VIF_DEVELOPER'  AND password =  '9A89B72D30B3D5F4')\n"
		+ "OR (username = 'VIRUSER'  AND password =  '401C6E400435C90F')\nOR (username = 'VRR1'  AND password =  '819CF5BFB7E2FD2D')\n"
		+ "OR (username = 'WEBDB'  AND password =  'D4DB4EEE243549A1')\nOR (username = 'WKSYS'  AND password =  '54F09E3501D5FB10')\n"
		+ "OR (username = 'RMAIL'  AND password =  'DA3EDCACC51E448F')\nOR (username = 'SAPR3'  AND password =  '58153ABBD027EABF')";
	
	/**
	 * Builds a new four-element array on every call. The position of each query in this array is
	 * the index execute appends to the list file name, so reordering the array changes which file
	 * each batch's results are expected in.
	 */
	public String[] getCommands() {
		return new String[] { SQL_QUERY_1, SQL_QUERY_2, SQL_QUERY_3 ,SQL_QUERY_4};
	}
	
	/**
	 * Does nothing. execute builds the Message it needs itself when the context has none.
	 */
	public void init(CollectorContext context) {}

	/**
	 * Returns the Message that all four list-file reads have filled.
	 */
	public Message execute(CollectorContext context) {
		String lstFileName;
		// A Message left in the context by an earlier step is reused, so rows from this activity
		// are added to it instead of to a new one.
		Message msg = (Message) context.getAttribute("CTXT_MESSAGE_DATA");
		// Only when no Message exists is one created, named after the table and prepared by
		// InitMessageTask.
		if (msg == null) {
			msg = new Message(TABLE.getTableName());
			// InitMessageTask reads the table from this attribute while preparing the Message. The
			// attribute is removed right after, so later tasks in the same context do not see a
			// stale table.
			context.setAttribute("CTXT_COLLECTOR_TABLE", TABLE);
			InitMessageTask.getInstance().process(msg, context);
			context.removeAttribute("CTXT_COLLECTOR_TABLE");
		}
		// One list file per query, named <table>_<index>
		for (int i = 0; i < getCommands().length; i++) {
			// With four commands, i runs from 0 to 3, giving the names WIN_ORA_STRD_USERS_V2_0
			// through WIN_ORA_STRD_USERS_V2_3.
			lstFileName = TABLE.getTableName() + UNDERSCORE + i;
			// ReadOraLstFilesTask takes the file to read from this attribute and appends what it
			// reads to msg.
			context.setAttribute("CTXT_LST_FILE_NAME", lstFileName);
			ReadOraLstFilesTask.getInstance().process(msg, context);
			// Cleared after each read, so the next iteration, or any later task, never picks up
			// the previous file name.
			context.removeAttribute("CTXT_LST_FILE_NAME");
		}
		// The same Message object is returned whether it came from the context or was created
		// here.
		return msg;
	}

}
