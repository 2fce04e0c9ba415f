package com.ibm.jacx.db;

import com.ibm.jac.CollectorV2;
import com.ibm.jacx.util.VaultObfuscator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;

public class OraPassMaintainer {

	static final Logger log = Logger.getLogger(OraPassMaintainer.class);

	private VaultObfuscator obfuscator = null;

	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms. A vault entry younger than this is kept as it is, so a
	 * sid's password is reset at most once per two hours.
	 */
	private final static long cacheTime = 2 * 60 * 60 * 1000;// 2 hours

	private final static String SQL_PASS_RESET_COMMAND = "ALTER USER tscm_user IDENTIFIED BY {0}";

	private final static String SEQUENCE_TEMPLATE = "SET TERMOUT ON;\n"
			+ "SET LINESIZE 2000;\n" + "SET FEEDBACK OFF;\n"
			+ "SET TRANSACTION READ ONLY;\n" + "SET NULL;\n"
			+ "SET SERVEROUTPUT ON SIZE 999999;\n" + "SET TIMING ON;\n"
			+ "ALTER SESSION SET NLS_LANGUAGE='ENGLISH';\n";

	private final static String SQL_FILE = "orapassmnt.sql";

	/**
	 * Only user@sid goes on the command line. The password is written to sqlplus's stdin by
	 * ProcessReader.
	 */
	private final static String EXEC_SQL_CMD = "sqlplus \"{0}@{1}\" @{2}";

	/**
	 * Vault text layout per sid: "sid=S\nS.user=U\nS.passphrase=P\nS.timestamp=T\n\n", where T is
	 * epoch milliseconds as a decimal string.
	 */
	private final static String SID = "sid=";
	private final static String USER = "user=";
	private final static String PASS = "passphrase=";
	private final static String TIMESTAMP = "timestamp=";
	private final static String DOT = ".";

	/**
	 * Upper bound for joining the reader thread. After it the sqlplus process is destroyed whether
	 * or not it has finished.
	 */
	private final static int TIMEOUT = 15000;// in ms

	private static final boolean VAULT_CHANGED = true;

	private static final String LOG_RESET_PASS_METHOD = "OraPassMaintainer.resetPassword() - ";

	private static final String LOG_GET_CREDENTIALS = "OraPassMaintainer.getCredentialsFromVault() - ";

	// our vars
	private String TSCM_USER = "tscm_user";
	private String TSCM_DEFAULT_PASS = null;

	private String VAULT_PASSWORD = null;

	private String sqlExecDir = "";

	private String sqlExecTempDir = "";

	private String sqlplusPath = "";

	private File oraVaultFile = null;

	private File oraVaultNewFile = null;

	/**
	 * One monitor shared by every instance, so vault reads and resets never run at the same time.
	 * resetPassword calls getCredentialsFromVault while holding it, which works because Java
	 * monitors are reentrant.
	 */
	private static Class locker = CollectorV2.class;

	/**
	 * VAULT_PASSWORD keys both encoding and decoding, so vault files written with another value
	 * cannot be parsed.
	 */
	public OraPassMaintainer(String sqlExecDir, String sqlExecTempDir,
			File oraVaultFile, File oraVaultNewFile, String tscmUser,
			WinOraCollector coll, String sqlplusPath) {
		this.sqlExecDir = sqlExecDir;
		this.sqlExecTempDir = sqlExecTempDir;
		this.oraVaultFile = oraVaultFile;
		this.oraVaultNewFile = oraVaultNewFile;
		this.sqlplusPath = sqlplusPath;
		TSCM_DEFAULT_PASS = (String) coll.getAttribute("ORACLE_PASSWORD");
		VAULT_PASSWORD = (String) coll.getAttribute("VAULT_PASSWORD");
		obfuscator = new VaultObfuscator(VAULT_PASSWORD);
	}

	/**
	 * Decodes the whole vault into memory. A missing file is only printed and gives an empty
	 * array.
	 */
	private byte[] getVaultBytes(File vaultFile) throws IOException {
		InputStream vaultFileStrm = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream is = null;

		try {
			vaultFileStrm = new FileInputStream(vaultFile);
			dis = new DataInputStream(vaultFileStrm);
			is = new ByteArrayOutputStream();
			dos = new DataOutputStream(is);

			obfuscator.decrypt(dis, dos);

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} finally {
			try {
				if (vaultFileStrm != null) {
					vaultFileStrm.close();
				}
				// Closing dos flushes the decoded bytes into the buffer before toByteArray below
				// reads them.
				if (dos != null) {
					dos.flush();
					dos.close();
				}
			} catch (Exception e) {
				log.error("OraPassMaintainer.getVaultBytes() - unable to close streams");
			}
		}
		return is.toByteArray();
	}

	/**
	 * @param dbsHM
	 *            <db_name, { username,password }>
	 */
	private boolean updateCreateVault(HashMap dbsHM) {

		HashMap merged = null;

		StringBuffer sb = new StringBuffer();

		DataInputStream dis = null;
		DataOutputStream dos = null;

		boolean result = false;

		long time = 0;

		if (this.oraVaultFile.exists()) {
			HashMap dbsFileHM = getCredentialsFromVault(this.oraVaultFile
					.getAbsolutePath());

			// Starts from every entry already in the file, so sids that were not passed in are
			// written back unchanged.
			merged = new HashMap( dbsFileHM ); //NOSONAR

			Iterator iterHM =  dbsHM.keySet().iterator();
			while (iterHM.hasNext()) {
				String name = iterHM.next().toString();
				Iterator i = dbsFileHM.keySet().iterator();
				boolean exists = false;
				while (i.hasNext()) {
					String s = i.next().toString();
					if (s.equals(name)) {
						exists = true;
						time = new Date().getTime();
						long fileTime = Long.parseLong(((String[]) dbsFileHM.get(s))[2]);

						String fileUser = ((String[]) dbsFileHM.get(s))[0];
						String filePass = ((String[]) dbsFileHM.get(s))[1];

						/**
						 * if the entry has been cached for more than 2 hours
						 */
						if (fileTime + cacheTime < time) {
							// Only new credentials ({user, password}, without a timestamp) mark the
							// vault as changed; an entry carried over from a vault file does not.
							if (((String[]) dbsHM.get(s)).length == 2) {
								result = VAULT_CHANGED;
							}
							String newUser = ((String[]) dbsHM.get(s))[0];
							String newPass = ((String[]) dbsHM.get(s))[1];
							if (newUser.equals(fileUser)
									&& newPass.equals(filePass)) {
								if (log.isDebugEnabled()) {
									log.debug("OraPassMaintainer.updateCreateVault() - credentails for "
                                            + s
                                            + " has not been changed");
								}
								merged.put(s, new String[] { fileUser,
										filePass, String.valueOf(fileTime) });
								continue;
							} 
							if (log.isDebugEnabled()) {
								log.debug("OraPassMaintainer.updateCreateVault() - credentails for "
										+ s
										+ " has been changed");
							}
							merged.put(s, new String[] { newUser, newPass,
									String.valueOf(time) });
							continue;
						}
						// Entry written less than two hours ago: the file copy stays in merged
						// and the passed credentials are dropped.
						if (log.isDebugEnabled()) {
							log.debug("OraPassMaintainer.updateCreateVault() - The entry for sid: '"
									+ s
									+ "' stored in the vault file is the new one, will not be replaced");
						}

					}
				}
				if (!exists) {
					/**
					 * the sid is not stored in the vault yet
					 */
					if (log.isDebugEnabled()) {
                                        log
                                        .debug("OraPassMaintainer.updateCreateVault() - "
										+ "The vault is going to be updated with new credentials");
					}
					time = new Date().getTime();
					String newUser = ((String[]) dbsHM.get(name))[0];
					String newPass = ((String[]) dbsHM.get(name))[1];
					merged.put(name, new String[] { newUser, newPass,
							String.valueOf(time) });
					// as above, only new credentials mark the vault as changed
					if (((String[]) dbsHM.get(name)).length == 2) {
						result = VAULT_CHANGED;
					}
				}
			}

		} else {
			// The vault's folder: the path up to its last separator, as WinOraCollector builds it.
			File f = new File(oraVaultFile.getAbsolutePath().substring(0,
					oraVaultFile.getAbsolutePath().lastIndexOf(File.separator)));
			if (!f.exists()) {
				if (log.isDebugEnabled()) {
                                    log
                                    .debug("OraPassMaintainer.updateCreateVault() - "
                                                    + "New directory will be created: "
                                            + f.getAbsolutePath());
				}
				// mkdir creates only the last directory level.
				f.mkdir();
				result = VAULT_CHANGED;
			} else {
				result = VAULT_CHANGED;
			}
		}

		if (result) {
			HashMap hm = null;
			if (merged != null) {
				hm = merged;
			} else {
				hm = dbsHM;
			}

			Iterator i = hm.keySet().iterator();

			while (i.hasNext()) {
				String s = (String) i.next();
				String un = ((String[]) hm.get(s))[0];
				String pw = ((String[]) hm.get(s))[1];
				String tm = "";
				// Entries read from a vault have three elements. Entries from dbsHM have two
				// ({user, password}) and are stamped with the current time.
				if (((String[]) hm.get(s)).length == 3) {
					tm = ((String[]) hm.get(s))[2];
				} else {
					tm = String.valueOf(new Date().getTime());
				}

				sb.append(SID + s + "\n");
				sb.append(s + DOT + USER + un + "\n");
				sb.append(s + DOT + PASS + pw + "\n");
				sb.append(s + DOT + TIMESTAMP + tm + "\n\n");
			}

			if (log.isDebugEnabled()) {
                                                log
                                                .debug("OraPassMaintainer.updateCreateVault() - "
														+ "Create new vault file with new credentials: "
                                                        + oraVaultNewFile.getAbsolutePath());
			}
			try {
				// Encoded with the platform default charset.
				byte[] bt = sb.toString().getBytes();
				dis = new DataInputStream(new ByteArrayInputStream(bt));
				// FileOutputStream creates or truncates the target file.
				dos = new DataOutputStream(new FileOutputStream(oraVaultNewFile));
				oraVaultNewFile.createNewFile();
				obfuscator.encrypt(dis, dos);
			} catch (FileNotFoundException fnfe) {
				log.error("OraPassMaintainer.updateCreateVault() - "
								+ "Create new vault "
								+ oraVaultNewFile.getAbsolutePath()
								+ " file failed");
				fnfe.printStackTrace();
				result = false;
			} catch (IOException ioe) {
				log
						.error("OraPassMaintainer.updateCreateVault() - An error occured while trying encode the file");
				ioe.printStackTrace();
				result = false;
			} finally {

				try {
					if (dis != null) {
						dis.close();
					}
					if (dos != null) {
						dos.flush();
						dos.close();
					}
				} catch (Exception e) {
					log.error("OraPassMaintainer.updateCreateVault() - unable to close streams");
				}
			}
		}

		// True only when the content changed and the new vault file was written.
		return result;
	}

	/**
	 * Runs the sql file through sqlplus and throws an IOException when
	 * sqlplus reports an error.
	 */
	private void executeQuery(String sqlFileName, String user, String passwd,
			String sid, String newPassword) throws IOException {
		// Appends to the field itself, so later calls find the backslash already present.
		if (!sqlplusPath.endsWith("\\")) {
			sqlplusPath += "\\";
		}
		String command = MessageFormat.format(sqlplusPath + EXEC_SQL_CMD, user,
				sid, sqlFileName);
		ArrayList result = new ArrayList();
		String line = null;
		boolean checkError = false;
		String errorText = "";

		Process p = null;
		Thread t = null;

		try {
			log.debug("ProcessReader.executeQuery() - Executing command '"
					+ command + "'");
			
			// sqlplus prompts for the password, which ProcessReader answers on stdin.
			p = Runtime.getRuntime().exec(command);
			t = new ProcessReader(this, p, result, System
					.getProperty("file.encoding"), passwd, newPassword);
			t.start();
			// Waits at most TIMEOUT ms; a sqlplus still running then has failed, as whether it
			// applied the script is unknown.
			t.join(TIMEOUT);
			if (t.isAlive()) {
				errorText = "sqlplus did not finish within " + TIMEOUT + " ms";
			}
			
		} catch (InterruptedException ie) {
				if (log.isDebugEnabled()) {
					log.debug("OraPassMaintainer.executeQuery() - InterruptedException caught: " + ie.getMessage(), ie);
				} 
			} 
			catch (Exception e) {
			log.debug("OraPassMaintainer.executeQuery() - catched exception: ", e);
			errorText = e.getMessage();
			int i = -1;
			// Keeps only the message text before "tscm_user". Any other exception message becomes
			// errorText and is thrown at the end of this method.
			if ((i = errorText.indexOf("tscm_user")) != -1) {
				throw new IOException(errorText.substring(0, i) + " [sid: " + sid
						+ "]");
			}
		} 
		finally {
			if (p != null) {
				p.destroy();
			}
			if(t != null) {
				// The interrupt flag is set while holding the list's lock. The reader checks the
				// flag under the same lock, so it never adds or removes after this point and the
				// loop below reads a stable list.
				synchronized (result) {
					
					t.interrupt();
				}	
			}	
		}
		
		Iterator pri = result.iterator();
		while (pri.hasNext()) {
			line = (String) pri.next();

			log.debug("OraPassMaintainer.executeQuery() - got element: "
					+ line);

			// The line after one containing "ERROR" is taken as the error text, and errorText keeps
			// the last one. An "ERROR" line with nothing after it raises nothing.
			if (checkError) {
				log.error("OraPassMaintainer.executeQuery() - An error occured while processing the sql query: "
						+ line);
				errorText = line;
				checkError = false;
				continue;
			}

			if (line.indexOf("ERROR") != -1) {
				checkError = true;
			}
		}
	
		if (errorText.length() > 0) {
			throw new IOException(errorText + " [sid: " + sid + "]");
		}

		
	}

	/**
	 * 30 characters: "A", 28 random characters with exactly one '#', then a final letter A..Y.
	 * Example: "A" + "K7Q#...Z3" + "M". Only letters, digits and '#' appear, and the value is
	 * placed unquoted into ALTER USER.
	 */
	private static String createPassword() {
		/**
		 * variables for password creation
		 */
		char[] charAr = new char[29];
		String prefix = "A";
		Random rn = new SecureRandom();
		// Position 0..27 that gets '#'.
		int number = rn.nextInt(28);
		int lastOffset = rn.nextInt(25);
		char lastLetter = (char) ('A' + lastOffset);
		for (int i = 0; i < 28; i++) {
			if (i == number) {
				charAr[i] = '#';
			} else {
				// 0..35: 0..25 map to 'A'..'Z', 26..35 to '0'..'9'.
				int charIndex = rn.nextInt(36);
				if (charIndex <= 25) {
					charAr[i] = (char) ('A' + charIndex);
					continue;
				} 
				if (charIndex > 25 && charIndex != 36) {
					charAr[i] = (char) ('0' + charIndex - 26);
					continue;
				} 
				if (charIndex == 36) {
					charAr[i] = '_';

				}
			}
		}
		charAr[28] = lastLetter;
		return prefix + new String(charAr);
	}

	/**
	 * Get credentials for the sid/dbname from the vault file
	 * 
	 * @param fileName
	 * @return
	 */
	public HashMap getCredentialsFromVault(String fileName) {
		String vaultText = null;
		File f = new File(fileName);
		HashMap map = new HashMap();

		String un = null;
		String ps = null;
		String md = null;
		String sid = null;
		String buff = null;

		int index = -1;
		int intUn = -1;
		int intPs = -1;
		int intMd = -1;

		/**
		 * read only if the file exists
		 */
		if (f.exists()) {

			// Returns an empty map when the file is missing. On a structure or read error it
			// returns the sids parsed so far.
			synchronized (locker) {
				log.info( LOG_GET_CREDENTIALS
						+ "entering synchronized block");
				try {
					if (log.isDebugEnabled()) {
						log.debug("OraPassMaintainer.getCredentialsFromVault() - vault has been found: " + f.getAbsolutePath());
					}
					// decode file, needs to be same password
					vaultText = new String(this.getVaultBytes(f));
					// Each pass cuts the text just after the next "sid=". The three keys are
					// searched only in the text that remains.
					while ((index = vaultText.indexOf(SID)) != -1) {
						vaultText = vaultText.substring(index
								+ SID.length());
						sid = vaultText.substring(0, vaultText
								.indexOf("\n"));
						intUn = vaultText.indexOf(sid + DOT + USER);
						intPs = vaultText.indexOf(sid + DOT + PASS);
						intMd = vaultText.indexOf(sid + DOT + TIMESTAMP);
						// All three keys are required for a sid. A missing one stops the whole
						// parse.
						if (intPs == -1 || intUn == -1 || intMd == -1) {
							log.error(LOG_GET_CREDENTIALS
											+ "the vault file "
											+ f.getAbsolutePath()
											+ " has incorrect structure");
							throw new IOException(
									"Invalid Structure of the vault file: "
											+ f.getAbsolutePath());
						}
						buff = vaultText.substring(intPs);
						ps = buff.substring(buff.indexOf("=") + 1, buff
								.indexOf("\n"));
						buff = vaultText.substring(intUn);
						un = buff
								.substring(buff.indexOf("=") + 1, buff
										.indexOf("\n"));
						buff = vaultText.substring(intMd);
						md = buff
								.substring(buff.indexOf("=") + 1, buff
										.indexOf("\n"));
						// Continues from that sid's timestamp line, so the next "sid=" found
						// belongs to the following record.
						vaultText = buff;
						map.put(sid, new String[] { un, ps, md });
					}
					return map;

				} 
					catch (FileNotFoundException fnfe) {
				} 
				catch (IOException ioe) {
					log
							.error(LOG_GET_CREDENTIALS
											+ "an error occured while trying to read from file: "
											+ f.getAbsolutePath());
					ioe.printStackTrace();
				}
			}
			log.info(LOG_GET_CREDENTIALS
							+ "leaving synchronized block");
		}
		return map;
	}

	/**
	 * Resets the Oracle password for the given sid and stores it in the vault.
	 * 
	 * @param sid
	 * @throws IOException
	 */
	public void resetPassword(String sid) throws IOException {
		/**
		 * variables for sql script creation
		 */
		StringBuffer sb = new StringBuffer();
		String sqlCmd = "";
		/**
		 * variables for the password reset
		 */
		String newPass = createPassword();
		String oldPass = "";
		boolean vaultUpdated = false;
		boolean fromNew = false;

		String user = "";

		HashMap map = null;

		// The new password is stored in oraVaultNewFile before ALTER USER runs and copied over
		// oraVaultFile only after it succeeds. If sqlplus fails, the main vault still holds the
		// password in force, and the leftover new file is picked up by the next call.
		synchronized (locker) {
			log.info(LOG_RESET_PASS_METHOD
							+ "entering synchronized block");
			/**
			 * check if new oraff exists, if yes I just need to add sid to it
			 */
			HashMap uorafNewHM = this.getCredentialsFromVault(this.oraVaultNewFile
					.getAbsolutePath());

			// An empty or missing new vault means no earlier reset was left unfinished.
			if (uorafNewHM.keySet().isEmpty()) {
				HashMap uorafHM = this.getCredentialsFromVault(oraVaultFile
						.getAbsolutePath());
				/**
				 * Use user credentials passed as a parameter in the Collector
				 */
				if (uorafHM.keySet().isEmpty()) {

					if (log.isDebugEnabled()) {
						log.debug("OraPassMaintainer.resetPassword() - credentilas passed via collector parameters will be used");
					}
					map = new HashMap();
					user = TSCM_USER;
					oldPass = TSCM_DEFAULT_PASS;
					map.put(sid, new String[] { TSCM_USER, newPass });
					// False when the stored entry is younger than two hours or the new vault
					// could not be written; then nothing is reset.
					vaultUpdated = this.updateCreateVault(map);
					/**
					 * Use credentials stored in a oraff file
					 */
				} else {
					String[] stringArray = (String[]) uorafHM.get(sid);
					if (stringArray == null) {
						if (log.isDebugEnabled()) {
							log.debug("OraPassMaintainer.resetPassword() - OraVault file exists but does not have a valid entry, will be updated with new entry");
						}
						user = TSCM_USER;
						oldPass = TSCM_DEFAULT_PASS;
						/**
						 * valid entry
						 */
					} else {
						if (log.isDebugEnabled()) {
							log.debug("OraPassMaintainer.resetPassword() - Credentials from oravault " +
                                    "will be used");
						}
						user = stringArray[0];
						oldPass = stringArray[1];
					}

					uorafHM.put(sid, new String[] { user, newPass });
					vaultUpdated = this.updateCreateVault(uorafHM);
				}

			} else {
				// A leftover new vault means an earlier ALTER USER may or may not have applied.
				// Its credentials are tried first, with those of oraVaultFile as the fallback.
				log.error("OraPassMaintainer.resetPassword() - The oravault_new file which shouldn't exist was found on the system");
				String[] stringArray = (String[]) uorafNewHM.get(sid);
				if (stringArray == null) {
					if (log.isDebugEnabled()) {
											log.debug("OraPassMaintainer.resetPassword() - OraVaultNew file exists but does not have a valid entry, "
												+ "will be updated with new entry");
					}
					user = TSCM_USER;
					oldPass = TSCM_DEFAULT_PASS;
					/**
					 * valid entry
					 */
				} else {
					if (log.isDebugEnabled()) {
						log.debug("OraPassMaintainer.resetPassword() - Credentials from oravault_new " +
                                "will be used");
					}
					// Only this case switches to oraVaultFile credentials when the first attempt
					// fails.
					fromNew = true;
					user = stringArray[0];
					oldPass = stringArray[1];
				}

				uorafNewHM.put(sid, new String[] { user, newPass });
				vaultUpdated = this.updateCreateVault(uorafNewHM);
			}
						
			if (!vaultUpdated) {
				if (log.isDebugEnabled()) {
					log.debug("OraPassMaintainer.resetPassword() - Password will not be reset for db=" +
                            sid);
				}
				return;
			} 
				if (log.isDebugEnabled()) {
					log.debug("OraPassMaintainer.resetPassword() - Password will be reset for db=" +
                            sid);
				}
						
				// we can continue, we can reset password, vault has been
				// updated..
				sqlCmd = MessageFormat.format(SQL_PASS_RESET_COMMAND, newPass);

				/**
				 * now save the script
				 */
				String tmpDir = sqlExecTempDir != null ? sqlExecTempDir
						: sqlExecDir;

				sb.append(SEQUENCE_TEMPLATE);
				sb.append(sqlCmd + ";\n");

				sb.append("exit;\n");

				RandomAccessFile raf = null;
				// tmpDir is joined without a separator, so it must end with one. An empty
				// sqlExecTempDir is used as given and does not fall back to sqlExecDir.
				File sqlFile = new File(tmpDir + SQL_FILE);

				try {
					raf = new RandomAccessFile(sqlFile, "rw");
					// a script left by an earlier run is cut first
					raf.setLength(0);
					// writeBytes keeps the low 8 bits of each char, which holds for this ASCII
					// script.
					raf.writeBytes(sb.toString());
					raf.close();
					try {

						// now executing the query and
						// match the result
						this.executeQuery(sqlFile.getAbsolutePath(), user,
								oldPass, sid, newPass);

					} catch (IOException ioe) {
						log
								.error(LOG_RESET_PASS_METHOD
										+ "credentials used for logging are incorrect");
						// Exactly one retry. A second IOException leaves this method,
						// oraVaultNewFile is not copied, and it stays for the next call.
						if (fromNew) {
							log
									.debug(LOG_RESET_PASS_METHOD
											+ "the previous credentials has been gathered from oravault_new file");
							// fall back to the credentials of the oraff file,
							// or to the special user when it has no entry
							HashMap uorafHM = this
									.getCredentialsFromVault(this.oraVaultFile
											.getAbsolutePath());

							/**
							 * try to re-use use credentials stored in a oraff
							 * file; a missing or empty one has no entry
							 */
								String[] stringArray = (String[]) uorafHM
										.get(sid);
								if (stringArray == null) {
									if (log.isDebugEnabled()) {
										log
										.debug("OraPassMaintainer.resetPassword() - OraVault file exists but does not have a valid entry, "
												+"will be updated with new entry");

									}
									user = TSCM_USER;
									oldPass = TSCM_DEFAULT_PASS;
									/**
									 * valid entry
									 */
								} else {
									if (log.isDebugEnabled()) {
										log
												.debug("OraPassMaintainer.resetPassword() - Credentials from oravault " +
                                                        "will be used");
									}
									user = stringArray[0];
									oldPass = stringArray[1];
								}
						} else {
							log
									.debug("OraPassMaintainer.resetPassword() - the previous credentials has been gathered from oravault file");
							log
									.error("OraPassMaintainer.resetPassword() - credentials from collector parameter will be used");
							// Same user, but with the collector's ORACLE_PASSWORD.
							oldPass = TSCM_DEFAULT_PASS;
						}
						
						// and executes the query again with these credentials
						this.executeQuery(sqlFile.getAbsolutePath(), user,
								oldPass, sid, newPass);
					}

					if (log.isDebugEnabled()) {
						log.debug("OraPassMaintainer.resetPassword() - Password for " +
                                sid +
										" has been successfully reset");
					}

					// if password was reset-> copy the vault file to
					// original one (from NEW)
					if (oraVaultNewFile.exists()) {
						if (log.isDebugEnabled()) {
							log.debug("OraPassMaintainer.resetPassword() - " + oraVaultFile
                                        + " will be replaced with " + oraVaultNewFile);
						}
						// oraVaultNewFile is deleted only after a successful copy; a failed copy
						// throws first and leaves it in place.
						this.copyFile(oraVaultNewFile, oraVaultFile);
						// and delete the vault new file
						oraVaultNewFile.delete();
					}
				} finally {
					// The script holds the new password in plain text and is removed on success
					// and on failure.
					if (sqlFile.exists()) {
						sqlFile.delete();
					}
				}

			
			log.info(LOG_RESET_PASS_METHOD + "leaving synchronized block");
		}
	}

	/**
	 * Overwrites destinationFile. An exception while copying leaves both streams open.
	 */
	private void copyFile(File sourceFile, File destinationFile)
			throws IOException {
		// Copy source file to destinationDir file.
		byte[] b = new byte[1024];
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destinationFile);
		int r;
		while ((r = in.read(b)) > 0) {
			out.write(b, 0, r);
		}
		out.flush();
		in.close();
		out.close();
	}

}
